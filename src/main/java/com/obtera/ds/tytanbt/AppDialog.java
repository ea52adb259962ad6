/*
 * Shows a full-screen modal overlay over an activity's content. The constructor inflates the
 * layout and hides every optional part. Callers then set the message, buttons and timeout, and
 * call showOverlay to attach the view and fade it in. A java.util.Timer ticks every 100 ms off the
 * UI thread and posts each tick to runOnUiThread, which advances the progress bar and the seconds
 * text. Once the timeout passes, the tick hides the dialog and notifies the DsDialogListener.
 * Buttons, background touches and the timeout all end in hideOverlay, whose fade-out hands
 * teardown to HideRunnable and then HideEndRunnable.
 */
package com.obtera.ds.tytanbt;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtera.ds.ds700app.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Modal overlay dialog with an optional timeout progress bar; hiding always goes through hideOverlay,
 * which detaches the view and clears its state.
 */
public class AppDialog extends FrameLayout implements View.OnClickListener {

    /**
     * Host activity: showOverlay attaches the view to its content, TimeoutTask posts UI work
     * through it, and HideRunnable uses it to reach the UI thread for teardown.
     */
    public Activity activity;
    /**
     * pushToStack registers the dialog in MainActivity.dialogStack before inflation. The dialog
     * starts hidden (hideOverlay at the end), so showOverlay must be called to display it.
     */
    public AppDialog(Activity context, boolean pushToStack) {
        super(context);
        Logger.logDebug(MainActivity.LOG_TAG, "DSDialog()");
        activity = context;
        // Registration happens before inflation, so the stack entry exists even if inflating or
        // finding views throws below.
        if (pushToStack)
            MainActivity.dialogStack.add(this);

        try {
            inflate(context, R.layout.btc_dialog, this);
            positiveButton = (Button) findViewById(R.id.button_btc_dialog_positive);
            negativeButton = (Button) findViewById(R.id.button_btc_dialog_negative);
            messageView = (TextView) findViewById(R.id.textView_btc_dialog_message);
            timeoutView = (TextView) findViewById(R.id.textView_dsdialog_timeout);
            timeoutView.setVisibility(View.GONE);

            timeoutBar = (ProgressBar) findViewById(R.id.progressBar_timeout);
            // progressMax is 100, so the bar's progress reads as the percentage of the timeout
            // that has elapsed.
            timeoutBar.setMax(progressMax);
            timeoutBar.setVisibility(View.GONE);

            positiveButton.setVisibility(View.GONE);
            negativeButton.setVisibility(View.GONE);

            background = (RelativeLayout) findViewById(R.id.relativeLayout_dsdialog_background);
            // ARGB 0x80000000 is black at half opacity, which dims whatever lies beneath the
            // overlay.
            background.setBackgroundColor(0x80000000);

            background.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int id = v.getId();
                    switch (id) {
                        // A touch on the dim background cancels the dialog only once: dismissing
                        // blocks repeated touches until showOverlay resets it.
                        case R.id.relativeLayout_dsdialog_background:
                            if (!dismissing && cancelableOnTouch) {
                                dismissing = true;
                                if (negativeListener != null)
                                    negativeListener.onClick(v);
                                hideOverlay();
                            }
                            break;
                    }
                    // Returning true consumes every touch, so nothing under the overlay reacts,
                    // even when cancelableOnTouch is false.
                    return true;
                }
            });

            frame = (LinearLayout) findViewById(R.id.linearLayout_dialog_frame);
            // Consuming touches on the dialog frame keeps taps inside the box from reaching the
            // background listener and cancelling the dialog.
            frame.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "DSDialog DSDialog() Exception:" + e);
        }
        hideOverlay();

    }

    /**
     * Timeout length in milliseconds; any value of 0 or less means no bar and no timer are
     * started.
     */
    int timeoutMs = 0;
    /**
     * Reference point for elapsed time, set by setProgressbarTimeout and set again when the show
     * animation ends, so the count restarts once the dialog is fully visible.
     */
    long startTime = 0;
    /*independent timer for progress bar to make animation smooth (not jerky)*/
    Timer timer = null;
    /**
     * True from the end of the show animation until HideEndRunnable's teardown sets it back to
     * false.
     */
    public boolean shown = false;
    LinearLayout frame;
    boolean cancelableOnTouch = true;
    /**
     * When true, the text shows whole seconds remaining; when false, whole seconds elapsed. It is
     * set through setTimeoutVisibility.
     */
    boolean countDown = false;


    /**
     * Runs on the Timer's background thread and only posts work to the UI thread, because views
     * may be changed only there.
     */
    class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            try{
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            long now = System.currentTimeMillis();
                            long timeElapsed = now - startTime;

                            // The comparison is strict: with timeoutMs 3000, a tick at exactly
                            // 3000 ms draws a full bar, and the next tick near 3100 ms hides the
                            // dialog.
                            if ((timeElapsed) > timeoutMs) {
                                Logger.logDebug(MainActivity.LOG_TAG, "DSDialog progressBarTask() timeout");
                                // The fade starts before the listener is told, and the timer is
                                // cancelled last so no further ticks get scheduled.
                                hideOverlay();
                                if (listener != null)
                                    listener.onTimeout();
                                cancelTimer();
                            } else {
                                // The math is done in float and then truncated. For example, max
                                // 100, elapsed 1500 and timeoutMs 3000 give 100 * 1500 / 3000 =
                                // 50.
                                int progress = (int) ((timeoutBar.getMax() * 1.f * timeElapsed) / (float) timeoutMs);
                                // The animate flag smooths the bar between the coarse 100 ms
                                // steps.
                                timeoutBar.setProgress(progress, true);
                                if (timeoutView.getVisibility() == View.VISIBLE) {
                                    long time = (timeoutMs - timeElapsed);   //time remaining
                                    // With timeoutMs 10000 and 3500 ms elapsed, count-down shows
                                    // 6500 / 1000 = 6, while count-up shows 3500 / 1000 = 3.
                                    if (countDown) time /= 1000L; //time until timeout;
                                    else time = timeElapsed / 1000l;
                                    if (time < 0) time = 0;

                                    // The number is followed by the localized seconds unit, read
                                    // from MainActivity.instance's resources.
                                    String timeStr = "" + time +
                                            MainActivity.instance.getString(R.string.STR_TIME_UNIT_SECONDS);
                                    timeoutView.setText(timeStr);
                                }
                            }
                        } catch (Exception e) {
                            Logger.logDebug(MainActivity.LOG_TAG, "DSDialog progressBarTask() Exception1:" + e);
                            e.printStackTrace();
                        }
                    }
                });
            }catch (Exception e) {
                Logger.logDebug(MainActivity.LOG_TAG, "DSDialog progressBarTask() Exception:" + e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets both the timeout and its start time. showOverlay's end action resets startTime again,
     * so calling this before showOverlay still measures from full visibility.
     */
    public void setProgressbarTimeout(int millis) {
        Logger.logDebug(MainActivity.LOG_TAG, "DSDialog setProgressbarTimeout(): " + millis);
        try {
            timeoutMs = millis;
            startTime = System.currentTimeMillis();

            // A non-positive value only hides the bar and returns, without scheduling a timer.
            if (millis <= 0) {
                timeoutBar.setVisibility(View.GONE);
                return;
            } else {
                timeoutBar.setVisibility(View.VISIBLE);
            }

            // Cancelling first keeps repeated calls from leaving two timers ticking against the
            // same views.
            cancelTimer();
            timer = new Timer();
            // The first tick comes after 100 ms, then one every 100 ms until cancelTimer runs.
            timer.schedule(new TimeoutTask(), 100, 100);
        }catch (Exception e){
            Logger.logDebug(MainActivity.LOG_TAG, "DSDialog show() Exception:" + e);
            e.printStackTrace();
        }
    }


    final int progressMax = 100;
    RelativeLayout background;
    ProgressBar timeoutBar;
    TextView timeoutView;
    TextView messageView;
    Button positiveButton;
    Button negativeButton;

    /**
     * Besides the negative button, this also runs when a background touch cancels the dialog.
     */
    OnClickListener negativeListener;
    OnClickListener positiveListener;
    OnLongClickListener positiveLongListener;
    DsDialogListener listener;

    /**
     * Time of the last long-press hint toast, used to limit that toast to once every 3000 ms.
     */
    long lastToastTime = 0;

    @Override
    public void onClick(View v) {
        // Only logs; the buttons use their own listeners, set in the setter methods below.
        Logger.logDebug(MainActivity.LOG_TAG, "DSDialog onClick()");
    }

    /**
     * When false, background touches are still swallowed but no longer close the dialog or call
     * negativeListener.
     */
    public void setCanceledOnTouchOutside(boolean cancelable) {
        cancelableOnTouch = cancelable;
    }


    public void setDSDialogListener(DsDialogListener listener) {
        this.listener = listener;
    }

    public void setMessage(String message) {

        // A null message returns early and leaves the previous text in place.
        if (message == null) {
            return;
        }

        try {
            messageView.setText(message);
            messageView.setGravity(Gravity.CENTER);
            messageView.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The caller's listener runs before hideOverlay starts the fade, so it sees the dialog still
     * attached.
     */
    public void setPositiveButton(int resId, OnClickListener listener) {
        try {
            positiveButton.setText(resId);
            positiveButton.setVisibility(View.VISIBLE);
            positiveListener = listener;
            positiveButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (positiveListener != null)
                        positiveListener.onClick(v);
                    hideOverlay();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same positiveButton as setPositiveButton and replaces its click listener. A short
     * tap only shows a hint toast, while a long press runs the listener and hides the dialog.
     */
    public void setPositiveLongButton(final Context context, int resId, OnLongClickListener listener) {
        try {
            positiveButton.setText(resId);
            positiveButton.setVisibility(View.VISIBLE);
            positiveLongListener = listener;
            positiveButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps at 0, 1000 and 3500 ms show the toast only at 0 and 3500, since the
                    // 1000 ms tap falls within 3000 ms of the last toast.
                    if ((System.currentTimeMillis() - lastToastTime) > 3000) {
                        Toast.makeText(context, R.string.STR_BUTTON_LONG_PRESS_INFO, Toast.LENGTH_SHORT).show();
                        lastToastTime = System.currentTimeMillis();
                    }
                }
            });
            positiveButton.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (positiveLongListener != null)
                        positiveLongListener.onLongClick(v);
                    hideOverlay();
                    // Returning true marks the long press as handled, so no click follows it.
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setNegativeButton(int resId, OnClickListener listener) {
        try {
            negativeButton.setText(resId);
            negativeButton.setVisibility(View.VISIBLE);
            negativeListener = listener;
            negativeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (negativeListener != null)
                        negativeListener.onClick(v);
                    hideOverlay();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void setTimeoutVisibility(boolean timeoutViewVisible, boolean countDown) {
        try {
            this.countDown = countDown;
            timeoutView.setVisibility(timeoutViewVisible ? View.VISIBLE : View.GONE);
            // The text is cleared so it stays blank until the next tick writes into it; ticks
            // update the text only while it is VISIBLE.
            timeoutView.setText("");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set by a background touch and cleared only by showOverlay; the buttons and the timeout never
     * set it.
     */
    boolean dismissing = false;
    /**
     * Attaches the view to the activity's content at full size, so it must run on the UI thread
     * like any view change.
     */
    public void showOverlay() {
        Logger.logDebug(MainActivity.LOG_TAG, "DSDialog show()");
        dismissing = false;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        activity.addContentView(this, params);
        // Opacity starts at 0 so the 200 ms animation fades the overlay in from invisible.
        setAlpha(0.f);
        animate()
                .setDuration(200)
                .alpha(1.f)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        shown = true;
                        // Restarting the clock here makes the timeout count from full visibility
                        // rather than from setProgressbarTimeout.
                        startTime = System.currentTimeMillis();
                        Logger.logDebug(MainActivity.LOG_TAG, "DSDialog show() animation end");
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Empties the bar to match the fresh start time.
                                    timeoutBar.setProgress(0);
                                } catch (Exception e) {
                                    Logger.logDebug(MainActivity.LOG_TAG, "DSDialog show() animation end Exception:" + e);
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Fades out over 200 ms. Detaching and state reset are left to HideRunnable, which posts
     * HideEndRunnable to the UI thread.
     */
    public void hideOverlay() {
        Logger.logDebug(MainActivity.LOG_TAG, "DSDialog hide()");
        animate().setDuration(200)
                .alpha(0)
                .withEndAction(new HideRunnable(this, this));
    }

    /**
     * Stops the timer and sets the field to null, so repeated calls do nothing and
     * setProgressbarTimeout can create a new timer.
     */
    void cancelTimer() {
        try{
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
