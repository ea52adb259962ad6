/*
 * Implements a full-screen keypad view that collects an app code, a new app code, a 16-character
 * device key, or a serial number, MAC and password for pairing, and reports the outcome through a
 * ValetCallback. Characters sit in a 16-slot string array stored right to left: slot 0 holds the
 * last character, and getEnteredString reads slots 15 down to 0 to rebuild the text, so typing,
 * deleting, the arrow keys and the QR parsers all follow that order. Each state setter looks up
 * the title and info views, binds the slot views and keys, and redraws; the OK key then drives the
 * flow for the current mode. A Timer posts cursor blink ticks to the UI thread through
 * MainActivity.instance. hideAnimated fades the view out, detaches it, stops the timer, calls
 * onResult only when submitOnHide is set, and clears the static instance; pairing values and the
 * device key are static, so they outlive the view that filled them.
 */
package com.obtera.ds.tytanbt;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.biometric.BiometricPrompt;

import com.obtera.ds.ds700app.R;
import com.obtera.ds.qr.BarcodeCaptureActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Full-screen input pad. Its mode decides both the flow and the masking: 2 is app code entry, 3 is
 * app code change, 4 is the 16-character device key, and any other value runs SN/MAC/password
 * pairing. The static instance points at the view on screen and is cleared in hideAnimated().
 */
public class PinKeyboardView extends FrameLayout implements biometric.BiometricCallback
{
    /**
     * Set by onClickNext_DeviceKeyEnter to the 16-character text from the slots; being static, it
     * stays readable after this view has been removed.
     */
    public static String deviceKey;
    Context context = null;

    /**
     * Assigned in the constructor before any state is set up, so a second view built while one is
     * showing takes over this reference.
     */
    public static PinKeyboardView instance = null;

    // mode: 2 = app code entry, 3 = app code change, 4 = sensor ID entry, other = SN/MAC/password pairing
    public int mode = -1;

    // Btc params...
    static String centralSn;
    /**
     * Pairing values are static and are handed to listener.onResult when the fade-out ends.
     * resetInput empties centralSn and centralMac each time a state setter that calls it runs,
     * while centralPassword is only written in the password step.
     */
    public static String centralMac;
    public static String centralPassword;
    /**
     * Steps of the pairing flow kept in entryState: onClick_Keyboard_OK moves from 1 to 2 to 3,
     * and a successful SN;MAC QR scan jumps from 1 straight to 3.
     */
    final int stateSn = 1;
    final int stateMac = 2;
    final int statePassword = 3;

    /**
     * Only the pairing branch of onClick_Keyboard_OK reads this, and setStateEnterSN does not set
     * it, so this initial value is what makes pairing begin with the serial number.
     */
    int entryState = stateSn;

    // Change app code params...
    public int appCodeStep = -1;
    /**
     * Steps of the app code change. setStateAppCodeChange starts at 2 when the stored code equals
     * the default, which skips the old-code prompt, and at 1 otherwise.
     */
    final int codeStepOld = 1;
    final int codeStepNew = 2;
    final int codeStepConfirm = 3;

    /**
     * Time of the last accepted OK press; onClick_Keyboard_OK ignores presses that come less than
     * 1000 ms after it.
     */
    long lastKeyTime = 0;

    // events ...
    ValetCallback listener = null;

    // flags
    boolean submitOnHide = false;

    // timers
    final int refreshPeriod = 200;
    /**
     * Created by restartBlinkTimer and cancelled when the fade-out ends. Its ticks run on the
     * Timer thread and hand the drawing to the UI thread.
     */
    Timer blinkTimer = null;

    /**
     * Time of the last cursor toggle or reset; a blink tick toggles only when more than 500 ms
     * have passed since this.
     */
    long lastBlinkTime;

    // buttons
    Button keyA, keyB, keyC, keyD, keyE, keyF, deleteKey, okKey, leftKey, rightKey;


    // biometrics
    static biometric.BiometricAuthenticator biometricPrompt = null;

    // variables
    final int passwordLength = 6;
    /**
     * Sixteen slots (6 * 2 + 4), each empty or one character, with slot 0 holding the last
     * character of the text. For example, typing 1 then 2 with the cursor at 0 leaves slot 0 = 2
     * and slot 1 = 1, which getEnteredString reads back as 12.
     */
    String[] digits = new String[passwordLength * 2 + 4];
    /**
     * One text view per slot, filled by bindTextFields from the ids ending _0 to _15 and tagged
     * with the slot index.
     */
    TextView[] digitViews = new TextView[passwordLength * 2 + 4];
    /**
     * Whether the cursor slot currently shows its highlight; the blink task flips it and
     * resetCursorBlink forces it on.
     */
    boolean cursorVisible;
    /**
     * Index of the slot that takes the next character; 0 is the end of the text, and higher
     * indexes move toward its start.
     */
    int cursor;
    /**
     * Inclusive length range for app codes in the change flow: 4 to 6 characters.
     */
    final int minCodeLength = 4;
    final int maxCodeLength = 6;
    /**
     * Entries kept between the steps of the app code change; the old code is compared with
     * AppSettings.appCode only at the confirm step.
     */
    String oldCode = "", newCode = "";

    // titles
    TextView titleView, infoTopView, infoAboveView, infoBelowView;
    /**
     * Visible only in the SN and device key states, where a tap starts startQrScan; the other
     * state setters hide it.
     */
    Button qrScanButton;

    // digit buttons
    Button key0, key1, key2, key3, key4, key5, key6, key7, key8, key9;

    // dialogs
    AppDialog sensorIdDialog = null;
    AppDialog wrongCodeDialog = null;

