/*
 * Declares callbacks for a result (title, result and sent text), an error, connection,
 * disconnection and cancellation.
 */
package com.obtera.ds.tytanbt;

public interface ValetCallback {
    void onResult(String title, String result, String formattedSent);
    void onError(String error);
    void onConnected();
    void onDisconnected();
    void onCancelled();
}
