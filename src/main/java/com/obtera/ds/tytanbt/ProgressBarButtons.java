/*
 * Turns a SeekBar into a hold-to-confirm bar: start installs a handler and a Timer that posts
 * onTick to the UI thread every 30 ms, startCommand arms a command, and onTick fills the bar until
 * 400 ms have passed, then reports the command to the handler on the following tick. The Timer and
 * its owner are static, so only the most recently started bar receives ticks.
 */
package com.obtera.ds.tytanbt;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.SeekBar;

import com.obtera.ds.ds700app.R;

import java.util.Timer;
import java.util.TimerTask;

public class ProgressBarButtons extends SeekBar {

    public ProgressBarButtons(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    /**
     * Shared by all instances; timerOwner lets a detached bar cancel the timer only if that bar
     * started it.
     */
    private static Timer timer = null;
    private static ProgressBarButtons timerOwner = null;

    // posts a tick to the UI thread
    class TickTask extends TimerTask {
        public void run() {
            try {
                if (MainActivity.instance != null) {
                    MainActivity.instance.runOnUiThread(new Runnable() {
                        public void run() {
                            onTick();
                        }
                    });
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    PositionCallback handler = null;
    int pendingCommand;
    int tickCount = 0;
    boolean running = false;
    boolean commandFired = false;

    int holdTicks = 0;

    public void start(PositionCallback h) {
        Logger.logDebug(MainActivity.LOG_TAG, "ProgressbarButtons initLogsFilePath()");
        handler = h;
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        timer = new Timer();
        // First tick after 10 ms, then every 30 ms; ticks do nothing while MainActivity has no
        // instance.
        timer.schedule(new TickTask(), 10, 30);
        timerOwner = this;

        // Disabled so the user cannot drag the thumb; progress is driven only by ticks.
        this.setEnabled(false);
        this.applyStyle();
    }

    // every 30 ms: fills the bar while a command is held and fires it after 400 ms
    void onTick() {
        // A command flagged on the previous tick is delivered now, then reset sets tickCount to 0
        // so the bar drops to empty.
        if (commandFired) {
            commandFired = false;
            handler.onPositionChosen(pendingCommand);
            reset();
            this.setProgress(this.getMax () * tickCount * 30 / 400);
            this.invalidate();
        }
        if (running) {
            tickCount++;
            if (tickCount == 2)
                this.applyStyle();

            // 400 ms needs 14 ticks, since 13 × 30 = 390; with max 100, tick 7 shows 100 × 7 × 30
            // / 400 = 52. With no handler, the tick returns early without redrawing.
            if (tickCount * 30 >= 400)
                if (handler != null) {
                    Logger.logDebug(MainActivity.LOG_TAG, "" + System.currentTimeMillis() + " ProgressBarButtons onTick call doCommand:" + pendingCommand);
                    commandFired = true;
                    this.setProgress(this.getMax());
                }
                else return;
            else
                this.setProgress(this.getMax () * tickCount * 30 / 400);
            this.invalidate();
        }
        else  if (holdTicks > 0) {
            holdTicks--;
            this.setProgress(this.getMax () * tickCount * 30 / 400);
            this.invalidate();
        }
    }

    public void reset() {
        pendingCommand = -1;
        tickCount = 0;
        running = false;
        holdTicks = 5;
    }

    public void applyStyle() {
        int p = this.getProgress();
        try {
            float[] radii = {1, 1, 1, 1, 1, 1, 1, 1};
            RoundRectShape r = new RoundRectShape(radii, null, null);
            ShapeDrawable shapeDrawable = new ShapeDrawable(r);
            shapeDrawable.getPaint().setColor(getResources().getColor(R.color.progress_color));
            // The clip reveals the rounded fill from the left in proportion to the progress level.
            ClipDrawable d = new ClipDrawable(shapeDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
            this.setProgressDrawable(d);
            ProgressBarButtons.this.setBackground(getResources().getDrawable(R.drawable.button_progress_horizontal));
        } catch (Exception ex) { ex.printStackTrace(); }

        // Setting 0 and then the saved value pushes the progress into the new drawable even when
        // that value equals the current one.
        this.setProgress(0);
        this.setProgress(p);
        this.invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the timer this view started, so it no longer ticks or keeps the view reachable.
        if (timerOwner == this && timer != null) {
            timer.cancel();
            timer = null;
            timerOwner = null;
        }
    }

    public void startCommand(int command) {
        pendingCommand = command;
        tickCount = 0;
        running = true;
    }

}
