/*
 * A full-screen overlay that lets the user pick one of two pairing methods, then either start
 * pairing or go back. The choice is kept in the static EditCarFragment.editMode: 2 selects the
 * programmer method and 1 selects the serial-number-and-password method. The constructor inflates
 * the layout, wires the clicks and registers the instance as current. showOverlay fades the
 * overlay in. hideOverlay fades it out over 400 ms, then removes it from its parent, and only
 * after a start-pair press does it hand editMode to the listener.
 */
package com.obtera.ds.tytanbt;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtera.ds.ds700app.R;

public class PairMethodLayout extends FrameLayout {

    RelativeLayout topLeftLayout;
    RelativeLayout middleLeftLayout;
    WebView detailsWebView;
    WebView details2WebView;

    ImageView programmerIcon;
    TextView programmerText;

    ImageView snAndPasswordIcon;
    TextView snAndPasswordText;

    Button startPairButton;
    Button backButton;

    Context context;
    /**
     * Receives editMode when pairing is started. goBack also casts this to EditCarFragment, so the
     * back path relies on the listener being that fragment.
     */
    ValueCallback listener = null;
    /**
     * Set only by startPair and never reset. It is what tells the end of the fade-out whether
     * start or back was pressed.
     */
    boolean startPairRequested = false;
    /**
     * Points at the most recently constructed instance and is cleared when that overlay finishes
     * hiding; a second overlay built before the first hides is not cleared by the first one's
     * hide.
     */
    public static PairMethodLayout current;

    void hideOverlay(){
        Logger.logDebug(MainActivity.LOG_TAG,"PairMethodLayout hide()");
        try {
            // Resetting alpha to 1 first makes the fade-out always span the full range over 400
            // ms, even if it is called while the fade-in is still running.
            setAlpha(1f);
            // Captured because inside the anonymous adapter `this` refers to the adapter, not the
            // overlay.
            final PairMethodLayout layout = this;

            animate()
                    .setDuration(400)
                    .alpha(0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            try {
                                ((ViewGroup)getParent()).removeView(layout);
                                // Report the chosen pairing method only when the user pressed "start pair"
                                if(startPairRequested && listener!=null){
                                    // Passes the current choice. For example, after tapping the
                                    // programmer icon this delivers 2.
                                    listener.onValue(EditCarFragment.editMode);
                                }

                                if (current == layout) current = null;
                                Logger.logDebug(MainActivity.LOG_TAG,"PairMethodLayout hide() onAnimationEnd");
                            }catch (Exception e){
                                e.printStackTrace();
                                Logger.logDebug(MainActivity.LOG_TAG,"PairMethodLayout hide() onAnimationEnd() Exception: "+e);
                            }
                        }
                    });
        }catch (Exception e){
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG,"PairMethodLayout hide() EXCEPTION:"+e.toString());
        }
    }

    public void initViews(){
        Logger.logDebug(MainActivity.LOG_TAG,"PairMethodLayout init()");
        try {
            setBackgroundColor(Color.TRANSPARENT);

            // These lookups search the children inflated by the constructor, so initViews only
            // finds them after that inflate has run.
            topLeftLayout = (RelativeLayout) findViewById(R.id.relativeLayout_menu_left_top);
            middleLeftLayout = (RelativeLayout) findViewById(R.id.relativeLayout_menu_left_middle);
            detailsWebView = (WebView) findViewById(R.id.webView_menu_left_details);
            details2WebView = (WebView) findViewById(R.id.webView_menu_left_details2);

            programmerIcon = (ImageView) findViewById(R.id.imageView_pair_method_programmer);
            programmerText = (TextView) findViewById(R.id.textView_pair_method_programmer);
            snAndPasswordIcon = (ImageView) findViewById(R.id.imageView_pair_method_sn_and_password);
            snAndPasswordText = (TextView) findViewById(R.id.textView_pair_method_sn_and_password);

            // Draws the icons from the shared editMode before any tap, so a new overlay shows
            // whatever method was chosen last.
            updateRadioButtons();

            // The icon and the text of each option are both tappable and lead to the same select
            // method.
            programmerIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectProgrammerMethod();
                }
            });

            programmerText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectProgrammerMethod();
                }
            });

            snAndPasswordIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectSnAndPasswordMethod();
                }
            });

            snAndPasswordText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectSnAndPasswordMethod();
                }
            });

            startPairButton = (Button) findViewById(R.id.button_pair_method_start_pair);
            startPairButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPair();
                }
            });

            backButton = (Button) findViewById(R.id.button_pair_method_back);
            backButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG,"PairMethodLayout init() Exception:"+e.toString());
        }
    }

    void selectProgrammerMethod(){
        // Writes the shared static field, so the choice outlives this overlay and is seen by
        // EditCarFragment directly.
        EditCarFragment.editMode = 2;
        updateRadioButtons();
    }

    void selectSnAndPasswordMethod(){
        EditCarFragment.editMode = 1;
        updateRadioButtons();
    }

    /**
     * Only marks the request here. The listener is notified later, once the fade-out ends.
     */
    void startPair(){
        startPairRequested = true;

        hideOverlay();
    }

    /**
     * Clears the fragment's busy flag before fading out. startPairRequested stays false, so the
     * listener gets no value.
     */
    void goBack(){
        ((EditCarFragment) listener).setBusy(false);
        hideOverlay();
    }

    void updateRadioButtons(){
        try {
            // Only 1 and 2 are handled. Any other editMode leaves both icons as they already are.
            switch (EditCarFragment.editMode){
                case 2:
                    programmerIcon.setImageResource(R.drawable.btc_ic_radiobutton_on);
                    snAndPasswordIcon.setImageResource(R.drawable.btc_ic_radiobutton_off);
                    break;
                case 1:
                    programmerIcon.setImageResource(R.drawable.btc_ic_radiobutton_off);
                    snAndPasswordIcon.setImageResource(R.drawable.btc_ic_radiobutton_on);

                    break;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Alpha is set to 0 before animating so the overlay does not appear at full opacity for a
     * frame. Its end listener only logs the width.
     */
    void showOverlay(){
        setVisibility(VISIBLE);

        setAlpha(0f);
        animate()
                .setDuration(400)
                .alpha(1f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        try {
                            Logger.logDebug(MainActivity.LOG_TAG,"PairMethodLayout showAnimated() onAnimationEnd getWidth:"+getWidth());
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
    }

    public PairMethodLayout(Context context, ValueCallback listener) {
        super(context);
        Logger.logDebug(MainActivity.LOG_TAG,"PairMethodLayout EnterAppCodeLayout()");

        this.context = context;
        this.listener = listener;
        // Assigned before inflating, so current points at this instance even if inflation or view
        // setup throws.
        current = this;
        try {
            // Passing this as the root attaches the pair_method layout inside this FrameLayout,
            // which initViews then searches.
            inflate(context, R.layout.pair_method, this);
            initViews();
        }catch (Exception e){
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG,"PairMethodLayout Exception:"+e);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Adds nothing beyond the standard FrameLayout layout pass except a debug log.
        super.onLayout(changed, left, top, right, bottom);
        Logger.logDebug(MainActivity.LOG_TAG,"PairMethodLayout onLayout()");
    }

}
