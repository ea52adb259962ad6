/*
 * Runs one pass of BleController's background work each time the system starts this job, reloading
 * settings and locale first. While BLE may start, it schedules the next job. Otherwise it asks
 * BleController to stop the persistent connection for the active car, and it updates the BLE
 * notification in both cases.
 */
package com.obtera.ds.ble;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.obtera.ds.tytanbt.AppSettings;
import com.obtera.ds.tytanbt.Logger;
import com.obtera.ds.tytanbt.MainActivity;

import common.BleConnectionHelper;

public class BLEJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        Logger.logInfo("DS700APP-BLE","- - - - - - - - - - - - - - - - - - - -  BLEJobService onStartJob() - - - - - - - - - - - - - - - - - - - - ");
        AppSettings.loadSettings(this);
        AppSettings.setLocale(this, AppSettings.appLocale);

        if (BleController.canStartBle(this)) {
            BleController.runBackgroundTask(this);
            BleConnectionHelper.scheduleJob(this);
        } else {
            BleController.sendPersistConnStop(getApplicationContext(), MainActivity.getActiveCarId());
        }
        BleController.updateBleNotification(this);

        // Reports the job finished with no reschedule; only scheduleJob above runs it again.
        jobFinished(params, false);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to run the job again when the system stops it early.
        Logger.logInfo("DS700APP-BLE","--- BLEJobService onStopJob() ---");
        return true;
    }
}
