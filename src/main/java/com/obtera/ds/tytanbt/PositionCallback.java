/*
 * Callback through which a chosen int position is reported.
 */
package com.obtera.ds.tytanbt;

public interface PositionCallback
{
	public void onPositionChosen(int position);
}
