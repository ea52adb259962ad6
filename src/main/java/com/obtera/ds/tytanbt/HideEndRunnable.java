/*
 * Finishes an AppDialog hide on the UI thread: it detaches the view, resets shown, stops the
 * timer, drops the timeout listener, clears EditCarFragment.sensorDetectedDialogOpen and removes
 * the dialog from MainActivity's back stack.
 */
package com.obtera.ds.tytanbt;

import android.view.ViewGroup;

class HideEndRunnable implements Runnable {

    final HideRunnable runnable;

    HideEndRunnable(HideRunnable hideRunnable) {
        this.runnable = hideRunnable;
    }

    @Override
    public void run() {
        try {
            Logger.logDebug(MainActivity.LOG_TAG, "DSDialog hide() animation end ");
            ((ViewGroup) runnable.owner.getParent()).removeView(runnable.dialog);
            runnable.owner.shown = false;
            runnable.owner.cancelTimer();
            runnable.owner.listener = null;
            EditCarFragment.sensorDetectedDialogOpen = false;

            if (MainActivity.instance != null)
                MainActivity.removeDialogFromBackStack(runnable.dialog);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "DSDialog hide() Exception:" + e.toString());
        }
    }
}
