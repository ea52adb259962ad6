package com.obtera.ds.jokercontrol;

import android.util.Log;

/**
 * Log of the joker-control screen: every line goes to logcat and, while JokerControlActivity is
 * open, to its console view. Callers may be on any thread.
 */
public class ConsoleLog {

    public static void d(final String text) {
        Log.d("DS700APP-Central", text);

        // The instance is read once into a local, so a concurrent onDestroy clearing it cannot
        // null it between the check and the post.
        final JokerControlActivity activity = JokerControlActivity.instance;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.logToConsole(text);
                }
            });
        }
    }
}
