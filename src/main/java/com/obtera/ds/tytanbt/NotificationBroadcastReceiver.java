/*
 * Stops the siren and sound when a notification broadcast carries the action extra
 * "notificationSwipe", compared ignoring case; a missing or different value does nothing. Any
 * exception is printed and logged instead of leaving onReceive.
 */
package com.obtera.ds.tytanbt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*
 * Handles broadcasts sent from notifications.
 */

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String strAction = intent.getStringExtra("com.obtera.ds.tytan.action");

            if (strAction != null && strAction.equalsIgnoreCase("notificationSwipe")) {
                // notification was swiped away: stop siren and sound
                AppSettings.stopSirenAndSound(context);
            }

        }
        catch (Exception ex){
            ex.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "NotificationBroadcastReceiver Exception: " + ex.toString());
        }
    }
}