    /**
     * Wrong app code entries since showAppCodeEnterState reset it; from the third one on, each
     * miss opens the reset-code dialog.
     */
    int failedAttempts = 0;
    /**
     * Time of the last wrong-code toast, so misses coming within 3000 ms of it do not show another
     * toast.
     */
    long lastErrorTime = 0;


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Runs the normal FrameLayout layout; the only addition is the debug log.
        super.onLayout(changed, l, t, r, b);
        Logger.logDebug(MainActivity.LOG_TAG, "Keyboard onLayout()" );
    }


    /**
     * Inflates the keyboard layout into this view and then sets up the state for the mode. Modes 3
     * and 2 fall through to hideKeyButtons, leaving only the decimal keys, delete and OK. Mode 4
     * and the pairing modes return early, so the hex keys and arrows stay visible. Mode 2 also
     * starts the biometric prompt when the setting and the device allow it.
     */
    public PinKeyboardView(Context context, ValetCallback listener, int mode)
    {
        super(context);

        Logger.logDebug(MainActivity.LOG_TAG, "Keyboard Keyboard()");

        this.context = context;
        this.listener = listener;
        // Published before the state setup, so other code can reach this view through the static
        // field while it is being built.
        instance = this;
        this.mode = mode;

        // inflate layout
        inflate(context, R.layout.keyboard, this);

        if( mode == 3 )
        {
            setStateAppCodeChange();
        }
        else if( mode == 2 )
        {
            showAppCodeEnterState();
            initBiometricPrompt();
        }
        else if( mode == 4 )
        {
            setStateDeviceKeyEnter();
            return;
        }
        else
        {
            setStateEnterSN();
            return;
        }

        // Must run after a state setter, because the key fields it hides are only filled by
        // bindKeyButtons inside that setter; if binding failed they are still null and the call is
        // caught inside hideKeyButtons.
        hideKeyButtons();
    }// CONSTRUCTOR()



    /**
     * Shows the view at alpha 0 and fades it to full opacity over 400 ms; the end listener only
     * logs the width.
     */
    void showAnimated()
    {
        setVisibility( VISIBLE );
        setAlpha(0.0f);

        animate()
                .setDuration( 400 )
                .alpha(1.0f)
                .setListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        super.onAnimationEnd(animation);
                        try
                        {
                            Logger.logDebug(MainActivity.LOG_TAG, "Keyboard showAnimated() onAnimationEnd getWidth:" + getWidth() );
                        }
                        catch( Exception e)
                        {
                            e.printStackTrace();
                        }

                    }// onAnimationEnd()

                });

    }// showAnimated()




    /**
     * Sets up app code entry: resets the failure count and slots, sets the title and prompt, hides
     * the QR button, binds slot views and keys, draws, and starts the blink timer through
     * resetInput.
     */
    void showAppCodeEnterState()
    {
        Logger.logInfo(MainActivity.LOG_TAG, "Keyboard setStateAppCodeEnter()" );

        try
        {
            failedAttempts = 0;
            clearDigits();

            titleView = findViewById(R.id.textView_enter_sn_or_password_title);
            infoTopView = findViewById(R.id.textView_enter_sn_or_password_info_top);
            infoAboveView = findViewById(R.id.textView_enter_sn_or_password_info_above_text_fields);
            infoBelowView = findViewById(R.id.textView_enter_sn_or_password_info_below_text_fields);
            qrScanButton = findViewById(R.id.button_btc_enter_sn_or_password_qrcode_scan);


            titleView.setText( R.string.STR_ENTER_CODE_TITLE_APP_SECURE );
            infoTopView.setText(R.string.STR_ENTER_APP_CODE );
            infoAboveView.setText( "" );
            infoBelowView.setText( "" );
            qrScanButton.setVisibility( GONE );


            // Views must be bound before refreshDigits, which writes to every digitViews entry; an
            // exception such as a missing view is caught below and leaves the state only partly
            // set up.
            bindTextFields();
            bindKeyButtons();
            refreshDigits();

            // Besides restarting the blink timer, resetInput empties the static centralSn and
            // centralMac.
            resetInput();
        }
        catch (Exception e)
        {
            e.printStackTrace();

            Logger.logDebug(MainActivity.LOG_TAG, "Keyboard setStateAppCodeEnter() Exception:" + e );
        }
    }// showAppCodeEnterState()



    /**
     * Sets up the app code change flow in the same layout, picking the first step from whether the
     * stored code is still the default.
     */
    void setStateAppCodeChange()
    {
        Logger.logInfo(MainActivity.LOG_TAG, "Keyboard initStateAppCodeChange()" );

        try
        {
            clearDigits();

            titleView = findViewById(R.id.textView_enter_sn_or_password_title);
            infoTopView = findViewById(R.id.textView_enter_sn_or_password_info_top);
            infoAboveView = findViewById(R.id.textView_enter_sn_or_password_info_above_text_fields);
            infoBelowView = findViewById(R.id.textView_enter_sn_or_password_info_below_text_fields);
            qrScanButton = findViewById(R.id.button_btc_enter_sn_or_password_qrcode_scan);

            infoAboveView.setText( "" );
            infoBelowView.setText( "" );
            qrScanButton.setVisibility( GONE );


            titleView.setText( R.string.STR_ENTER_CODE_TITLE_DEFINE_CODE );

            // With the default code still stored there is no old code to prove, so the flow starts
            // at the new-code step.
            if (isDefaultAppCode()) appCodeStep = codeStepNew;
            else appCodeStep = codeStepOld;

            // Replaces the prompt set above with the text for the chosen step.
            updateChangeTitle();


            bindTextFields();
            bindKeyButtons();
            refreshDigits();

            resetInput();
        }
        catch ( Exception e )
        {
            e.printStackTrace();

            Logger.logDebug(MainActivity.LOG_TAG, "Keyboard initStateAppCodeChange() Exception:" + e );
        }
    }// setStateAppCodeChange()




    /**
     * Sets up the first pairing step: serial number entry, with a visible QR button as an
     * alternative to typing.
     */
    void setStateEnterSN()
    {
        Logger.logInfo(MainActivity.LOG_TAG, "Keyboard setStateEnterSN()" );

        try
        {
            clearDigits();

            titleView = findViewById(R.id.textView_enter_sn_or_password_title);
            infoTopView = findViewById(R.id.textView_enter_sn_or_password_info_top);
            infoAboveView = findViewById(R.id.textView_enter_sn_or_password_info_above_text_fields);
            infoBelowView = findViewById(R.id.textView_enter_sn_or_password_info_below_text_fields);


            titleView.setText( R.string.STR_BLE_BUTTON_PAIR );
            infoTopView.setText( R.string.STR_BTC_MENU_MODULE_ADD_QRCODE_SCAN_INFO );
            infoAboveView.setText( R.string.STR_BTC_MENU_MODULE_ADD_QRCODE_ENTER_SN_INFO );
            infoBelowView.setText(R.string.STR_BTC_MENU_MODULE_ADD_SN_INFO );

            qrScanButton = findViewById(R.id.button_btc_enter_sn_or_password_qrcode_scan);
            qrScanButton.setVisibility( VISIBLE );
            // The scan starts BarcodeCaptureActivity with request code 12347 here, because this
            // state is used outside mode 4.
            qrScanButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    startQrScan();
                }
            });

            bindTextFields();
            bindKeyButtons();
            refreshDigits();


            // resetInput empties centralSn and centralMac here, so a MAC held from an earlier run
            // cannot prefill the next step unless centralMac is set again before it.
            resetInput();
        }
        catch ( Exception e )
        {
            e.printStackTrace();

            Logger.logDebug(MainActivity.LOG_TAG, "Keyboard setStateEnterSN Exception:" + e );
        }

    }// setStateEnterSN()


    /**
     * Second pairing step. It does not call resetInput, so the blink timer keeps running and the
     * centralSn just read by onClick_Keyboard_OK is kept.
     */
    void setStateEnterMAC()
    {
        Logger.logInfo(MainActivity.LOG_TAG, "Keyboard setStateEnterMAC()" );

        try
        {
            entryState = stateMac;

            titleView.setText( R.string.STR_BLE_BUTTON_PAIR );

            // A MAC of exactly 12 characters already held means the user is asked to verify it
            // rather than type it.
            if ( centralMac != null
                    && centralMac.length() == 12 )
            {
                infoTopView.setText( R.string.STR_BTC_MENU_MODULE_ADD_VERIFY_MAC_TITLE );
            }
            else
            {
                infoTopView.setText( R.string.STR_BTC_MENU_MODULE_ADD_ENTER_MAC_TITLE );
            }

            infoAboveView.setText( "" );
            infoBelowView.setText( "" );

            qrScanButton = findViewById(R.id.button_btc_enter_sn_or_password_qrcode_scan);
            qrScanButton.setVisibility( GONE );


            bindTextFields();
            bindKeyButtons();
            // Clearing after binding also puts the cursor back at slot 0, the end of the text.
            clearDigits();

            String strTmp = "";
            if( centralMac != null
                    && centralMac.length() == 12 )
            {
                String macChar = "";
                // Writes MAC character i to slot 11 - i, so slot 11 holds the first character and
                // slot 0 the last; reading slots 15 down to 0 then gives the MAC in order. For
                // 001122334455, slot 11 = 0 and slot 0 = 5.
                for (int i = 0; i < 12; ++i)
                {
                    // %c turns the single char into a one-character string, matching what the key
                    // handlers store.
                    macChar = String.format("%c", centralMac.charAt(i)  );
                    digits[12 - 1 - i ] = macChar;
                }

                strTmp = "";
                // Built in slot order, so the logged text is the MAC reversed.
                for ( int i = 0; i < digits.length; ++i)
                {
                    strTmp += digits[i];
                }// for


                Logger.logInfo( MainActivity.LOG_TAG, "Keyboard setStateEnterMAC() strTmp:" + strTmp );
            }
            else
            {
                Logger.logInfo( MainActivity.LOG_TAG, "Keyboard setStateEnterMAC() no strCentralMAC..." );
            }


            refreshDigits();
        }
        catch( Exception e )
        {
            e.printStackTrace();

            Logger.logInfo( MainActivity.LOG_TAG, "Keyboard setPairEnterPassword( Exception: " + e );
        }

    }// setStateEnterMAC()




    /**
     * Sets up 16-character device key entry with the QR button visible; in this mode startQrScan
     * uses request code 12348.
     */
    void setStateDeviceKeyEnter()
    {
        Logger.logInfo(MainActivity.LOG_TAG, "Keyboard initStateSensorKaipuleIDEnter()" );

        try
        {
            clearDigits();

            titleView = findViewById(R.id.textView_enter_sn_or_password_title);
            infoTopView = findViewById(R.id.textView_enter_sn_or_password_info_top);
            infoAboveView = findViewById(R.id.textView_enter_sn_or_password_info_above_text_fields);
            infoBelowView = findViewById(R.id.textView_enter_sn_or_password_info_below_text_fields);
            qrScanButton = findViewById(R.id.button_btc_enter_sn_or_password_qrcode_scan);


            titleView.setText(R.string.STR_BLE_ADD_SENSOR_KAIPULE_KEYBOARD_TITLE );
            infoTopView.setText(R.string.STR_BTC_MENU_MODULE_ADD_QRCODE_SCAN_INFO );
            infoAboveView.setText(R.string.STR_BLE_ADD_SENSOR_KAIPULE_KEYBOARD_TITLE_ABOVE_EDIT );
            infoBelowView.setText(R.string.STR_BLE_ADD_SENSOR_KAIPULE_KEYBOARD_TITLE_BELOW_EDIT );
            qrScanButton.setVisibility( VISIBLE );
            qrScanButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    startQrScan();
                }
            });

            bindTextFields();
            bindKeyButtons();
            refreshDigits();

            resetInput();
        }
        catch (Exception e)
        {
            e.printStackTrace();

            Logger.logInfo(MainActivity.LOG_TAG, "Keyboard initStateSensorKaipuleIDEnter() Exception: " + e );
        }

    }// setStateDeviceKeyEnter()



    /**
     * Moves the cursor to a tapped slot only if that slot is filled or the slot just below it is,
     * that is, onto a character or onto the first empty slot after them. With slots 0 and 1
     * filled, taps on 0, 1 or 2 move it, and a tap on 3 is ignored. The position > 0 test keeps
     * slot 0 from reading index -1.
     */
    void selectDigit( int position )
    {
        if (digits[position].length() > 0 ||
                (position > 0 && digits[position - 1].length() > 0 ))
        {
            cursor = position;
            resetCursorBlink();
            refreshCursorHighlight();
        }

    }// selectDigit()



    /**
     * Redraws every slot: modes 2 and 3 show an asterisk for each filled slot, other modes show
     * the character. Afterwards the cursor is made visible again, so it does not blink off right
     * after a change.
     */
    void refreshDigits()
    {
        for (int i = 0; i < passwordLength * 2 + 4; i ++)
        {
            // codes are masked in app code entry and app code change modes
            if (digits[i].length() > 0 && (mode == 2 || mode == 3))
                digitViews[i].setText("*");
            else
                digitViews[i].setText(digits[i]);
        }// for

        resetCursorBlink();
        refreshCursorHighlight();
    }


    /**
     * Restarts the blink cycle from now with the highlight shown.
     */
    void resetCursorBlink()
    {
        lastBlinkTime = System.currentTimeMillis();
        cursorVisible = true;
    }


    /**
     * Gives the highlight drawable to the cursor slot while cursorVisible is true and the plain
     * background to all the others.
     */
    void refreshCursorHighlight()
    {
        for (int i = 0; i < passwordLength * 2 + 4; i ++)
        {
            digitViews[i].setBackgroundResource((i == cursor && cursorVisible) ?
                    R.drawable.edit_text_highlight:
                    R.drawable.edit_text_background);
        }

    }



    /**
     * Timer task for the cursor blink. The Timer thread only posts work; the fields and views are
     * touched inside runOnUiThread.
     */
    class CursorBlinkTask extends TimerTask
    {
        @Override
        public void run()
        {
            try
            {
                // No activity means no UI thread to post to, so the tick is skipped.
                if ( MainActivity.instance != null )
                {
                    MainActivity.instance.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                long timeNow = System.currentTimeMillis();
                                // With ticks 200 ms apart, two ticks (400 ms) are not enough and
                                // the third (600 ms) is, so the highlight flips about every 600
                                // ms.
                                if (timeNow - lastBlinkTime > 500)
                                {
                                    lastBlinkTime = timeNow;
                                    cursorVisible = !cursorVisible;
                                    refreshCursorHighlight();
                                }// if
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                        }
                    });// runOnUiThread()

                }// if

            }
            catch (Exception e)
            {
                e.printStackTrace();
                Logger.logDebug(MainActivity.LOG_TAG, "Keyboard refreshTask Exception: " + e  );

            }

        }// run()

    }// class



    /**
     * Bound to the right arrow key: steps the cursor one slot toward slot 0, the end of the text,
     * and does nothing at slot 0.
     */
    void moveLeft()
    {
        if (cursor < passwordLength * 2 + 4 && cursor > 0)
        {
            -- cursor;
            refreshDigits();
        }
    }

    /**
     * Bound to the left arrow key: steps the cursor toward higher slots only while that keeps it
     * on characters or reaches the first empty slot after them. With slots 0 to 2 filled, the
     * cursor goes from 2 to 3 but stays at 3, and it never passes slot 15.
     */
    void moveRight()
    {
        boolean endOfDigits = true;
        for (int i = cursor + 1; i <= passwordLength * 2 + 4 -1; i ++)
            if (digits[i].length() > 0)
            {
                endOfDigits = false;
                break;
            }

        if (cursor < passwordLength * 2 + 4 - 1)
            if (! endOfDigits)
                ++ cursor;
            else if (digits[cursor].length() > 0)
                ++ cursor;

        refreshDigits();
    }

    /**
     * Each key helper hands a one-character string to enterDigit; the hex letters are always upper
     * case.
     */
    void pressKey1()
    {
        enterDigit("1");
    }

    void pressKey2()
    {
        enterDigit("2");
    }

    void pressKey3()
    {
        enterDigit("3");
    }

    void pressKey4()
    {
        enterDigit("4");
    }

    void pressKey5()
    {
        enterDigit("5");
    }

    void pressKey6()
    {
        enterDigit("6");
    }

    void pressKey7()
    {
        enterDigit("7");
    }

    void pressKey8()
    {
        enterDigit("8");
    }

    void pressKey9()
    {
        enterDigit("9");
    }

    void pressKey0()
    {
        enterDigit("0");
    }

    void pressKeyA()
    {
        enterDigit("A");
    }

    void pressKeyB()
    {
        enterDigit("B");
    }

    void pressKeyC()
    {
        enterDigit("C");
    }

    void pressKeyD()
    {
        enterDigit("D");
    }

    void pressKeyE()
    {
        enterDigit("E");
    }

    void pressKeyF()
    {
        enterDigit("F");
    }

    /**
     * Works like backspace at the cursor. When slots above the cursor hold characters, it removes
     * the cursor's character by shifting them down one: slot 0 = 2, slot 1 = 1 with the cursor at
     * 0 becomes slot 0 = 1, text 1. With nothing above, it empties the cursor slot, and if that
     * slot was already empty the cursor just moves down one, so from the first empty slot a second
     * press is needed to delete.
     */
    void deleteDigit()
    {
        if (cursor < passwordLength * 2 + 4)
        {
            boolean endOfDigits = true;

            if (cursor < passwordLength * 2 + 4 - 1)
                for (int i = cursor + 1; i <= passwordLength * 2 + 4 -1; i ++)
                    if (digits[i].length() > 0)
                    {
                        endOfDigits = false;
                        break;
                    }

            if(!endOfDigits)
            {
                for( int i = cursor; i < passwordLength * 2 + 4 - 1; ++i)
                    digits[i] = digits[i + 1];
            }// if

            // After a shift slot 15 still holds its old value, which has also moved into slot 14,
            // so it is emptied whenever the cursor is below it.
            if (cursor < passwordLength * 2 + 4 - 1)
            {
                digits[passwordLength * 2 + 4 - 1] = "";
            }// if

            if (endOfDigits)
            {
                boolean cursorAtEnd = digits[cursor].length() == 0;

                digits[cursor] = "";
                if (cursorAtEnd && cursor > 0)
                    -- cursor;
            }

            refreshDigits();
        }// if

    }// deleteDigit()



    /**
     * Makes the background transparent, empties centralSn and centralMac, and (re)starts the blink
     * timer. The state setters call it except the MAC and password steps, which keep the values
     * gathered so far.
     */
    public void resetInput()
    {
        Logger.logDebug(MainActivity.LOG_TAG, "Keyboard init()");

        try
        {
            setBackgroundColor(Color.TRANSPARENT);
            centralSn = "";
            centralMac = "";

            restartBlinkTimer();
        }
        catch( Exception e )
        {
            e.printStackTrace();

            Logger.logDebug(MainActivity.LOG_TAG, "Keyboard init() Exception:" + e.toString() );
        }

    }// resetInput()



    /**
     * Cancels any running timer first, so one view has only one blink timer ticking.
     */
    void restartBlinkTimer()
    {
        Logger.logDebug(MainActivity.LOG_TAG, "Keyboard restartTimer()");

        try
        {
            // stop timer
            if (blinkTimer != null)
            {
                blinkTimer.cancel();
                blinkTimer = null;
            }// if

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        blinkTimer = new Timer();
        // The first tick comes after 100 ms (half the period), then one every 200 ms.
        blinkTimer.schedule(new CursorBlinkTask(), refreshPeriod / 2, refreshPeriod);
    }// restartBlinkTimer()


    /**
     * Only empties the slots and puts the cursor at slot 0; callers redraw with refreshDigits.
     */
    void clearDigits()
    {
        for (int i = 0; i < passwordLength * 2 + 4; i ++)
            digits[i] = "";

        cursor = 0;
    }


    /**
     * Sets the title and prompt for the current change step; any other step value leaves the texts
     * unchanged.
     */
    void updateChangeTitle()
    {
        switch( appCodeStep)
        {
            case codeStepOld:
            {
                titleView.setText( R.string.STR_ENTER_CODE_TITLE_DEFINE_CODE );
                infoTopView.setText( R.string.STR_ENTER_CODE_TITLE_DEFINE_CODE_OLD_CODE );

                break;
            }// step1

            case codeStepNew:
            {
                titleView.setText( R.string.STR_ENTER_CODE_TITLE_DEFINE_CODE );
                infoTopView.setText( R.string.STR_ENTER_CODE_TITLE_DEFINE_CODE_FIRST_CODE );

                break;
            }// step2

            case codeStepConfirm:
            {
                titleView.setText( R.string.STR_ENTER_CODE_TITLE_DEFINE_CODE );
                infoTopView.setText( R.string.STR_ENTER_CODE_TITLE_DEFINE_CODE_SECOND_CODE );

                break;
            }// step3

            default:
                // nothing
                break;

        }// switch()

    }// updateChangeTitle()



    /**
     * Handles OK in app code change mode. Steps 1 and 2 store the entry after a 4 to 6 length
     * check and advance; step 3 checks the old code and the repeat, then saves. A failed length
     * check leaves the entry in place and stays on the step.
     */
    void onClickNext_AppCodeChange()
    {
        Logger.logInfo(MainActivity.LOG_TAG, "Keyboard onClickNext_AppCodeChange()" );

        switch( appCodeStep)
        {
            case codeStepOld:
            {
                // Only the length is checked here; whether the old code is right is decided at the
                // confirm step.
                oldCode = getEnteredString();
                if (oldCode.length() < minCodeLength || oldCode.length() > maxCodeLength)
                {
                    String strWrongLength = getResources().getString( R.string.STR_INCORRECT_CODE_LENGHT );
                    Toast.makeText( MainActivity.instance, strWrongLength, Toast.LENGTH_LONG).show();

                    return;
                }// if

                clearDigits();
                refreshDigits();

                appCodeStep = codeStepNew;

                break;
            }// step1

            case codeStepNew:
            {
                newCode = getEnteredString();
                if (newCode.length() < minCodeLength || newCode.length() > maxCodeLength)
                {
                    String strWrongLength = getResources().getString( R.string.STR_INCORRECT_CODE_LENGHT );
                    Toast.makeText( MainActivity.instance, strWrongLength, Toast.LENGTH_LONG).show();

                    return;
                }// if

                clearDigits();
                refreshDigits();

                appCodeStep = codeStepConfirm;

                break;
            }// step2

            case codeStepConfirm:
            {
                // The confirmation is not length-checked itself; it must equal newCode, which was.
                String strEnteredCode = getEnteredString();

                // Skipped when the stored code is the default, because no old-code step ran then.
                // A wrong old code sends the user back to step 1, so both new entries have to be
                // typed again.
                if( !isDefaultAppCode() && !( oldCode.equalsIgnoreCase( AppSettings.appCode ) ) )
                {
                    String strMessage = getResources().getString( R.string.STR_ENTER_CODE_ERROR_OLD_CODE_INCORRECT );
                    Toast.makeText( MainActivity.instance, strMessage, Toast.LENGTH_LONG).show();

                    clearDigits();
                    refreshDigits();
                    appCodeStep = codeStepOld;
                    updateChangeTitle();

                    return;
                }// if

                if( !newCode.equalsIgnoreCase( strEnteredCode ) )
                {
                    String strMessage = getResources().getString( R.string.STR_ENTER_CODE_ERROR_INFO_DIFFERENT_CODES );
                    Toast.makeText( MainActivity.instance, strMessage, Toast.LENGTH_LONG).show();

                    clearDigits();
                    refreshDigits();

                    // After a mismatch the flow restarts from its first step: step 1 for a custom
                    // stored code, step 2 when the stored code is the default.
                    if( !isDefaultAppCode() )
                    {
                        appCodeStep = codeStepOld;
                    }
                    else
                    {
                        appCodeStep = codeStepNew;
                    }

                    updateChangeTitle();

                    return;
                }// if

                // The stored code comes from the confirmation entry, which equals newCode ignoring
                // case.
                AppSettings.appCode = strEnteredCode;

                String str = getResources().getString( R.string.STR_SETTINGS_DEFINE_APP_CODE_SUCCESS ) + " " + AppSettings.appCode;
                AppDialog dlg = new AppDialog( MainActivity.instance, true );
                dlg.setMessage( str );
                dlg.setPositiveButton( R.string.STR_OK, null );
                // The success dialog has a 7000 ms progress timeout and cannot be dismissed by
                // touching outside it.
                dlg.setProgressbarTimeout(7000);
                dlg.setCanceledOnTouchOutside( false );
                dlg.showOverlay();

                // Choosing the default code again turns app code protection off.
                if( isDefaultAppCode() )
                {
                    AppSettings.isAppCodeProtected = false;
                }// if

                // Settings are saved before the listener is told and before the view starts to
                // fade.
                AppSettings.saveSettings( MainActivity.instance );
                if( listener != null )
                {
                    listener.onDisconnected();
                }// if

                // onBackClicked calls listener.onDisconnected once more and fades the view out.
                onBackClicked();

                return;
            }// step3

            default:
                // nothing...
                return;
        }

        // Reached only after steps 1 and 2 advance, to show the prompt for the next step.
        updateChangeTitle();
    }// onClickNext_AppCodeChange()



    /**
     * Handles OK in app code entry mode by comparing the entry with the stored code, ignoring
     * case.
     */
    void onClickNext_AppCodeEnter()
    {
        Logger.logInfo(MainActivity.LOG_TAG, "Keyboard onClickNext_AppCodeEnter()" );

        Logger.logInfo(MainActivity.LOG_TAG, "Keyboard onClickNext_AppCodeEnter() strAppCode: ***" );
        String code = getEnteredString();

        if (code.equalsIgnoreCase( AppSettings.appCode ))
        {
            // A match fades the view out; submitOnHide stays false in this mode, so the listener
            // gets no onResult.
            hideAnimated();
        }// if
        else
        {
            long nowMillis = System.currentTimeMillis();

            // Limits the wrong-code toast to one per 3000 ms; the failure below is still counted
            // on every miss.
            if (nowMillis - lastErrorTime > 3000)
            {
                String strMessage = getResources().getString( R.string.STR_INCORRECT_CODE );
                Toast.makeText( MainActivity.instance, strMessage, Toast.LENGTH_LONG).show();
                lastErrorTime = nowMillis;
            }// if

            // The entry stays in the slots after a miss. From the third miss on, every further
            // miss opens a new wrong-code dialog.
            failedAttempts += 1;
            if (failedAttempts >= 3)
            {
                showDialogWrongCode();
            }// if

        }// else

    }// onClickNext_AppCodeEnter()




    /**
     * Central OK handler. Modes 2, 3 and 4 go to their own handlers; every other mode runs the
     * pairing steps chosen by entryState.
     */
    void onClick_Keyboard_OK()
    {
        Logger.logInfo(MainActivity.LOG_TAG, "Keyboard onClick_Keyboard_OK()" );

        long nowMillis = System.currentTimeMillis();
        // Presses less than 1000 ms after the last accepted one are dropped, so a double tap
        // cannot run a step twice or skip the next one.
        if (nowMillis - lastKeyTime < 1000)
            return;
        lastKeyTime = nowMillis;


        if( mode == 2 )
        {
            onClickNext_AppCodeEnter();
            return;
        }
        else if( mode == 3 )
        {
            onClickNext_AppCodeChange();
            return;
        }
        else if( mode == 4 )
        {
            onClickNext_DeviceKeyEnter();
            return;
        }


        try
        {
            switch (entryState)
            {
                case stateSn:
                {
                    // Reads the slots from 15 down to 0, the same order as getEnteredString, so
                    // the SN comes out in typed order.
                    centralSn = "";
                    for( int i = 0; i < passwordLength * 2 + 4; ++i)
                    {
                        centralSn += digits[passwordLength * 2 + 4 -1 - i];
                    }// for
                    centralSn = centralSn.trim();

                    Logger.logInfo(MainActivity.LOG_TAG, "Keyboard onClick_Keyboard_OK() strCentralSN.length(): " + centralSn.length() );


                    // Two characters is the minimum; the 16 slots cap the length at 16.
                    if( centralSn.length() < 2 )
                    {
                        showSnTooShortAlert();

                        return;
                    }// if

                    setStateEnterMAC();

                    break;
                }// stateSn

                case stateMac:
                {
                    centralMac = "";
                    for( int i = 0; i < passwordLength * 2 + 4; ++i)
                    {
                        centralMac += digits[passwordLength * 2 + 4 -1 - i];
                    }// for
                    centralMac = centralMac.trim();


                    Logger.logInfo(MainActivity.LOG_TAG, "Keyboard onClick_Keyboard_OK() STATE_ENTER_MODULE_MAC strCentralMAC:" + centralMac );

                    // Only a lower bound is applied, so any 12 to 16 characters pass as the MAC.
                    if( centralMac.length() < 12 )
                    {
                        showMacTooShortAlert();

                        return;
                    }// if


                    setStateEnterPassword();

                    break;
                }// stateMac

                case statePassword:
                {
                    centralPassword = "";
                    for( int i = 0; i < passwordLength * 2 + 4; ++i)
                    {
                        centralPassword += digits[passwordLength * 2 + 4 -1 - i];
                    }// for

                    centralPassword = centralPassword.trim();

                    Logger.logDebug(MainActivity.LOG_TAG, "Keyboard onClick_Keyboard_OK() strCentralSN: " + centralSn +
                            "  strCentralPassword length: " + centralPassword.length() );


                    // The module password must be exactly 6 characters; the toast text gets 6 put
                    // in for its #passwordLength# marker.
                    if( centralPassword.length() != 6 )
                    {
                        String strMessage = getResources().getString(
                                R.string.STR_BTC_MODULE_PASSWORD_LENGTH_INFO ).replaceAll(
                                "#passwordLength#", "6");

                        Toast.makeText( MainActivity.instance, strMessage, Toast.LENGTH_LONG).show();

                        return;
                    }// if


                    // Without the required BLE permissions the flow stops here, leaving the
                    // password in the slots and submitOnHide unset.
                    if (! MainActivity.checkBleRequiredPermissions())
                    {
                        return;
                    }// if


                    // This must be set before hideAnimated(): the listener gets onResult only when this
                    // flag is true at the end of the fade.
                    submitOnHide = true;

                    hideAnimated();

                    break;
                }// statePassword

                default:
                    // nothing...
                    break;

            }// switch()

        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "MainActivity onClick_Keyboard_OK() Exception: " + e  );
        }

    }// onClick_Keyboard_OK()



    /**
     * Tells the listener it was disconnected; in mode 4 it is also told the entry was cancelled.
     * Then the view fades out without onResult unless submitOnHide was already set.
     */
    void onBackClicked()
    {
        Logger.logDebug(MainActivity.LOG_TAG, "Keyboard onClick_back()" );

        if( listener != null )
        {
            listener.onDisconnected();
        }// if

        if( mode == 4 )
        {
            listener.onCancelled();
        }// if

        hideAnimated();
    }// onBackClicked()



    /**
     * Parses a pairing QR code of the form SN;MAC after removing spaces. A valid 16-character hex
     * SN is written into the slots and stored with the MAC, and the flow jumps to the password
     * step. Anything else gives a fail toast and beep.
     */
    void parseSNandMACFromQRScan(String strScanIn)
    {
        Logger.logDebug(MainActivity.LOG_TAG, "Keyboard parseSNandMACFromQRScan() strScanIn:" + strScanIn );

        try
        {
            centralMac = "";

            String strMac = "";


            String strScan = strScanIn;
            String strSN = "";
            strScan = strScan.trim();
            strScan = strScan.replaceAll( " ", "" );
            // At least two parts are needed; parts after the second are ignored.
            String strScanSplitted[] = strScan.split( ";" );


            boolean bQrCodeParseSuccess = false;
            if (strScanSplitted.length > 1)
            {
                bQrCodeParseSuccess = true;
                Logger.logDebug(MainActivity.LOG_TAG, "Keyboard parseSNandMACFromQRScan() strScanSplitted.length:" + strScanSplitted.length );
            }// if
            else
            {
                Logger.logDebug(MainActivity.LOG_TAG, "Keyboard parseSNandMACFromQRScan() incorrect QR code ..." );
            }// else



            if( bQrCodeParseSuccess )
            {
                bQrCodeParseSuccess = false;

                strSN = strScanSplitted[0];
                strMac = strScanSplitted[1];

                Logger.logDebug(MainActivity.LOG_TAG, "Keyboard parseSNandMACFromQRScan() SN:" + strSN + "  strMAC:" + strMac );

                // The SN must be exactly 16 characters, which fills all 16 slots.
                if( strSN != null
                        && strSN.trim().length() == 16 )
                {
                    bQrCodeParseSuccess = true;

                    centralMac = "";

                    // Each SN character is upper-cased, must be one hex digit, and goes to slot 15
                    // - i, so reading slots 15 down to 0 gives the SN back in order.
                    for( int i = 0; i < 16; ++i)
                    {
                        String strChar = "";
                        // For the last index, substring(i) takes the rest of the string, which is
                        // the one remaining character.
                        if( i < 16 - 1 )
                            strChar = strSN.substring( i, i + 1 );
                        else
                            strChar = strSN.substring( i );

                        strChar = strChar.toUpperCase();

                        if( strChar.matches("[0-9a-fA-F]") )
                        {
                            digits[ passwordLength * 2 + 4 -1 - i ] = strChar;
                        }
                        else
                        {
                            // A non-hex character stops the loop; characters already checked stay
                            // in the top slots, and centralMac stays empty.
                            bQrCodeParseSuccess = false;

                            Logger.logDebug(MainActivity.LOG_TAG, "Keyboard parseSNandMACFromQRScan() strChar.matches FALSE");

                            break;
                        }// else
                    }// for

                }// if

                if( bQrCodeParseSuccess)
                {
                    // centralSn keeps the case as scanned, while the slots hold the upper-cased
                    // form; the MAC part is stored as is, without a length or hex check.
                    centralSn = strSN;
                    centralMac = strMac;

                    Logger.logDebug(MainActivity.LOG_TAG, "Keyboard parseSNandMACFromQRScan() strCentralMAC: " + centralMac );
                }// if

            }// if




            if ( bQrCodeParseSuccess )
            {
                Toast.makeText( MainActivity.instance, R.string.STR_BTC_SN_QRSCAN_SUCCESS_INFO, Toast.LENGTH_LONG).show();
                refreshDigits();
                AppSettings.playQrOkBeep( MainActivity.instance );

                // Skips the MAC step. setStateEnterPassword empties the slots again, so the SN
                // drawn just before is replaced at once by the empty password fields.
                setStateEnterPassword();
            }// if
            else
            {
                Toast.makeText( MainActivity.instance, R.string.STR_BTC_SN_QRSCAN_FAIL_INFO, Toast.LENGTH_LONG).show();
                AppSettings.playCommandFailBeep( MainActivity.instance );
            }// else

        }
        catch( Resources.NotFoundException e)
        {
            e.printStackTrace();

            Logger.logDebug(MainActivity.LOG_TAG, "Keyboard parseSNandMACFromQRScan() Exception: " + e);
        }
    }// parseSNandMACFromQRScan




    /**
     * Accepts any scanned text of exactly 16 characters, without trimming or a hex check, passes
     * it to listener.onError, confirms with a short toast and beep, and fades the view out. It
     * does not set deviceKey.
     */
    void parseSNFromQRScan(String strScanIn)
    {
        Logger.logDebug(MainActivity.LOG_TAG, "Keyboard parseSNandMACFromQRScan() strScanIn:" + strScanIn );

        try
        {
            boolean bQrCodeParseSuccess = false;
            String strSN = strScanIn;

            if( strSN != null
                    && strSN.length() == 16 )
            {
                if ( listener != null )
                    listener.onError( strSN );

                bQrCodeParseSuccess = true;

                Toast.makeText( MainActivity.instance, R.string.STR_BTC_SN_QRSCAN_SUCCESS_INFO, Toast.LENGTH_SHORT).show();
                AppSettings.playQrOkBeep( MainActivity.instance );

                hideAnimated();
            }// if


            if ( !bQrCodeParseSuccess )
            {

                Toast.makeText( MainActivity.instance, R.string.STR_BTC_SN_QRSCAN_FAIL_INFO, Toast.LENGTH_LONG).show();
                AppSettings.playCommandFailBeep( MainActivity.instance );
            }// if

        }
        catch( Exception e)
        {
            e.printStackTrace();

            Logger.logDebug(MainActivity.LOG_TAG, "Keyboard parseSNandMACFromQRScan() Exception:" + e );
        }
    }// parseSNFromQRScan



    /**
     * Puts a character at the cursor. The cursor does not move, so characters typed at slot 0 push
     * earlier ones to higher slots and text grows at its start side of storage and reads in typed
     * order.
     */
    void enterDigit(String input)
    {
        try
        {
            if( mode == 2
                    || mode == 3 )
            {
                vibrate();
            }
            if (cursor < passwordLength * 2 + 4)
            {
                // While slot 15 is free, the character is inserted by shifting the cursor slot and
                // all above it up one: slot 0 = 2, slot 1 = 1 plus typing 3 gives slots 0 = 3, 1 =
                // 2, 2 = 1, text 123. Once all 16 slots are full, typing overwrites the cursor
                // slot instead.
                if (digits[passwordLength * 2 + 4 -1].length() == 0) {
                    for (int i = passwordLength * 2 + 4 -1; i >= cursor + 1; -- i)
                        digits[i] = digits[i - 1];

                    digits[cursor] = input;

                } else digits[cursor] = input;

                refreshDigits();
            }


        }
        catch (Exception e)
        {
            Logger.logDebug(MainActivity.LOG_TAG, "MainActivity pressKeyboard() Exception:" + e  );
            e.printStackTrace();
        }

    }// enterDigit()


    /**
     * Short vibration pattern, skipped when the ringer is silent.
     */
    public static void vibrate() {
        try
        {
            // Static, so it reaches system services through MainActivity.instance rather than this
            // view; any exception, such as a missing activity, is caught below.
            AudioManager audioManager =
                    (AudioManager) MainActivity.instance.getSystemService(Context.AUDIO_SERVICE);

            // Only silent mode suppresses the feedback; normal and vibrate ringer modes both
            // vibrate.
            boolean vibrateDevice = audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT;

            if (vibrateDevice) {
                Vibrator v = (Vibrator) MainActivity.instance.getSystemService(Context.VIBRATOR_SERVICE);

                if (v != null) {
                    // Stops any vibration still running so rapid key presses do not stack
                    // patterns.
                    v.cancel();
                }

                // wait 10 ms, vibrate 30 ms, pause 100 ms
                long[] pattern = {10, 30, 100};

                // -1: no repeat
                v.vibrate(pattern, -1);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }// vibrate()



    /**
     * Concatenates slots 15 down to 0, where empty slots add nothing, then trims. With slot 1 = 1
     * and slot 0 = 2 the result is 12; with all slots empty it is an empty string.
     */
    String getEnteredString()
    {
        String strRet = "";
        for (int i = 0; i < passwordLength * 2 + 4; i ++)
            strRet += digits[passwordLength * 2 + 4 -1 - i];

        strRet = strRet.trim();

        return(strRet);
    }// getEnteredString()



    /**
     * Third pairing step. It skips resetInput, so centralSn and centralMac from the earlier steps
     * or the QR scan survive until onResult, and the blink timer keeps running.
     */
    void setStateEnterPassword()
    {
        Logger.logInfo(MainActivity.LOG_TAG, "Keyboard setPairEnterPassword()" );

        try
        {
            entryState = statePassword;

            clearDigits();

            titleView.setText( R.string.STR_BLE_BUTTON_PAIR );
            infoTopView.setText( R.string.STR_BTC_MENU_MODULE_ADD_ENTER_PASSWORD_TITLE );
            infoAboveView.setText( R.string.STR_BTC_MENU_MODULE_ADD_ENTER_PASSWORD_INFO );
            infoBelowView.setText(R.string.STR_BTC_MENU_MODULE_ADD_ENTER_PASSWORD_DEFAULT_PASSWORD_INFO );

            qrScanButton = findViewById(R.id.button_btc_enter_sn_or_password_qrcode_scan);
            qrScanButton.setVisibility( GONE );


            bindTextFields();
            bindKeyButtons();

            refreshDigits();
        }
        catch( Exception e )
        {
            e.printStackTrace();
            Logger.logInfo( MainActivity.LOG_TAG, "Keyboard setPairEnterPassword( Exception: " + e );
        }

    }// setStateEnterPassword()




    /**
     * Shown after the third and every later wrong app code. The OK handler does nothing of its
     * own, and touching outside does not close the dialog.
     */
    void showDialogWrongCode()
    {
        Logger.logInfo( MainActivity.LOG_TAG, "Keyboard showDialogWrongCode()" );

        try
        {
            wrongCodeDialog = new AppDialog(MainActivity.instance, true);

            String strMessage = getResources().getString( R.string.STR_ENTER_CODE_ERROR_INFO_RESET_CODE );

            wrongCodeDialog.setMessage(strMessage);
            wrongCodeDialog.setPositiveButton(android.R.string.ok, new OnClickListener() {
                @Override
                public void onClick(View v) {

                }// onClick()
            });

            wrongCodeDialog.setCanceledOnTouchOutside(false);
            wrongCodeDialog.showOverlay();
        }
        catch( Exception e )
        {
            e.printStackTrace();
            Logger.logInfo( MainActivity.LOG_TAG, "Keyboard showAlert_BTC_SNTooShort() Exception: " + e );
        }

    }// showDialogWrongCode()



    /**
     * Shown when the device key entry is not exactly 16 characters; touching outside does not
     * close it.
     */
    void showWrongSensorIdDialog()
    {
        Logger.logInfo( MainActivity.LOG_TAG, "Keyboard showDialogWrongSensorKaipuleID()" );

        try
        {
            sensorIdDialog = new AppDialog(MainActivity.instance, true);

            String strMessage = getResources().getString( R.string.STR_BLE_ADD_SENSOR_KAIPULE_KEYBOARD_WRONG_ID_LENGTH );

            sensorIdDialog.setMessage(strMessage);

            sensorIdDialog.setPositiveButton(android.R.string.ok, new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {

                }// onClick()


            });

            sensorIdDialog.setCanceledOnTouchOutside(false);
            sensorIdDialog.showOverlay();
        }
        catch( Exception e )
        {
            e.printStackTrace();
            Logger.logInfo( MainActivity.LOG_TAG, "Keyboard showDialogWrongSensorKaipuleID() Exception: " + e );
        }

    }



    /**
     * Shown when the SN has fewer than 2 characters; touching outside closes it.
     */
    void showSnTooShortAlert()
    {
        Logger.logInfo( MainActivity.LOG_TAG, "Keyboard showAlert_SNTooShort()" );

        try
        {
            AppDialog appDlg = new AppDialog( MainActivity.instance, true );

            String strMessage = getResources().getString( R.string.STR_BTC_MENU_MODULE_ADD_SN_ERROR );

            appDlg.setMessage( strMessage );

            appDlg.setPositiveButton( android.R.string.yes, new OnClickListener() {
                @Override
                public void onClick(View v) {

                }// onClick()
            } );

            appDlg.setCanceledOnTouchOutside( true );
            appDlg.showOverlay();
        }
        catch( Exception e )
        {
            e.printStackTrace();
            Logger.logInfo( MainActivity.LOG_TAG, "Keyboard showAlert_BTC_SNTooShort() Exception: " + e );
        }

    }// showSnTooShortAlert()



    /**
     * Shown when the MAC has fewer than 12 characters; touching outside closes it.
     */
    void showMacTooShortAlert()
    {
        Logger.logInfo( MainActivity.LOG_TAG, "Keyboard showAlert_MACTooShort()" );

        try
        {
            AppDialog appDlg = new AppDialog( MainActivity.instance, true );

            String strMessage = getResources().getString(
                    R.string.STR_BTC_MENU_MODULE_ADD_MAC_ERROR );

            appDlg.setMessage( strMessage );

            appDlg.setPositiveButton( android.R.string.yes, new OnClickListener() {
                @Override
                public void onClick(View v) {

                }// onClick()
            } );

            appDlg.setCanceledOnTouchOutside( true );
            appDlg.showOverlay();
        }
        catch( Exception e )
        {
            e.printStackTrace();
            Logger.logInfo( MainActivity.LOG_TAG, "Keyboard showAlert_BTC_SNTooShort() Exception: " + e );
        }

    }// showMacTooShortAlert()




    /**
     * Fades the view out over 400 ms and does the cleanup only when the fade ends, so the listener
     * sees onResult after the view is off screen.
     */
    void hideAnimated()
    {
        Logger.logDebug(MainActivity.LOG_TAG, "Keyboard hide()" );

        try
        {
            // Starts from full opacity so the fade always runs its whole length.
            setAlpha( 1.0f );

            // fade out, then remove the view from its parent
            animate()
                    .setDuration( 400 )
                    .alpha(0.0f)
                    .setListener(new AnimatorListenerAdapter()
                    {
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            super.onAnimationEnd(animation);
                            // Removal from the parent comes first; if the view has no parent the
                            // cast call throws, and stopping the timer, onResult and clearing
                            // instance are all skipped for this run.
                            try
                            {
                                ((ViewGroup)getParent()).removeView(PinKeyboardView.this);
                                if (blinkTimer != null) blinkTimer.cancel();
                                blinkTimer = null;

                                // Only the pairing password step sets submitOnHide, so code entry,
                                // code change, device key and back presses end without onResult.
                                if( submitOnHide && listener != null )
                                {
                                    listener.onResult(centralSn, centralPassword, centralMac);
                                }// if

                                // Cleared last, after removal and the result callback.
                                instance = null;

                                Logger.logDebug(MainActivity.LOG_TAG, "Keyboard hide() onAnimationEnd" );
                            }
                            catch( Exception e)
                            {
                                e.printStackTrace();

                                Logger.logDebug(MainActivity.LOG_TAG, "Keyboard hide() onAnimationEnd() Exception: " + e );
                            }

                        }// onAnimationEnd()
                    });

        }
        catch( Exception e )
        {
            e.printStackTrace();

            Logger.logDebug(MainActivity.LOG_TAG, "Keyboard hide() EXCEPTION:" + e.toString() );
        }

    }// hideAnimated()





    /**
     * True when the stored app code equals the default, ignoring case.
     */
    boolean isDefaultAppCode()
    {
        boolean bRet = false;

        try
        {
            if( AppSettings.appCode.equalsIgnoreCase(AppSettings.defaultAppCode) )
            {
                bRet = true;
            }// if

        }
        catch( Exception e )
        {
            e.printStackTrace();
            // If the comparison throws, for example when AppSettings.appCode is null, the code is
            // treated as default, which lets the change flow skip the old-code step.
            bRet = true;

            Logger.logInfo( MainActivity.LOG_TAG, "Keyboard isAppCodeDefault() Exception: " + e );
        }

        return(bRet);
    }// isDefaultAppCode()




    /**
     * Binds the 16 slot views, tags each with its index and makes a tap call selectDigit with that
     * index.
     */
    void bindTextFields()
    {
        try
        {
            digitViews[ 0 ] = findViewById(R.id.textView_btc_enter_sn_or_password_0);
            digitViews[ 1 ] = findViewById(R.id.textView_btc_enter_sn_or_password_1);
            digitViews[ 2 ] = findViewById(R.id.textView_btc_enter_sn_or_password_2);
            digitViews[ 3 ] = findViewById(R.id.textView_btc_enter_sn_or_password_3);
            digitViews[ 4 ] = findViewById(R.id.textView_btc_enter_sn_or_password_4);
            digitViews[ 5 ] = findViewById(R.id.textView_btc_enter_sn_or_password_5);
            digitViews[ 6 ] = findViewById(R.id.textView_btc_enter_sn_or_password_6);
            digitViews[ 7 ] = findViewById(R.id.textView_btc_enter_sn_or_password_7);
            digitViews[ 8 ] = findViewById(R.id.textView_btc_enter_sn_or_password_8);
            digitViews[ 9 ] = findViewById(R.id.textView_btc_enter_sn_or_password_9);
            digitViews[ 10 ] = findViewById(R.id.textView_btc_enter_sn_or_password_10);
            digitViews[ 11 ] = findViewById(R.id.textView_btc_enter_sn_or_password_11);
            digitViews[ 12 ] = findViewById(R.id.textView_btc_enter_sn_or_password_12);
            digitViews[ 13 ] = findViewById(R.id.textView_btc_enter_sn_or_password_13);
            digitViews[ 14 ] = findViewById(R.id.textView_btc_enter_sn_or_password_14);
            digitViews[ 15 ] = findViewById(R.id.textView_btc_enter_sn_or_password_15);

            // A view not found leaves a null entry; the call on it throws, is caught below, and
            // later slots get no tag or listener.
            for( int i = 0; i < digitViews.length; ++i)
            {
                digitViews[ i ].setTag( new Integer( i ) );
                digitViews[ i ].setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        int iPos = ( (Integer) v.getTag() ).intValue();

                        selectDigit( iPos );
                    }// onClick()
                });
            }// for

        }
        catch( Exception e)
        {
            e.printStackTrace();
            Logger.logInfo( MainActivity.LOG_TAG, "MainActivity initTextFields() Exception: " + e );
        }

    }//  bindTextFields()



