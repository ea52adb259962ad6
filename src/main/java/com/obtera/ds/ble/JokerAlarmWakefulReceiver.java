package com.obtera.ds.ble;

import android.content.Context;
import android.content.Intent;

import com.obtera.ds.tytanbt.Common;
import com.obtera.ds.tytanbt.Logger;

/**
 * Alarm receiver that refreshes the BLE flags from loaded settings before running; unlike
 * JokerAlarmReceiver, it reschedules without checking canStartBle.
 */
public class JokerAlarmWakefulReceiver extends e0.a_2 {

    public void onReceive(Context context, Intent intent) {
        Logger.logInfo("DS700APP-BLE","- - - - - - - - - - - - - - - - - - - - JokerAlarmWakefulReceiver onReceive() - - - - - - - - - - - - - - - - - - - -");
        Common.loadSettings2(context);

        // These flags depend on the settings loaded just above, so this order must stay.
        BleController.bleReady2 = BleController.isBleUseEnabled();
        BleController.jokerFunctionEnabled = BleController.hasActiveVehicle();
        int activeCarId = BleController.selectedIndex;

        // The next alarm is set without any check, so this chain never stops on its own.
        BleController.setAlarm2 (context, 5000, false, 101);
        BleController.runBackgroundTask (context);
        BleController.updateBLENotification2 (context);
    }
}
