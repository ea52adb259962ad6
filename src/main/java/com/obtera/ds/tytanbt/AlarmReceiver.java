package com.obtera.ds.tytanbt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.obtera.ds.ds700app.R;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logDebug(MainActivity.LOG_TAG, "AlarmReceiver onReceive context:" + context.toString());
        // when alarm was issued parking meter has stopped, show notification,
        // and, if the app is not in front, open it

        SharedPreferences prefs = context.getSharedPreferences(PackageNames.PARK_PACKAGE_NAME, Context.MODE_PRIVATE);

        // reminder alarm: clear the flag, show the reminder and set the final alarm
        boolean flagShowReminder = prefs.getBoolean(ParkingMeterSetFragment.keyShowReminder, false);

        // Settings and locale are loaded before any string is read, so notifications follow the
        // app language even when the receiver runs without the app in memory.
        AppSettings.loadSettings(context);
        AppSettings.setLocale(context, AppSettings.appLocale);

        if(flagShowReminder) {
            // commit writes synchronously, so the flag is cleared before the next alarm is set and
            // the follow-up alarm takes the final branch.
            prefs.edit().putBoolean(ParkingMeterSetFragment.keyShowReminder, false).commit();
            String text = context.getString(R.string.STR_PARKINGMETER_NOTIFICATION_REMINDER_TEXT);
            // The "2" must match the 2 * 60 second alarm set below.
            text = text.replace("%minutes%", "2");
            AppSettings.showNotification(context, context.getString(R.string.STR_PARKINGMETER_NOTIFICATION_TITLE),
                    text, false, AppSettings.useVibrations);
            //set alarm for 2 minutes
            ParkingMeterFragment.scheduleAlarm(context, 2 * 60);
        }
        else {
            // Final alarm: marks the meter stopped both in memory and in preferences.
            HomeFragment.parkometerEnabled = false;
            prefs.edit().putBoolean(ParkingMeterSetFragment.keyIsStarted, false).commit();
            AppSettings.showNotification(context, context.getString(R.string.STR_PARKINGMETER_NOTIFICATION_TITLE),
                    context.getString(R.string.STR_PARKINGMETER_NOTIFICATION_TEXT), false, AppSettings.useVibrations);

            // The app is only brought forward when no activity exists or the current one is
            // paused.
            if (MainActivity.instance == null || MainActivity.instance.isPaused) {
                Intent i= new Intent();
                i.setClassName(context.getPackageName(), MainActivity.class.getName());
                // NEW_TASK is needed to start an activity from a receiver context; CLEAR_TASK
                // replaces any existing task.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                // set extra to open parking fragment after start
                i.putExtra(ParkingMeterFragment.extraLaunchFromAlarm, true);
                context.startActivity(i);
            }
        }
    }


}
