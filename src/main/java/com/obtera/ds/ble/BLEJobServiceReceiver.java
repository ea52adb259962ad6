/*
 * Schedules the BLE job for any broadcast it receives, without looking at the intent's action or
 * extras.
 */
package com.obtera.ds.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obtera.ds.tytanbt.Logger;

import common.BleConnectionHelper;

public class BLEJobServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logInfo("DS700APP-BLE","BLEJobServiceReceiver onReceive()");
        BleConnectionHelper.scheduleJob(context);
    }
}
