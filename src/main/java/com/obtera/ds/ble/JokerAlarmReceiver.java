/*
 * On each alarm, reloads settings and locale. Only while BLE may start does it schedule the next
 * alarm through BleController.scheduleJokerAlarm and then run the background task; when BLE may
 * not start, it schedules no alarm here. The BLE notification is updated in both cases.
 */
package com.obtera.ds.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obtera.ds.tytanbt.AppSettings;
import com.obtera.ds.tytanbt.Logger;

public class  JokerAlarmReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
            Logger.logInfo("DS700APP-BLE","- - - - - - - - - - - - - - - - - - - - JokerAlarmReceiver onReceive() - - - - - - - - - - - - - - - - - - - -");
            AppSettings.loadSettings(context);
            AppSettings.setLocale(context, AppSettings.appLocale);
            if (BleController.canStartBle(context)) {
                BleController.scheduleJokerAlarm (context, 5000,false, 101);
                BleController.runBackgroundTask (context);
            }
            BleController.updateBleNotification(context);
    }
}
