/*
 * Receives the name from EnterSensorNameLayout: onSensorNameEntered for mode 100,
 * onSensorNameChanged for mode 101.
 */
package com.obtera.ds.tytanbt;

public interface SensorNameCallback
{
	public void onSensorNameEntered(String name);
	public void onSensorNameChanged(String name);
}
