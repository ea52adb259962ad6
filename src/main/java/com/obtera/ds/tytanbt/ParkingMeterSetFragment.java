/*
 * Lets the user pick a parking duration and starts the parking meter. The time picker is set to
 * 24-hour mode and read as hours and minutes of duration, not as a clock time. On start it stores
 * the current time and the duration in the private park preferences and schedules the alarm for
 * two minutes before the end through ParkingMeterFragment. It then switches to the countdown
 * screen, which reads the same keys.
 */
package com.obtera.ds.tytanbt;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TimePicker;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obtera.ds.ds700app.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ParkingMeterSetFragment extends Fragment
{
    /**
     * ParkingMeterFragment reads these keys when it restores the countdown, so they must stay
     * identical to its own copies.
     */
    public static String keyStartSecond = "key_parkmeter_starttime_sec";
    public static String keyStartMinute = "key_parkmeter_starttime_min";
    public static String keyStartHour = "key_parkmeter_starttime_hour";
    public static String keyStartDay = "key_parkmeter_starttime_day";
    public static String keyIsStarted = "key_parkmeter_is_started";
    public static String keyShowReminder = "key_parkmeter_show_reminder";
    public static String keyTimer = "key_parkmeter_timer";
    TimePicker timePicker;
    Button startButton;

    ArrayList items = new ArrayList();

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
            result = inflater.inflate(R.layout.fragment_parkingmeter_set, container, false);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up in the host activity, so the fragment's layout must already be
        // attached there.
        startButton = (Button)getActivity().findViewById(R.id.button_park_start);
        timePicker = (TimePicker)getActivity().findViewById(R.id.timePicker_park_set);

        try
        {
            startButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onStartPressed();
                }
            });
            // 24-hour mode lets the hours run from 0 to 23 for the duration; the default is 15
            // minutes.
            timePicker.setIs24HourView(true);
            timePicker.setCurrentHour(0);
            timePicker.setCurrentMinute(15);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    public void onStartPressed()
    {
        // shortest allowed parking time is 3 minutes
        if (((timePicker.getCurrentHour() == 0))
                && timePicker.getCurrentMinute() < 3)
        {
            // The picker is raised to the minimum and nothing else happens, so the user presses
            // again to start.
            timePicker.setCurrentMinute(3);
            return;
        }
        // Saving comes before navigation so the countdown screen finds the start time and duration
        // when it loads them.
        saveStartTime();
        // Duration in seconds; the alarm is set 120 seconds before the end, so 900 seconds gives
        // an alarm after 780.
        int timer = timePicker.getCurrentMinute() * 60 + timePicker.getCurrentHour() * 3600;
        ParkingMeterFragment.scheduleAlarm(getActivity(),timer - 2 * 60);

        FragmentNavigator.showParkometer(MainActivity.instance, false);
    }

    /**
     * Stores the start as second, minute, hour and day of year, matching
     * ParkingMeterFragment.loadStartTime. Each value is committed in its own synchronous edit, so
     * all are written when the method returns, unless one throws and stops the rest.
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
            prefs.edit().putInt(keyStartSecond, currentSecond).commit();
            prefs.edit().putInt(keyStartMinute, currentMinute).commit();
            prefs.edit().putInt(keyStartHour, currentHour).commit();
            prefs.edit().putInt(keyStartDay, currentDay).commit();
            prefs.edit().putBoolean(keyIsStarted, true).commit();
            prefs.edit().putBoolean(keyShowReminder, true).commit();
            int timer = timePicker.getCurrentMinute() * 60 + timePicker.getCurrentHour() * 3600;
            prefs.edit().putInt(keyTimer, timer).commit();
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
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        try
        {
            // Drops the picker reference and asks for a garbage collection; exceptions here are
            // ignored.
            timePicker = null;
            System.gc();
        }
        catch (Exception ex)
        {
            ;
        }
    }
}
