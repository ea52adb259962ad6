/*
 * Shows a parking countdown that refreshes every half second, starts and stops the parking period,
 * and schedules a wake-up alarm two minutes before the period ends. The start moment is saved in
 * the private park preferences as second, minute, hour and day-of-year fields together with the
 * chosen duration. loadStartTime turns these into startSeconds and endSeconds on one scale, which
 * formatRemaining compares with the current time. The static parkingActive flag mirrors the stored
 * started flag and decides whether the countdown or zeros is shown. Alarms go to AlarmReceiver
 * through a PendingIntent built the same way in scheduleAlarm and cancelAlarm.
 */
package com.obtera.ds.tytanbt;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obtera.ds.custom.TimePickerHoursMins;
import com.obtera.ds.ds700app.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

public class ParkingMeterFragment extends Fragment
{
    /**
     * These key strings must equal the ones in ParkingMeterSetFragment, because this class writes
     * with its own keys but reads back through ParkingMeterSetFragment's; changing only one set
     * breaks the round trip.
     */
    public static String keyStartSecond = "key_parkmeter_starttime_sec";
    public static String keyStartMinute = "key_parkmeter_starttime_min";
    public static String keyStartHour = "key_parkmeter_starttime_hour";
    public static String keyStartDay = "key_parkmeter_starttime_day";
    public static String keyIsStarted = "key_parkmeter_is_started";
    public static String keyShowReminder = "key_parkmeter_show_reminder";
    public static String keyTimer = "key_parkmeter_timer";
    public static String extraLaunchFromAlarm = "extra_intent_launch_from_alarm_receiver";


    /**
     * Static, so the countdown state outlives any single fragment object. startSeconds and
     * endSeconds are measured as day of year times 86,400 plus the seconds into that day.
     */
    static boolean parkingActive = false;
    static int startSeconds;
    static int endSeconds;
    TextView leftTimeView;
    TimePickerHoursMins timePicker;
    Button setButton;
    Button stopButton;
    AlertDialog reminderDialog = null;
    /**
     * Background timer that drives RefreshTask; startRefresh and onPause cancel the old one, so at
     * most one runs.
     */
    Timer refreshTimer = null;
    /**
     * The same request code and intent are used to set and to cancel, so cancelAlarm matches the
     * PendingIntent that scheduleAlarm registered.
     */
    static int alarmRequestCode = 1001;

