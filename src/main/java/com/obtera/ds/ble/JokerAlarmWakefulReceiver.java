/*
 * On each alarm, reloads settings and refreshes BleController's bleReady2 and jokerFunctionEnabled
 * flags. It then always schedules the next alarm, runs the background task and updates the
 * notification. Unlike JokerAlarmReceiver, it sets no locale and does not check canStartBle.
 */
package com.obtera.ds.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obtera.ds.tytanbt.AppSettings;
import com.obtera.ds.tytanbt.Logger;

public class JokerAlarmWakefulReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
        Logger.logInfo("DS700APP-BLE","- - - - - - - - - - - - - - - - - - - - JokerAlarmWakefulReceiver onReceive() - - - - - - - - - - - - - - - - - - - -");
        AppSettings.loadSettings(context);

        BleController.bleReady2 = BleController.isBleUseEnabled();
        BleController.jokerFunctionEnabled = BleController.hasActiveVehicle();

        BleController.scheduleJokerAlarm (context, 5000, false, 101);
        BleController.runBackgroundTask (context);
        BleController.updateBleNotification(context);
    }
}
