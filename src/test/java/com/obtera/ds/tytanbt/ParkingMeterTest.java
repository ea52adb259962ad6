/*
 * Runs the parking meter end to end through MainActivity. The test opens the meter from More, sets
 * 1 h 30 min and presses set. It then checks the scheduled AlarmManager alarm and the on-screen
 * countdown before and after the meter's refresh timer ticks. Finally it hands the alarm's saved
 * intent to AlarmReceiver and checks the reminder notification and the rescheduled alarm.
 */
package com.obtera.ds.tytanbt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtera.ds.custom.TimePickerHoursMins;
import com.obtera.ds.ds700app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** More → Parking meter: set a time, the countdown runs, the alarm posts the reminder notification. */
@RunWith(RobolectricTestRunner.class)
public class ParkingMeterTest {

    @Before
    public void setUp() {
        MainActivity.cars.clear();
        MainActivity.pairedBleDevices.clear();
        PinKeyboardView.instance = null;
        // A true first-run flag keeps the licence dialog from covering the More menu.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.obtera.ds.tytan", Context.MODE_PRIVATE)
                .edit().putBoolean("key_first_run_flag", true).commit();
    }

    @Test
    public void meterCountsDownAndAlarmPostsReminder() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.imageView_button5_More).performClick();
        ((ViewGroup) activity.findViewById(R.id.linearLayout_more_menu)).getChildAt(3).performClick();
        ShadowLooper.idleMainLooper();
        TimePickerHoursMins picker = activity.findViewById(R.id.parkingmeter_timePicker_hours_mins);
        picker.setHour(1);
        picker.setMinute(30);
        // Read just before the click, so the expected trigger time uses the same base the app
        // reads when it schedules.
        long now = SystemClock.elapsedRealtime();
        activity.findViewById(R.id.button_park_set).performClick();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // The first alarm fires two minutes before the end: 90 − 2 = 88 min, which is 5,280,000 ms
        // after now.
        assertEquals(now + (90 - 2) * 60_000L, alarm.triggerAtTime);
        String left = ((TextView) activity.findViewById(R.id.textView_parkmeter_left_time)).getText().toString();
        // Either the full 01:30:00 or one second less if the wall clock ticked during setup.
        assertTrue(left, left.matches("01:(30:00|29:5\\d)"));
        Thread.sleep(1500);   // the meter's own refresh timer ticks
        ShadowLooper.idleMainLooper();
        left = ((TextView) activity.findViewById(R.id.textView_parkmeter_left_time)).getText().toString();
        // After about 1.5 s the display must have moved below 01:30:00.
        assertTrue(left, left.matches("01:29:5\\d"));

        // the alarm fires
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new AlarmReceiver().onReceive(activity, fired);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification reminder = shadowOf(nm).getNotification(10220);
        assertEquals("Parking meter", reminder.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your parking time ends in 2 minutes.", reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // After the reminder, the receiver schedules the next alarm for the remaining two minutes,
        // counted from the current elapsed time.
        assertEquals(SystemClock.elapsedRealtime() + 2 * 60_000L, alarms.getNextScheduledAlarm().triggerAtTime);
    }
}
