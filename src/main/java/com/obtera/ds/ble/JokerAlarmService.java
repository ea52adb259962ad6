/*
 * Runs BleController's background task once for each delivered intent, on the worker thread where
 * IntentService queues intents. IntentService stops itself once its queue is empty, and creation
 * and destruction are only logged.
 */
package com.obtera.ds.ble;

import android.app.IntentService;
import android.content.Intent;

import com.obtera.ds.tytanbt.Logger;

public class JokerAlarmService extends IntentService {

    public JokerAlarmService() {
        super("JokerAlarmService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.logInfo("DS700APP-BLE","JokerAlarmService onHandleIntent()");
        BleController.runBackgroundTask (this);
    }

    public void onCreate() {
        super.onCreate();
        Logger.logInfo("DS700APP-BLE","JokerAlarmService onCreate()");
    }

    public void onDestroy() {
        super.onDestroy();
        Logger.logInfo("DS700APP-BLE","JokerAlarmService onDestroy()");
    }

}
