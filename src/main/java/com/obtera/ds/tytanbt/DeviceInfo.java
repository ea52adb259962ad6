package com.obtera.ds.tytanbt;

import android.os.Build;

/**
 * Facts about the device the app runs on.
 */
public class DeviceInfo
{
	/**
	 * Read once when the class loads; it holds the API level of the running device.
	 */
	public static int apiVersion = Build.VERSION.SDK_INT;
}
