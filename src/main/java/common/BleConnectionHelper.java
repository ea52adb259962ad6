package common;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.obtera.ds.ble.BLEJobService;

/**
 * Schedules the BLE background job (BLEJobService) through the JobScheduler.
 */
public class BleConnectionHelper {

    static final int JOB_ID = 1;
    // one-shot job: BLEJobService schedules the next one itself; 5 s like JokerAlarmReceiver's alarm
    static final long JOB_DELAY_MS = 5000L;

    public static void scheduleJob(Context context) {
        ComponentName serviceComponent = new ComponentName(context, BLEJobService.class);
        // Scheduling with the same JOB_ID replaces any job still pending under it, so at most one
        // is queued.
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, serviceComponent);
        builder.setMinimumLatency(JOB_DELAY_MS);
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // With no JobScheduler service nothing is scheduled and no error is reported.
        if (jobScheduler != null) {
            jobScheduler.schedule(builder.build());
        }
    }
}
