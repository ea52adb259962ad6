package com.obtera.ds.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obtera.ds.tytanbt.Common;
import com.obtera.ds.tytanbt.Logger;

/**
 * Alarm-driven BLE pass that sets its own next alarm about 5 seconds ahead, so it keeps repeating.
 */
public class  JokerAlarmReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
            Logger.logInfo("DS700APP-BLE","- - - - - - - - - - - - - - - - - - - - JokerAlarmReceiver onReceive() - - - - - - - - - - - - - - - - - - - -");
            Common.loadSettings2(context);
            Common.setLocale2(context, Common.appLocale);
            if (BleController.canStartBle(context)) {
                // The next alarm is set before the work runs, so a failure in runBackgroundTask
                // does not break the chain.
                BleController.setAlarm2 (context, 5000,false, 101);
                BleController.runBackgroundTask (context);
            }
            BleController.updateBLENotification2 (context);
    }
}
