/*
 * Callback that delivers a single int through onValue.
 */
package com.obtera.ds.tytanbt;

public abstract interface ValueCallback {
			
    public abstract void onValue(int value);

}
