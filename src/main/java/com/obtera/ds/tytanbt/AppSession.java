package com.obtera.ds.tytanbt;

/**
 * Session object of the running app; MainActivity.onCreate creates it.
 */
public class AppSession
{
	/**
	 * Shared reference to the session; it stays null until something assigns it.
	 */
	public static AppSession instance = null;

	public AppSession()
	{
	}
}