/**
 * Hides the hex keys and both arrows for the app code modes, leaving only digits, delete and OK;
 * slots can still be chosen by tapping them.
 */
void hideKeyButtons()
{

    try
    {
        keyA.setVisibility( GONE );
        keyB.setVisibility( GONE );
        keyC.setVisibility( GONE );
        keyD.setVisibility( GONE );
        keyE.setVisibility( GONE );
        keyF.setVisibility( GONE );

        leftKey.setVisibility( GONE );
        rightKey.setVisibility( GONE );
    }
    catch( Exception e )
    {
        e.printStackTrace();
    }


}// hideKeyButtons()



    /**
     * Looks up every key and wires it: digit and hex keys to the pressKey helpers, delete to
     * deleteDigit, OK to onClick_Keyboard_OK, and the arrows to the cursor moves.
     */
    void bindKeyButtons()
    {
        try
        {
            key0 = (Button) findViewById( R.id.button_keyboard_0 );
            key1 = (Button) findViewById( R.id.button_keyboard_1 );
            key2 = (Button) findViewById( R.id.button_keyboard_2 );
            key3 = (Button) findViewById( R.id.button_keyboard_3 );
            key4 = (Button) findViewById( R.id.button_keyboard_4 );
            key5 = (Button) findViewById( R.id.button_keyboard_5 );
            key6 = (Button) findViewById( R.id.button_keyboard_6 );
            key7 = (Button) findViewById( R.id.button_keyboard_7 );
            key8 = (Button) findViewById( R.id.button_keyboard_8 );
            key9 = (Button) findViewById( R.id.button_keyboard_9 );

            keyA = (Button) findViewById( R.id.button_keyboard_a );
            keyB = (Button) findViewById( R.id.button_keyboard_b );
            keyC = (Button) findViewById( R.id.button_keyboard_c );
            keyD = (Button) findViewById( R.id.button_keyboard_d );
            keyE = (Button) findViewById( R.id.button_keyboard_e );
            keyF = (Button) findViewById( R.id.button_keyboard_f );
            deleteKey = (Button) findViewById( R.id.button_keyboard_del );


            okKey = (Button) findViewById( R.id.button_keyboard_ok );

            leftKey = (Button) findViewById( R.id.button_keyboard_left );
            rightKey = (Button) findViewById( R.id.button_keyboard_right );



            key0.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    pressKey0();
                }// onClick()
            });

            key1.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    pressKey1();
                }// onClick()
            });

            key2.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    pressKey2();
                }// onClick()
            });

            key3.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    pressKey3();
                }// onClick()
            });

            key4.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    pressKey4();
                }// onClick()
            });

            key5.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    pressKey5();
                }// onClick()
            });

            key6.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    pressKey6();
                }// onClick()
            });

            key7.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    pressKey7();
                }// onClick()
            });

            key8.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    pressKey8();
                }// onClick()
            });

            key9.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    pressKey9();
                }// onClick()
            });



            keyA.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    pressKeyA();
                }// onClick()
            });

            keyB.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    pressKeyB();
                }// onClick()
            });

            keyC.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    pressKeyC();
                }// onClick()
            });

            keyD.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    pressKeyD();
                }// onClick()
            });

            keyE.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    pressKeyE();
                }// onClick()
            });

            keyF.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    pressKeyF();
                }// onClick()
            });

            deleteKey.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    deleteDigit();
                }// onClick()
            });

            okKey.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onClick_Keyboard_OK();
                }// onClick()
            });

            // digits are stored right to left, so the left key moves to a higher index
            leftKey.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    moveRight();
                }// onClick()
            });

            // Slots are stored right to left, so the right key moves to a lower index, toward the
            // end of the text.
            rightKey.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    moveLeft();
                }// onClick()
            });



        }
        catch(Exception e)
        {
            e.printStackTrace();
            Logger.logInfo( MainActivity.LOG_TAG, "MainActivity initKeyboard() Exception: " + e );
        }

    }// bindKeyButtons()



    /**
     * Biometrics are offered only in app code entry mode, and only if the SDK level, hardware, an
     * enrolled biometric and the permission all check out, tested in that order.
     */
    boolean canUseBiometric()
    {
        if( mode != 2 )
        {
            return(false);
        }// if



        boolean bRet = true;

        if( !biometric.BiometricSupport.isSdkVersionSupported() )
        {
            bRet = false;
        }
        else if( !biometric.BiometricSupport.isHardwareSupported( MainActivity.instance ) )
        {
            bRet = false;
        }
        else if( !biometric.BiometricSupport.isBiometricEnrolled( MainActivity.instance ) )
        {
            bRet = false;
        }
        else if( !biometric.BiometricSupport.isPermissionGranted( MainActivity.instance ) )
        {
            bRet = false;
        }


        return(bRet);
    }// canUseBiometric()



    /**
     * The prompt is stored statically, so onAuthenticationError can cancel it later.
     */
    void initBiometricPrompt()
    {
        Logger.logDebug( MainActivity.LOG_TAG, "EnterCodeFragment initBiometric()" );

        // Needs both the user setting and canUseBiometric. The prompt reports back to this view,
        // and authentication starts at once, in front of the keypad.
        if( AppSettings.useBiometric
                && canUseBiometric() )
        {
            biometricPrompt = new biometric.BiometricAuthenticator.BiometricAuthenticatorBuilder(MainActivity.instance)
                    .setTitle( MainActivity.instance.getResources().getString( R.string.STR_BIOMETRIC_TITLE ) )
                    .setSubtitle( MainActivity.instance.getResources().getString( R.string.STR_BIOMETRIC_SUBTITLE ) )
                    .setDescription( MainActivity.instance.getResources().getString( R.string.STR_BIOMETRIC_DESCRIPTION ) )
                    .setNegativeButtonText( MainActivity.instance.getResources().getString( R.string.STR_BIOMETRIC_NEGATIVE_BUTTON) )
                    .build()
            .setCallback( this );
            biometricPrompt.authenticate( this );
        }

    }// initBiometricPrompt()


    @Override
    public void onSdkVersionNotSupported()
    {
        // This and the following callbacks up to onAuthenticationSuccessful only log, leaving the
        // user on the keypad to type the code.
        Logger.logDebug( MainActivity.LOG_TAG, "EnterCodeFragment biometricCallback onSdkVersionNotSupported()" );
    }


    @Override
    public void onBiometricAuthenticationNotSupported()
    {
        Logger.logDebug( MainActivity.LOG_TAG, "EnterCodeFragment biometricCallback onBiometricAuthenticationNotSupported()" );

    }


    @Override
    public void onBiometricAuthenticationNotAvailable()
    {
        Logger.logDebug( MainActivity.LOG_TAG, "EnterCodeFragment biometricCallback onBiometricAuthenticationNotAvailable()" );

    }

    @Override
    public void onBiometricAuthenticationPermissionNotGranted()
    {
        Logger.logDebug( MainActivity.LOG_TAG, "EnterCodeFragment biometricCallback onBiometricAuthenticationPermissionNotGranted()" );

    }

    @Override
    public void onBiometricAuthenticationInternalError(String error)
    {
        Logger.logDebug( MainActivity.LOG_TAG, "EnterCodeFragment biometricCallback onBiometricAuthenticationInternalError(): " + error );
    }

    @Override
    public void onAuthenticationFailed()
    {
        Logger.logDebug( MainActivity.LOG_TAG, "EnterCodeFragment biometricCallback onAuthenticationFailed()" );
    }

    @Override
    public void onAuthenticationCancelled()
    {
        Logger.logDebug( MainActivity.LOG_TAG, "EnterCodeFragment biometricCallback onAuthenticationCancelled()" );
    }

    @Override
    public void onAuthenticationSuccessful()
    {
        Logger.logDebug( MainActivity.LOG_TAG, "EnterCodeFragment biometricCallback onAuthenticationSuccessful()" );

        // A successful biometric check ends entry the same way as a correct code: the view fades
        // out and no onResult is sent.
        hideAnimated();
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString)
    {
        Logger.logDebug( MainActivity.LOG_TAG, "EnterCodeFragment biometricCallback onAuthenticationError(): [" + errorCode + "] " + errString );

        // Only the lockout error cancels the stored prompt; other errors are just logged.
        if( errorCode == BiometricPrompt.ERROR_LOCKOUT )
        {
            try
            {
                if( biometricPrompt != null )
                {
                    biometricPrompt.cancelAuthentication();
                }
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }
        }// if

    }


    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString)
    {
        // Help messages are only logged, not shown to the user.
        Logger.logDebug( MainActivity.LOG_TAG, "EnterCodeFragment biometricCallback onAuthenticationHelp(): " + helpString );
    }


    /**
     * Opens the barcode scanner with auto focus on and flash off. Mode 4 uses request code 12348
     * and the other modes 12347, so the activity result can tell device key scans from pairing
     * scans.
     */
    void startQrScan()
    {
        try
        {
            Intent iBarcodeScan = new Intent( MainActivity.instance, BarcodeCaptureActivity.class );
            iBarcodeScan.putExtra( "AutoFocus", true );
            iBarcodeScan.putExtra( "UseFlash", false );


            if( mode != 4 )
                MainActivity.instance.startActivityForResult( iBarcodeScan, 12347 );
            else
                MainActivity.instance.startActivityForResult( iBarcodeScan, 12348 );
        }
        catch( Exception e)
        {
            e.printStackTrace();

            Logger.logDebug(MainActivity.LOG_TAG, "Keyboard onClick_BTC_ScanQRCode() Exception:" + e );
        }

    }// startQrScan()




    /**
     * Handles OK in device key mode. The entry must be exactly 16 characters, meaning every slot
     * is filled; otherwise the wrong-ID dialog is shown and the entry is kept.
     */
    void onClickNext_DeviceKeyEnter()
    {
        Logger.logInfo(MainActivity.LOG_TAG, "Keyboard onClickNext_AppCodeEnter()" );

        try
        {
            String strTmp = getEnteredString();

            if( strTmp.length() != 16 )
            {
                showWrongSensorIdDialog();

                return;
            }// if


            // Stored statically before the listener is told and the view fades out.
            deviceKey = strTmp;


            if ( listener != null )
                listener.onError( strTmp );

            hideAnimated();

        }
        catch (Exception e)
        {
            e.printStackTrace();

            Logger.logInfo(MainActivity.LOG_TAG, "Keyboard onClickNext_AppCodeEnter() Exception: " + e );
        }

    }// onClickNext_DeviceKeyEnter()




}// PinKeyboardView class
