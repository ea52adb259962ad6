/*
 * Shows a full-screen dimmed overlay where the user picks one device kind from radio buttons and
 * then confirms or cancels. The constructor inflates and wires the views and records the menu in
 * sInstance. showOverlay first sets radio-button visibility from btFwSupported, then attaches the
 * menu to the activity's content and fades it in. Confirming maps the checked button to an integer
 * code sent to DeviceSelectListener. Confirm and cancel both end in hideOverlay, which fades the
 * menu out and detaches it.
 */
package com.obtera.ds.tytanbt;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.obtera.ds.ds700app.R;

public class PairDeviceSelectMenu extends FrameLayout {

    /**
     * Host activity whose content view receives this menu in showOverlay.
     */
    public Activity activity;

    RelativeLayout background;
    /**
     * Points at the most recently constructed menu; hideOverlay removes the menu being hidden, and
     * clears this only if it points at that menu.
     */
    static PairDeviceSelectMenu sInstance;

    RadioButton remoteButton;
    RadioButton jokerButton;
    RadioButton hornbtButton;
    RadioButton kaipuleButton;
    RadioGroup deviceGroup;
    Button positiveButton;
    Button negativeButton;

    /**
     * Fixed at construction. showOverlay uses it through updateUiForBtFw to decide whether the
     * kaipule option is shown.
     */
    boolean btFwSupported = false;

    /**
     * May be null; in that case confirming just closes the menu without reporting a choice.
     */
    DeviceSelectListener listener = null;

    public PairDeviceSelectMenu(Activity context, DeviceSelectListener listener, boolean btFwSupported) {
        super(context);
        Logger.logDebug(MainActivity.LOG_TAG, "MenuPairDeviceSelect EnterAppCodeLayout()");
        this.btFwSupported = btFwSupported;
        activity = context;
        this.listener = listener;
        // Assigned before inflation, so sInstance points at this menu even if the layout fails to
        // inflate.
        sInstance = this;
        try {
            inflate(context, R.layout.menu_pair_device_select, this);
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "MenuPairDeviceSelect Exception:" + e.toString());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Logger.logDebug(MainActivity.LOG_TAG, "MenuPairDeviceSelect onLayout()");
    }

    /**
     * Looks up the four device radio buttons, the group and the two buttons, and routes button
     * clicks to onPositiveClicked and onNegativeClicked.
     */
    public void initViews() {
        Logger.logDebug(MainActivity.LOG_TAG, "MenuPairDeviceSelect init()");
        try {
            setBackgroundColor(Color.TRANSPARENT);

            remoteButton = (RadioButton) findViewById(R.id.radioButton_pair_device_select_remote);
            jokerButton = (RadioButton) findViewById(R.id.radioButton_pair_device_select_joker);
            hornbtButton = (RadioButton) findViewById(R.id.radioButton_pair_device_select_hornbt);
            kaipuleButton = (RadioButton) findViewById(R.id.radioButton_pair_device_select_kaipule_sensor);
            deviceGroup = (RadioGroup) findViewById(R.id.radioGroup_pair_device_select);
            positiveButton = (Button) findViewById(R.id.button_pair_device_select_positive);
            positiveButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPositiveClicked();
                }
            });
            negativeButton = (Button) findViewById(R.id.button_pair_device_select_negative);
            negativeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNegativeClicked();
                }
            });

            background = (RelativeLayout) findViewById(R.id.relativeLayout_pair_device_select_background);
            // Same half-transparent black as AppDialog, dimming the screen behind the menu.
            background.setBackgroundColor(0x80000000);

            // consume touches so they do not reach views underneath
            background.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    v.getId();
                    return true;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "MenuPairDeviceSelect init() Exception:" + e.toString());
        }
    }

    void onNegativeClicked() {
        hideOverlay();
    }

    /**
     * Buttons are checked in the order joker, remote, hornbt, kaipule, and only the first checked
     * one is reported. For example, with only remote checked the listener gets 100. If none is
     * checked, the listener is not called.
     */
    void onPositiveClicked() {
        try {
            if (listener != null) {
                if (jokerButton.isChecked()) {
                    listener.onDeviceSelected(101);
                }
                else if (remoteButton.isChecked()) {
                    listener.onDeviceSelected(100);
                }
                else if (hornbtButton.isChecked()) {
                    listener.onDeviceSelected(102);
                }
                else if (kaipuleButton.isChecked()) {
                    listener.onDeviceSelected(103);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        hideOverlay();
    }

    /**
     * Only kaipuleButton depends on btFwSupported; the other three options are made visible in
     * both branches.
     */
    void updateUiForBtFw() {
        Logger.logDebug(MainActivity.LOG_TAG, "MenuPairDeviceSelect updateUIDueToBTFWVersion()");
        try {
            if(btFwSupported){
                remoteButton.setVisibility(View.VISIBLE);
                jokerButton.setVisibility(View.VISIBLE);
                hornbtButton.setVisibility(View.VISIBLE);
                kaipuleButton.setVisibility(View.VISIBLE);
            }else{
                remoteButton.setVisibility(View.VISIBLE);
                jokerButton.setVisibility(View.VISIBLE);
                hornbtButton.setVisibility(View.VISIBLE);
                kaipuleButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Logger.logDebug(MainActivity.LOG_TAG, "MenuPairDeviceSelect updateUIDueToBTFWVersion() Exception: " + e);
            e.printStackTrace();
        }
    }

    void showOverlay() {

        Logger.logDebug(MainActivity.LOG_TAG, "MenuPairDeviceSelect showAnimated()");

        setAlpha(0);

        // Visibility is set before the menu is attached, so its first drawn frame already shows
        // the right set of options.
        updateUiForBtFw();

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );

        // MATCH_PARENT makes the dim background cover the whole content area, so its touch
        // listener swallows every touch meant for views underneath.
        activity.addContentView(this, params);
        setAlpha(0.f);
        animate()
                .setDuration(200)
                .alpha(1.f)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        Logger.logDebug(MainActivity.LOG_TAG, "MenuPairDeviceSelect show() animation end");
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                });
    }

    /**
     * Fades out over 200 ms, then detaches this menu from its parent in the end listener.
     */
    void hideOverlay() {
        Logger.logDebug(MainActivity.LOG_TAG, "MenuPairDeviceSelect hide()");
        try {
            animate().setDuration(200)
                    .alpha(0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            try {
                                ((ViewGroup) getParent()).removeView(PairDeviceSelectMenu.this);
                                // If menu B was built while menu A was fading out, A's end leaves
                                // sInstance pointing at B.
                                if (sInstance == PairDeviceSelectMenu.this) sInstance = null;
                                Logger.logDebug(MainActivity.LOG_TAG, "MenuPairDeviceSelect hide() onAnimationEnd");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "MenuPairDeviceSelect hide() EXCEPTION:" + e.toString());
        }
    }


}
