package com.obtera.ds.tytanbt;

/**
 * Notified by AppDialog when its progress timeout expires, after hideOverlay has started.
 */
public interface DsDialogListener {
    public void onTimeout();
}
