/*
 * Provides a right-side menu panel built from the menu_right layout that slides in from the
 * screen's right edge and back out. Whoever creates it attaches it to a parent and calls
 * showAnimated. The back button calls hideAnimated, whose animation end removes the panel from
 * that parent and clears the static HomeFragment.menuButtonsLayout reference. Both slides run 400
 * ms, and the panel rests 60 px right of its laid-out position while open.
 */
package com.obtera.ds.tytanbt;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.obtera.ds.ds700app.R;

public class MenuRightLayout extends FrameLayout {

    Context context;
    RelativeLayout topLayout;
    RelativeLayout middleLayout;
    Button backButton;

    public MenuRightLayout(Context context) {
        super(context);
        Logger.logDebug(MainActivity.LOG_TAG, "MenuRightLayout EnterAppCodeLayout()");
        this.context = context;
        // Any failure during inflation is caught and logged. initViews' own lookups are guarded by
        // a separate catch.
        try {
            inflate(context, R.layout.menu_right, this);
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "MenuRightLayout Exception:" + e.toString());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Logger.logDebug(MainActivity.LOG_TAG, "MenuRightLayout onLayout()");
    }

    /**
     * Must run after inflation, since it looks up the top and middle sections and the back button
     * in the inflated layout.
     */
    public void initViews() {
        Logger.logDebug(MainActivity.LOG_TAG, "MenuRightLayout init()");
        try {
            setBackgroundColor(Color.TRANSPARENT);

            topLayout = (RelativeLayout) findViewById(R.id.relativeLayout_menu_right_top);
            middleLayout = (RelativeLayout) findViewById(R.id.relativeLayout_menu_right_middle);

            backButton = (Button) findViewById(R.id.button_menu_right_back);
            backButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackClicked();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "MenuRightLayout init() Exception:" + e.toString());
        }
    }

    void onBackClicked() {
        hideAnimated();
    }

    /**
     * With a 1080 px wide display, the panel starts at translationX 1080, fully off the right
     * edge, then slides to 60 while fading from alpha 0 to 1.
     */
    void showAnimated() {
        setVisibility(View.VISIBLE);
        setAlpha(0);
        DisplayMetrics metrics = new DisplayMetrics();
        // Uses the display width rather than getWidth, because the view may not be laid out yet,
        // and the log line prints both values.
        MainActivity.instance.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;   // THIS IS DEVICE WIDTH
        setTranslationX(width);
        Logger.logDebug(MainActivity.LOG_TAG, "MenuRightLayout showAnimated() getWidth:" + getWidth() + "  width:" + width);
        animate()
                .setDuration(400)
                .translationX(60)
                .alpha(1)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        try {
                            Logger.logDebug(MainActivity.LOG_TAG, "MenuRightLayout showAnimated() onAnimationEnd getWidth:" + getWidth());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Snaps to the resting offset of 60 first, then slides right by its own width so it leaves the
     * screen. Opacity stays at 1 throughout.
     */
    void hideAnimated() {
        Logger.logDebug(MainActivity.LOG_TAG, "MenuRightLayout hide()");
        try {
            setTranslationX(60);
            final MenuRightLayout menuLayout = this;
            animate().setDuration(400)
                    .translationX(getWidth())
                    .alpha(1)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            try {
                                ((ViewGroup) getParent()).removeView(menuLayout);
                                // Clears HomeFragment's static reference to this panel once it is
                                // gone.
                                HomeFragment.menuButtonsLayout = null;

                                Logger.logDebug(MainActivity.LOG_TAG, "MenuRightLayout hide() onAnimationEnd");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "MenuRightLayout hide() EXCEPTION:" + e.toString());
        }
    }
}