    /**
     * Removes the alarm that scheduleAlarm registered; if none is pending, the cancel has no
     * effect.
     */
    static public void cancelAlarm(Context context)
    {
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, alarmRequestCode, intent, PendingIntent.FLAG_IMMUTABLE);
        alarmMgr.cancel(alarmIntent);
    }

    /**
     * Stores the text that AppSettings.showPendingMessage shows next.
     */
    static public void setPendingMessage(String message)
    {
        MainActivity.pendingMessage = message;
    }

    /**
     * Returns the time left as HH:mm:ss, or zeros when no parking is active. It relies on
     * loadStartTime having filled startSeconds and endSeconds.
     */
    static String formatRemaining()
    {
        if (!parkingActive)
            return "00:00:00";

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        int currentSeconds = calendar.get(Calendar.SECOND);
        currentSeconds += calendar.get(Calendar.MINUTE) * 60;// get minutes
        currentSeconds += calendar.get(Calendar.HOUR_OF_DAY) * 3600;// get hours
        // This must use the same day-of-year scale as loadStartTime, or the subtraction below is
        // meaningless. Parking that spans New Year makes the current value smaller than the start,
        // so the days of the year the parking started in are added to it.
        currentSeconds += calendar.get(Calendar.DAY_OF_YEAR) * 86400;// get days
        // Example: parking started at 23:00 on day 365 of a 365-day year, so startSeconds is
        // 31,618,800. At 00:30 on 1 January the current value is 88,200, far below the start, so
        // 365 × 86,400 is added, giving 31,624,200, which is 5,400 seconds after the start.
        if (currentSeconds < startSeconds - 86400)// a new year began, not just a clock shift
            currentSeconds += new GregorianCalendar(calendar.get(Calendar.YEAR) - 1, Calendar.JANUARY, 1).getActualMaximum(Calendar.DAY_OF_YEAR) * 86400;

        // An end time that has passed is clamped, so the display stops at 00:00:00 instead of
        // going negative.
        int remainingSeconds = endSeconds - currentSeconds;
        if (remainingSeconds < 0)
            remainingSeconds = 0;

        // Whole days are removed and not shown, so only the part under 24 hours appears, with each
        // field zero-padded to two digits. For example, 3,725 seconds left becomes 1 hour, 2
        // minutes and 5 seconds, shown as "01:02:05".
        int days = remainingSeconds / 86400;
        remainingSeconds -= days * 86400;
        // get hours
        int hours = remainingSeconds / 3600;
        remainingSeconds -= hours * 3600;
        int minutes = remainingSeconds / 60;
        remainingSeconds -= minutes * 60;
        int seconds = remainingSeconds;

        String result = hours < 10 ? (("0") + hours) : ("" + hours);
        result += ":";
        result += minutes < 10 ? (("0") + minutes) : ("" + minutes);
        result += ":";
        result += seconds < 10 ? (("0") + seconds) : ("" + seconds);

        return result;
    }

    /**
     * Reads the stored started flag. It returns false when the flag is absent or when reading
     * fails, for example when there is no MainActivity instance.
     */
    static boolean isStartedInPrefs()
    {
        boolean result = false;
        try
        {
            SharedPreferences prefs = MainActivity.instance.getSharedPreferences(PackageNames.PARK_PACKAGE_NAME, Context.MODE_PRIVATE);
            result = prefs.getBoolean(ParkingMeterSetFragment.keyIsStarted, false);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Rebuilds startSeconds on the same day-of-year scale that formatRemaining uses and sets
     * endSeconds to the start plus the stored duration. For example, a start at 10:15:30 on day 40
     * with a 900-second timer gives 3,492,930 and 3,493,830. Absent fields read as 0, and if
     * reading throws, the previous values stay.
     */
    static void loadStartTime(Context context)
    {
        try
        {
            SharedPreferences prefs = context.getSharedPreferences(PackageNames.PARK_PACKAGE_NAME, Context.MODE_PRIVATE);
            int second = prefs.getInt(ParkingMeterSetFragment.keyStartSecond, 0);
            int minute = prefs.getInt(ParkingMeterSetFragment.keyStartMinute, 0);
            int hour   = prefs.getInt(ParkingMeterSetFragment.keyStartHour,   0);
            int day    = prefs.getInt(ParkingMeterSetFragment.keyStartDay,    0);
            startSeconds = second + minute * 60 + hour * 3600 + day * 86400;
            int timer = prefs.getInt(ParkingMeterSetFragment.keyTimer, 0);
            endSeconds = startSeconds + timer;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable
                             ViewGroup container,
                             @Nullable
                             Bundle savedInstanceState)
    {
        View result = null;
        try
        {
            // If inflation throws, the exception is printed and null is returned.
            result = inflater.inflate(R.layout.fragment_parkingmeter, container, false);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Looks up the views from the host activity getActivity(), so the fragment layout must already be
     * attached.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        leftTimeView = getActivity().findViewById(R.id.textView_parkmeter_left_time);
        timePicker = getActivity().findViewById(R.id.parkingmeter_timePicker_hours_mins);
        setButton = getActivity().findViewById(R.id.button_park_set);
        stopButton = getActivity().findViewById(R.id.button_park_stop);
        try
        {
            setButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onSetPressed();
                }
            });

            stopButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onStopPressed();
                }
            });

            // The picker is read as a duration, not a clock time: 0 hours 15 minutes means 900
            // seconds.
            timePicker.setHour(0);
            timePicker.setMinute(15);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        // The active flag comes from preferences, so a countdown started through
        // ParkingMeterSetFragment's shared keys shows here as well.
        parkingActive = isStartedInPrefs();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Restarts the periodic refresh each time the fragment resumes; onPause stops it.
        startRefresh();
    }

    public void onSetPressed()
    {
        // shortest allowed parking time is 3 minutes
        if (timePicker.getHour() == 0 && timePicker.getMinute() < 3)
        {
            // The picker is raised to the minimum and the press is otherwise ignored, so the user
            // has to press again to start.
            timePicker.setMinute(3);
            return;
        }

        saveStartTime();
        // saveStartTime uses apply, whose changes are visible in memory at once, so re-reading the
        // flag here already sees true unless saving threw.
        parkingActive = isStartedInPrefs();
        // Duration in seconds from the picker. With the 3-minute minimum the alarm below fires 60
        // seconds after the start; with 15 minutes it fires after 780 seconds.
        int timer = timePicker.getMinute() * 60 + timePicker.getHour() * 3600;
        // alarm fires two minutes before the time runs out
        scheduleAlarm(getActivity(), timer - 2 * 60);
        startRefresh();
    }

    public void onStopPressed()
    {
        stopParking();
    }

    /**
     * Replaces any running refresh timer so only one exists, then runs RefreshTask every 500 ms
     * after a 500 ms delay. Start and end times are reloaded only while parking is active, and the
     * display updates at once instead of waiting for the first tick.
     */
    void startRefresh()
    {
        if (refreshTimer != null)
        {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        refreshTimer = new Timer();
        refreshTimer.schedule(new RefreshTask(), 500, 500);
        if (parkingActive)
            loadStartTime(MainActivity.instance);
        updateDisplay();
    }

    /**
     * Sets an exact alarm on the elapsed-since-boot clock, so wall-clock or time-zone changes do
     * not move it, and the alarm may fire while the device is idle. The PendingIntent matches
     * earlier calls and cancelAlarm, so a new call replaces the previous alarm instead of adding a
     * second one. Seconds are multiplied by 1000L so the millisecond value is computed as a long.
     */
    public static void scheduleAlarm(Context context, long seconds)
    {
        Logger.logDebug(MainActivity.LOG_TAG,"ParkingmeterFragment setAlarm()");
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, alarmRequestCode, intent, PendingIntent.FLAG_IMMUTABLE);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        alarmMgr.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,SystemClock.elapsedRealtime() + seconds * 1000L, alarmIntent);
    }

    /**
     * Stores the current second, minute and hour, the day of year, the started and reminder flags,
     * and the duration in one editor. apply updates the in-memory values at once and writes them
     * to disk in the background.
     */
    void saveStartTime()
    {
        try
        {
            SharedPreferences prefs = MainActivity.instance.getSharedPreferences(PackageNames.PARK_PACKAGE_NAME, Context.MODE_PRIVATE);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            int currentSecond = calendar.get(Calendar.SECOND);
            int currentMinute = calendar.get(Calendar.MINUTE);
            int currentHour  = calendar.get(Calendar.HOUR_OF_DAY);
            int currentDay   = calendar.get(Calendar.DAY_OF_YEAR);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putInt(keyStartSecond, currentSecond);
            editor.putInt(keyStartMinute, currentMinute);
            editor.putInt(keyStartHour, currentHour);
            editor.putInt(keyStartDay, currentDay);
            editor.putBoolean(keyIsStarted, true);
            editor.putBoolean(keyShowReminder, true);
            int timer = timePicker.getMinute() * 60 + timePicker.getHour() * 3600;
            editor.putInt(keyTimer, timer);
            editor.apply();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    void stopParking()
    {
        try
        {
            // The active flag is cleared first so that updateDisplay shows zeros. Then both stored
            // flags are committed as false, HomeFragment.parkometerEnabled is turned off and the
            // alarm is cancelled. Any exception is only printed, and the steps after it are
            // skipped.
            parkingActive = false;
            SharedPreferences prefs = MainActivity.instance.getSharedPreferences(PackageNames.PARK_PACKAGE_NAME, Context.MODE_PRIVATE);
            prefs.edit().putBoolean(ParkingMeterSetFragment.keyIsStarted, false).commit();
            prefs.edit().putBoolean(ParkingMeterSetFragment.keyShowReminder, false).commit();
            HomeFragment.parkometerEnabled = false;
            cancelAlarm(getActivity());
            updateDisplay();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Stops the refresh timer so no UI updates are posted while paused, and dismisses any
        // reminder dialog so it is not left on a paused screen.
        if (refreshTimer != null)
        {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        if (reminderDialog != null)
        {
            reminderDialog.dismiss();
            reminderDialog = null;
        }
    }

    void updateDisplay()
    {
        // leftTimeView is null until onActivityCreated has found it, and nothing is drawn until
        // then.
        if (leftTimeView != null)
        {
            leftTimeView.requestFocus();
            String updateText = formatRemaining();
            leftTimeView.setText(updateText);
        }
    }

    /**
     * Runs on the Timer's background thread, so it hands each update to the UI thread through
     * MainActivity; ticks are dropped while there is no MainActivity instance.
     */
    class RefreshTask extends TimerTask
    {
        @Override
        public void run()
        {
            Activity activity = MainActivity.instance;
            if (activity != null)
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateDisplay();
                    }
                });
        }

        public RefreshTask()
        {
            super();
        }
    }
}
