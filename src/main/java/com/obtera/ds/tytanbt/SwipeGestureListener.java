package com.obtera.ds.tytanbt;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that turns a fling on a view into a swipe up, down, left or right. Callers
 * override the directions they use; the others do nothing. The direction is taken from the
 * longer axis of the movement.
 */
public class SwipeGestureListener implements View.OnTouchListener {

    // minimum distance (px) and speed (px/s) of a fling that counts as a swipe
    static final int SWIPE_DISTANCE_THRESHOLD = 100;
    /**
     * Both limits must be passed: a 150 px fling at 80 px/s, or a 60 px one at 900 px/s, is
     * ignored.
     */
    static final int SWIPE_VELOCITY_THRESHOLD = 100;

    final GestureDetector gestureDetector;

    public SwipeGestureListener(Context context) {
        gestureDetector = new GestureDetector(context, new FlingListener());
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Because onDown accepts every down, this returns true for it, and the view's own click
        // and long-press handling does not see the touch.
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeUp() {
    }

    public void onSwipeDown() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

    class FlingListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // The gesture is only followed to its fling when the down event is accepted.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The start event can be null when the detector did not keep the down event; such a
            // fling is ignored.
            if (e1 == null || e2 == null)
                return false;
            try {
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();
                // A tie between the axes counts as vertical. Example: diffX -150, diffY 40,
                // velocityX -500 gives onSwipeLeft.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        Logger.logDebug(MainActivity.LOG_TAG, "SwipeGestureListener onFling() horizontal " + diffX);
                        if (diffX > 0)
                            onSwipeRight();
                        else
                            onSwipeLeft();
                        return true;
                    }
                } else if (Math.abs(diffY) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    Logger.logDebug(MainActivity.LOG_TAG, "SwipeGestureListener onFling() vertical " + diffY);
                    // screen y grows downwards
                    if (diffY > 0)
                        onSwipeDown();
                    else
                        onSwipeUp();
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached for flings under the limits and after an exception thrown by an override.
            return false;
        }
    }
}
