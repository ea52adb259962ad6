package com.obtera.ds.tytanbt;

/**
 * Notified by AppDialog when its progress timeout expires, after hide5 has started.
 */
public interface DsDialogListener {
    public void onTimeout();
}
