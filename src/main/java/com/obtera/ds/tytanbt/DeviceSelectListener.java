/*
 * Callback that receives the device code chosen in PairDeviceSelectMenu.
 */
package com.obtera.ds.tytanbt;

public interface DeviceSelectListener {
    public void onDeviceSelected(int deviceType);
}
