/*
 * Receives broadcasts and hands each one, with its context, unchanged to
 * BleController.onBroadcastReceive.
 */
package com.obtera.ds.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BLEGattUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        BleController.onBroadcastReceive (context, intent);
    }
}
