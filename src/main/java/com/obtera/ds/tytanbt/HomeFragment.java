package com.obtera.ds.tytanbt;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obtera.ds.ble.BleController;
import com.obtera.ds.ds700app.R;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import common.BleStateListener;

public class HomeFragment extends Fragment implements View.OnTouchListener, PositionCallback, BleStateListener {

    /**
     * Time of the last command as seen by requestBleRefresh, which only asks for a reconnect while
     * less than bleQueryIntervalMs (1000 ms) has passed since it. The joker and BLE-use paths here
     * store 0, which puts the elapsed time far above 1000 ms and so suppresses that reconnect.
     */
    static long lastCommandTime;
    /**
     * Shared by showThrottledToast and showThrottledResToast, so a toast of either kind blocks
     * every throttled toast for the next 3000 ms.
     */
    static long lastToastTime;
    /**
     * Right-hand menu overlay, created once by showRightMenu and reused afterwards.
     * onClickShowMenuLeft refuses to open the left menu while this is non-null.
     */
    static MenuRightLayout menuButtonsLayout;
    /**
     * Left menu overlay, created lazily by showLeftMenu. onDataReceived,
     * parseCentralDataBondedList and bleTimerTask call its refreshStatusViews whenever it exists,
     * and onClickShowMenuButtons refuses the right menu while it is non-null.
     */
    static MenuLeftLayout menuLeftLayout;
    /**
     * Set after a manual joker authorization is sent while isActiveVehicleHostDS700 is true; the
     * next idle poll in bleTimerTask skips its status request and clears the flag, so one status
     * request is dropped after the command.
     */
    static boolean jokerAuthPending;
    /**
     * Current step of the polling state machine in bleTimerTask: BLE_COMM_STATE_IDLE sends
     * periodic status requests, BLE_COMM_STATE_GET_BONDED_DEVICES fetches the host and the bonded
     * list, and any other value is reset to idle on the next tick.
     */
    static int bleCommState;
    /**
     * State seen on the previous bleTimerTask tick; a mismatch with bleCommState runs the entry
     * actions of the state. Writers store -1 here to force those entry actions even when the state
     * number itself does not change.
     */
    static int prevBleCommState = -1;
    /**
     * Last instance that ran onCreateView or onStart; the static command and animation helpers
     * reach the live views through it.
     */
    public static HomeFragment currentInstance;
    /**
     * Mode of the home display read by refreshHomeDisplay: 1 shows time, date and the parking
     * meter, 2 (set by each doCommand method) blanks them, 3 shows displayTitle and the car name
     * of HistoryStore entry 0. The refresh timer redraws the display only in mode 1.
     */
    public static int displayMode = 1;
    public static boolean displayEnabled = true;
    public static String displayTitle = "";
    /**
     * Filled in mode 3 of refreshHomeDisplay from HistoryStore entry 0, together with
     * lastHistoryEntryId.
     */
    public static String lastHistoryCarName = "";
    public static int lastHistoryEntryId;
    /**
     * Shows the parking meter line in display mode 1; switched on in setupListeners when
     * ParkingMeterFragment reports a start saved in preferences.
     */
    static boolean parkometerEnabled;
    /**
     * Chooses the case in changeVehicleNameWithAnimation (1 to 7); any other value makes that
     * method skip animating and reset this to 1.
     */
    static int animationStyle = 2;
    /**
     * Remaining dim cycles of the blink in animation style 1; it counts down in the end action of
     * each fade that finishes at full alpha.
     */
    static int animationRepeatCount;
    /**
     * Result of hasBluetoothDevice on the previous bleTimerTask tick. Comparing it with the
     * current result detects a fresh connection (restart the bonded fetch, refresh status) and a
     * lost one (refresh status).
     */
    static boolean prevBleReady;
    /**
     * Must be true for requestBleRefresh to call refreshActiveCarConnection, in addition to its
     * two timing conditions.
     */
    static boolean bleRefreshEnabled;
    /**
     * Peripherals reported by the module, rebuilt by parseCentralDataBondedList: the header frame
     * clears it and each type 2 record adds an entry unless one with the same address (stored in
     * label, compared ignoring case) is already present.
     */
    public static Vector<RawRecord> peripheralsInModule = new Vector<>();

    FrameLayout alarmingLayout;
    ImageView btIcon;
    ImageView jokerIcon;
    TextView activeCarName;
    TextView bleInstallDevice2Text;
    TextView displayTimeText;
    TextView displayDateText;
    TextView pleaseWaitText;
    SwipeGestureListener swipeListener;
    RelativeLayout programmerConnectedLayout;
    ImageView programmerConnectedIcon;
    FrameLayout displaySeparatorLayout;
    TextView parkometerText;
    ImageView parkometerIcon;
    RelativeLayout homeDisplayLayout;
    LinearLayout luaButtonsLayout;
    LinearLayout lockUnlockLayout;
    RelativeLayout homeStatusLayout;
    ImageView batteryIcon;
    TextView batteryVoltageText;
    ImageView immoStateIcon;
    /**
     * Time of the latest data activity; the watcher thread of updateStatusCommIndicator keeps the
     * transmit icon until commIndicatorDurationMs have passed since this value.
     */
    long commIndicatorTime;
    ImageView vehicleImage;
    ImageView doorFrontLeftImage;
    ImageView doorFrontRightImage;
    ImageView doorRearLeftImage;
    ImageView doorRearRightImage;
    ImageView trunkImage;
    ImageView bonnetImage;
    ImageView ignitionIcon;
    ImageView temperatureIcon;
    TextView temperatureText;
    ImageView ledIcon;
    LinearLayout ds700StatusLayout;
    TextView ds700StatusText;
    TextView debugText;
    String peripheralName;
    ImageView battLowJokerIcon;
    // set while a lock/unlock/auth button is held down
    boolean touchActive;
    ImageView battLowJokerBattIcon;
    /**
     * Snapshot of BleController.connected taken at each press that starts a command progress.
     */
    boolean connectedAtPress;
    LinearLayout jokerButtonsLayout;
    ProgressBarButtons progressBarButtons;
    ImageView btSwitchIcon;
    ImageView lockBackground;
    TextView btSwitchTitleText;
    ImageView unlockBackground;
    TextView btSwitchHintText;
    ImageView homeLockIcon;
    ImageView homeUnlockIcon;
    LinearLayout horizontalLinesLayout;
    Button manualAuthButton;
    LinearLayout verticalLinesLayout;
    LinearLayout buttonsLockUnlockLayout;
    RelativeLayout startButtonsLayout;
    FrameLayout lockUnlockBottomSeparator;
    Button menuLeftButton;
    Button lockButton;
    Button menuRightButton;
    Button unlockButton;
    ImageView alarmStateIcon;
    FrameLayout alarmStateLayout;
    ImageView alarmingIcon;
    /**
     * Idle status polls since the last status frame; onDataReceived zeroes it on each status frame
     * and bleTimerTask resets the BLE stack when it reaches 5.
     */
    int commStatusCount = 0;
    boolean bleTimeoutFlag = false;
    int bondedRetryCount = 0;
    /**
     * True from requestBondedDevices until the last bonded-list frame (data[1] == -1) or the 3000
     * ms timeout in bleTimerTask; bleTimerTask reads false as the fetch having finished.
     */
    boolean bondedInProgress = false;
    /**
     * Start of the current bonded-list fetch; bleTimerTask abandons GET_BONDED_DEVICES once more
     * than 3000 ms have passed since it.
     */
    long getBondedStartTime = 0;
    /**
     * Minimum gap between vehicle switches by swipe; a swipe less than 3000 ms after the previous
     * switch attempt is ignored.
     */
    final int minSwitchIntervalMs = 3000;
    /**
     * Command codes handed to progressBarButtons.startCommand on a press and dispatched back
     * through onPositionChosen when the press completes. As final fields with constant
     * initializers they are constant expressions, which lets the switch there use them as case
     * labels.
     */
    final int CMD_BLE_LOCK = 100;
    final int CMD_BLE_UNLOCK = 101;
    final int CMD_BLE_JOKER_AUTHORIZE = 102;
    boolean jokerVehicleFlag = false;
    Timer refreshTimer = null;
    long lastVehicleChangeTime = 0;
    /**
     * Display mode at the previous refreshHomeDisplay call, used to detect leaving mode 2.
     */
    int prevDisplayMode = -1;
    /**
     * Number of upcoming mode-1 refreshes that keep the time and date blank and the parking meter
     * hidden; set to 3 on leaving mode 2.
     */
    int displayCountdown = 0;
    /**
     * requestBleRefresh only reconnects while the last command is younger than bleQueryIntervalMs
     * and the last reconnect is older than bleReconnectIntervalMs.
     */
    final int bleQueryIntervalMs = 1000;
    final int bleReconnectIntervalMs = 4000;
    /**
     * Values of bleCommState. bleTimerTask acts on IDLE and GET_BONDED_DEVICES; any of the other
     * values is turned into IDLE on its next tick.
     */
    final int BLE_COMM_STATE_IDLE = 0;
    final int BLE_COMM_STATE_GET_BONDED_DEVICES = 1;
    final int BLE_COMM_STATE_REQUEST_PARAMETERS_CONNECTED = 2;
    final int BLE_COMM_STATE_REQUEST_PARAMETERS_WAIT_BONDED_DEVICES = 3;
    final int BLE_COMM_STATE_TIMEOUT = 4;
    int requestCount = 0;
    boolean requestPending = false;
    int requestRetryCount = 0;
    /**
     * getBondedCalled lets the bonded-list request go out once per entry into GET_BONDED_DEVICES;
     * getHostCalled is set when the host request is sent and this class never clears it, so that
     * request goes out once per instance.
     */
    boolean getBondedCalled = false;
    boolean getHostCalled = false;
    /**
     * Time of the last idle poll; bleTimerTask does its idle work only when at least 500 ms have
     * passed since it.
     */
    long lastStatusRequestTime = 0;
    /**
     * Flipped on every refresh-timer tick (500 ms), giving a 1 s blink cycle for the waiting
     * immobiliser icon and the low battery sub-icon.
     */
    boolean blinkPhase = false;
    InputStream inputStream = null;
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * constructs the fragment; used for the delayed refreshDs700Status calls.
     */
    Handler uiHandler = new Handler();
    /**
     * Each flag is set when the matching self-repeating blink is started in refreshDs700Status, so
     * later refreshes do not start a second loop on the same icon; it is cleared when that blink
     * is cancelled.
     */
    boolean alarmStateBlinking = false;
    boolean alarmingBlinking = false;
    final int touchHoldDelayMs = 300;
    /**
     * Debounce stamps: 1000 ms for the BLE-use switch, 5000 ms for the manual authorization
     * explanation, and the time of the last reconnect request for requestBleRefresh.
     */
    long lastBleClickTime = 0;
    long lastManualAuthTime = 0;
    long lastReconnectTime = 0;
    /**
     * Quiet time after the last data activity before updateStatusCommIndicator lets the transmit
     * icon go.
     */
    final int commIndicatorDurationMs = 120;
    /**
     * True while the watcher thread of updateStatusCommIndicator runs; refreshBtIcon shows the
     * transmit icon while it is set.
     */
    boolean commIndicatorActive = false;
    long lastTimeLockUnlockTouch = 0;
    int pos = 0;
    int marginLeft = 0;
    int marginTop = 0;
    int marginRight = 0;
    int marginBottom = 0;
    int viewWidth = 0;
    int viewHeight = 0;
    int offsetX = 0;
    int offsetY = 0;
    boolean firstRefresh = true;
    /**
     * onClickDisplay counts taps that follow each other within 500 ms; onLongClickDisplay reads
     * the count.
     */
    long lastDisplayClickTime = 0;
    long displayClickCount = 0;

    /**
     * Build.MODEL prefix check; when it matches, the *_small drawables are used for the status
     * images and manualAuthButton gets 0.99 instead of full alpha.
     */
    public static boolean isNexus5X() {
        String model = Build.MODEL;
        if (model.startsWith("Nexus 5X")) {
            return true;
        }
        else
            return false;
    }

    static void setDisplayIcon(int res)
    {

    }

    /**
     * animates the vehicle name view when the active vehicle changes
     */
    static void changeVehicleNameWithAnimation(final TextView view, final String oldName, final String newName)
    {
        Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment changeActiveVehicleNameWithAnimation() " + oldName + ", " + newName);
        try {
            // Each style starts its animation and returns at once; the thread started after the
            // switch puts the view back into its resting state 3 s later.
            switch (animationStyle) {
                // Style 1 blinks without touching the text. The end action re-registers itself: at
                // alpha 1 it counts animationRepeatCount down and dims to 0.05 while the count
                // stays above 0, otherwise it fades back to 1. From 3: out to 0, up to 1, count 2
                // and dim, up, count 1 and dim, up, count 0 and stop, six 120 ms fades ending
                // fully visible.
                case 1:
                    animationRepeatCount = 3;
                    view.animate().
                            setDuration(120).
                            alpha(0.0f).
                            withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (view.getAlpha() == 1.0f) {
                                            if (--animationRepeatCount > 0) {
                                                view.animate().setDuration(120).alpha(0.05f).withEndAction(this);
                                            }
                                        } else {
                                            view.animate().setDuration(120).alpha(1.0f).withEndAction(this);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    break;
                // Style 2 shows the old name, slides the view down 60 px in 250 ms, swaps in the
                // new name in the end action and slides back to its place.
                case 2:
                    animationRepeatCount = 3;
                    view.setText(oldName);
                    view.animate().
                            setDuration(250).
                            translationY(60.0f).
                            withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        view.setText(newName);
                                        view.animate().
                                                setDuration(250).
                                                translationY(0.0f);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    break;
                // Style 3 slides the old name right by the display width so it leaves the screen,
                // then swaps the text and slides back.
                case 3:
                    Point deviceSize = new Point();
                    MainActivity.instance.getWindowManager().getDefaultDisplay().getSize(deviceSize);
                    final float deviceWidth = deviceSize.x;
                    animationRepeatCount = 3;
                    view.setText(oldName);
                    view.animate().
                            setDuration(250).
                            translationX(deviceWidth).
                            withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        view.setText(newName);
                                        view.animate().
                                                setDuration(250).
                                                translationX(0.0f);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    break;
                // Styles 4 to 6 collapse the view to zero width, zero height or both, swap the
                // text while it is collapsed and expand it again, 250 ms each way.
                case 4:
                    view.setText(oldName);
                    view.animate().
                            setDuration(250).
                            scaleX(0.0f).
                            withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        view.setText(newName);
                                        view.animate().
                                                setDuration(250).
                                                scaleX(1.0f);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    break;
                case 5:
                    view.setText(oldName);
                    view.animate().
                            setDuration(250).
                            scaleY(0.0f).
                            withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        view.setText(newName);
                                        view.animate().
                                                setDuration(250).
                                                scaleY(1.0f);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    break;
                case 6:
                    view.setText(oldName);
                    view.animate().
                            setDuration(250).
                            scaleY(0.0f).
                            scaleX(0.0f).
                            withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        view.setText(newName);
                                        view.animate().
                                                setDuration(250).
                                                scaleY(1.0f).
                                                scaleX(1.0f);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    break;
                // Style 7 leaves the text alone and flashes the background: black to 0xFFEEEEEE
                // over 150 ms, then a second animator that waits 150 ms and fades 0xFFEEEEEE to
                // transparent, so the two run back to back.
                case 7:
                    int colorFrom = Color.BLACK;
                    int colorTo = 0xFFEEEEEE;

                    ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
                    colorAnimation.setDuration(150); // milliseconds
                    colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment changeActiveVehicleNameWithAnimation() " + animator.getAnimatedValue());
                            view.setBackgroundColor((Integer) animator.getAnimatedValue());
                            view.invalidate();
                        }

                    });
                    colorAnimation.start();

                    colorFrom = 0xFFEEEEEE;
                    colorTo = Color.TRANSPARENT;

                    colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
                    colorAnimation.setDuration(150); // milliseconds
                    colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment changeActiveVehicleNameWithAnimation() " + animator.getAnimatedValue());
                            view.setBackgroundColor((Integer) animator.getAnimatedValue());
                            view.invalidate();
                        }

                    });
                    colorAnimation.setStartDelay(150);
                    colorAnimation.start();
                    break;
                // An unknown style does not animate; storing 1 makes the next change use the
                // blink.
                default:
                    animationStyle = 1;
                    break;
            }
            // restore the name view after the animation has finished
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // 3000 ms outlasts every style, the longest being style 1 at 720 ms. The
                        // reset works on currentInstance.activeCarName rather than the passed
                        // view, restores alpha, translation and scale, and re-reads the name
                        // through refreshActiveVehicleInfo.
                        Thread.sleep(3000);
                        if (MainActivity.instance != null) {
                            MainActivity.instance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (HomeFragment.currentInstance != null) {
                                            HomeFragment.currentInstance.activeCarName.clearAnimation();
                                            HomeFragment.currentInstance.activeCarName.setAlpha(1.0f);
                                            HomeFragment.currentInstance.activeCarName.setTranslationX(0.0f);
                                            HomeFragment.currentInstance.activeCarName.setTranslationY(0.0f);
                                            HomeFragment.currentInstance.activeCarName.setScaleX(1.0f);
                                            HomeFragment.currentInstance.activeCarName.setScaleY(1.0f);
                                            HomeFragment.currentInstance.refreshActiveVehicleInfo();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * show toast with resource text
     * @param resId
     */
    public static void showThrottledResToast(int resId)
    {
        // Drops the toast while less than 3000 ms have passed since the last throttled toast of
        // either kind: a toast at 0 ms blocks calls up to 2999 ms, and a call at 3000 ms is shown.
        if (System.currentTimeMillis() - lastToastTime < 3000)
            return;
        lastToastTime = System.currentTimeMillis();
        Toast.makeText(MainActivity.instance, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * shows toast if BT not connected, or no vehicles in list, or vehicle not paired
     * @return
     */
    public static boolean checkBleCommandConditions()
    {
        // The adapter check runs only for a vehicle that has a paired entry; unpaired vehicles
        // skip it and are reported by the pairing check further down.
        if (BleController.getPairedIndexForVehicleId(MainActivity.instance, MainActivity.getActiveCarId()) >= 0) {
            if (!BleController.checkBtAdapterOn(MainActivity.instance, true)) {
                Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment checkBLECommandConditionsWithToast() BT off, return");
                return false;
            }
        }

        // The checks run in a fixed order and the first failure decides the single message shown:
        // no vehicles, not paired, BLE use off for the vehicle, device not present. Each failure
        // returns false; only passing all of them returns true.
        if (MainActivity.cars.size() < 1) {
            try {
                CarsFragment.showToast(MainActivity.instance.getResources().getString(R.string.STR_START_APP_ENTER_CARS_POPUP_INFO));
                Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment checkBLECommandConditionsWithToast() no vehicles, return");
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
            return false;
        }

        try {
            // Only Resources.NotFoundException is caught around this check; other exceptions reach
            // the caller, whose own try block in the doCommand methods absorbs them.
            if (BleController.getPairedIndexForVehicleId(MainActivity.instance, MainActivity.getActiveCarId()) < 0) {
                // The message template holds a #vehicleName# placeholder that is replaced by the
                // active car's name; the other per-vehicle messages use the same substitution.
                CarsFragment.showToast(MainActivity.instance.getResources().getString(R.string.STR_BLE_VEHICLE_EDIT_NOT_PAIRED_MESSAGE).replace("#vehicleName#", MainActivity.getActiveCarName()));
                Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment checkBLECommandConditionsWithToast() not paired, return");
                return false;
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

        if (!BleController.isBleUseEnabled()) {
            showThrottledToast(MainActivity.instance.getResources().getString(R.string.STR_CAR_EDIT_BLE_INFO_USE_BT_OFF).replace("#vehicleName#", MainActivity.getActiveCarName()));
            return false;
        }

        if (!BleController.hasBluetoothDevice(MainActivity.getActiveCarId())) {
            try {
                CarsFragment.showToast(MainActivity.instance.getResources().getString(R.string.STR_CAR_EDIT_BLE_INFO_NOT_IN_RANGE).replace("#vehicleName#", MainActivity.getActiveCarName()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment checkBLECommandConditionsWithToast() not connected, return");
            return false;
        }

        return true;
    }

    public static void showThrottledToast(String text)
    {
        if (System.currentTimeMillis() - lastToastTime < 3000)
            return;
        lastToastTime = System.currentTimeMillis();
        Toast.makeText(MainActivity.instance, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * send BLE Joker auth command
     * @param context
     */
    static void doCommandBleJokerAuth(final Context context) {
        Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment doCommandBLE_JokerManualAuth()");
        try {
            // Steps shared by the three doCommand methods: reset the back-press counter, stop when
            // MainActivity.canSendCommand refuses, vibrate an error and stop when
            // checkBleCommandConditions fails, then vibrate, record history and switch the display
            // to mode 2 before sending.
            FragmentNavigator.backPressCount = 0;
            if (!MainActivity.canSendCommand())
                return;
            if (!checkBleCommandConditions()) {
                AppSettings.vibrateCommandError(MainActivity.instance);
                return;
            }
            BleController.lockScreenJustForMoment(true);
            // Only the joker path stops a playing alarm sound and zeroes lastCommandTime.
            AppSettings.stopAlarmSound();
            AppSettings.vibrateCommand(context);
            lastCommandTime = 0;
            // The history entry is written on a background thread; displayMode is set there too,
            // and the display redraw is posted to the UI thread, where it reads currentInstance at
            // that time.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HistoryStore.instance.addEntry(context, 18, -1, MainActivity.getActiveCarName());
                    if (MainActivity.instance != null) {
                        displayMode = 2;
                        MainActivity.instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setDisplayIcon(R.drawable.display_icon_joker);
                                currentInstance.refreshHomeDisplay();
                            }
                        });
                    }
                }
            }).start();
            // sendJokerManual is called either way; the host check only decides whether
            // jokerAuthPending is set so that the next status poll is skipped.
            if (AppSettings.isActiveVehicleHostDS700(MainActivity.instance)) {
                BleController.sendJokerManual(MainActivity.instance, MainActivity.getActiveCarId());
                jokerAuthPending = true;
            }
            else
                BleController.sendJokerManual(MainActivity.instance, MainActivity.getActiveCarId());
            Toast.makeText(context, context.getResources().getString(R.string.STR_SENDED_BY_BLE) + " " + context.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_JOKER), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment doCommandBLE_Joker() Exception:" + e.toString());
        }
    }

    /**
     * send BLE Lock command
     * @param context
     */
    static void doCommandBleLock(final Context context) {
        Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment doCommandBLE_Lock()");
        try {
            FragmentNavigator.backPressCount = 0;
            if (!MainActivity.canSendCommand())
                return;
            if (!checkBleCommandConditions()) {
                AppSettings.vibrateCommandError(MainActivity.instance);
                return;
            }
            BleController.lockScreenJustForMoment(true);
            AppSettings.vibrateCommand(context);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HistoryStore.instance.addEntry(context, 16, -1, MainActivity.getActiveCarName());
                    if (MainActivity.instance != null) {
                        displayMode = 2;
                        MainActivity.instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setDisplayIcon(R.drawable.display_icon_lock);
                                currentInstance.refreshHomeDisplay();
                            }
                        });
                    }
                }
            }).start();
            // The command is sent right after the history thread starts, without waiting for it;
            // the confirmation toast follows unless sendCommandCA throws.
            BleController.sendCommandCA(context, MainActivity.getActiveCarId());
            Toast.makeText(context, context.getResources().getString(R.string.STR_SENDED_BY_BLE) + " " + context.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_LOCK), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment doCommandBLE_Lock() Exception:" + e.toString());
        }
    }

    /**
     * send BLE Unlock command
     * @param context
     */
    static void doCommandBleUnlock(final Context context)
    {
        Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment doCommandBLE_Unlock()");
        try
        {
            FragmentNavigator.backPressCount = 0;
            if (!MainActivity.canSendCommand())
                return;
            if (!checkBleCommandConditions())
            {
                AppSettings.vibrateCommandError(MainActivity.instance);
                return;
            }
            BleController.lockScreenJustForMoment(true);
            AppSettings.vibrateCommand(context);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HistoryStore.instance.addEntry(context, 17, -1, MainActivity.getActiveCarName());
                    if (MainActivity.instance != null) {
                        displayMode = 2;
                        MainActivity.instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setDisplayIcon(R.drawable.display_icon_unlock);
                                currentInstance.refreshHomeDisplay();
                            }
                        });
                    }
                }
            }).start();
            // Same flow as doCommandBleLock with the unlock history entry and icon; the command
            // goes through sendCa01Command with MainActivity.instance instead of the passed
            // context.
            BleController.sendCa01Command(MainActivity.instance, MainActivity.getActiveCarId());
            Toast.makeText(context, context.getResources().getString(R.string.STR_SENDED_BY_BLE) + " " + context.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_UNLOCK), Toast.LENGTH_SHORT).show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment doCommandBLE_Unlock() Exception:" + e.toString());
        }
    }

    /**
     * return active car name and device name, used in the display and in history and commands
     * @return
     */
    public static String getActiveVehicleName()
    {
        // Starts from "?" so a failure before the first assignment still yields a name. A car
        // "Car" with device "Dev " gives "Car - Dev"; a blank device name gives just "Car". An
        // exception from getActiveCarBleName leaves displayName at the car name already read.
        String displayName = "?";
        try {
            displayName = MainActivity.getActiveCarName();
            String bleDeviceName = MainActivity.getActiveCarBleName().trim();
            if (bleDeviceName.length() > 0) {
                displayName = displayName + " - " + bleDeviceName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return displayName;
    }

    static boolean isActiveVehicleConnected(Context context)
    {
        if (MainActivity.getActiveCar() != null)
            BleController.getConnectedDeviceForVehicleId(MainActivity.getActiveCarId());
        // With an activity present, connected also requires BleController.commandSent.
        boolean connected = BleController.hasBluetoothDevice(MainActivity.getActiveCarId());
        if (MainActivity.instance != null)
            connected = connected && BleController.commandSent;
        return connected;
    }

    public static String getDs700StatusText(Context context)
    {
        String ds700DescriptionText = "";
        try {
            BleStatusParser status = AppSettings.moduleStatus;
            // Returns the empty string while no status frame has been parsed, so callers such as
            // onClickImmo show nothing.
            if (!status.parsed)
                return "";

            // The first matching flag wins, in this priority: programmer connected (allOnes),
            // valet, hijack waiting, hijack signalling, immobiliser active, waiting for
            // signalling, any of five signalling flags, any of three authorized flags, then hijack
            // mode without hijack active. No match leaves the empty string.
            if (status.allOnes)
                ds700DescriptionText = context.getString(R.string.STR_DS700_PROGRAMMER_CONNECTED);
            else if (status.isValetMode)
                ds700DescriptionText = context.getString(R.string.STR_DS700_VALET_MODE);
            else if (status.hijackWaiting)
                ds700DescriptionText = context.getString(R.string.STR_DS700_STATUS_HIJACk_WAITING);
            else if (status.hijackSignalling)
                ds700DescriptionText = context.getString(R.string.STR_DS700_STATUS_HIJACk_SIGNALLING);
            else if (status.immoActive)
                ds700DescriptionText = context.getString(R.string.STR_DS700_STATUS_IMMO_ACTIVE);
            else if (status.immoWaitingForSignalling)
                ds700DescriptionText = context.getString(R.string.STR_DS700_STATUS_IMMO_WAITING_FOR_SIGNALLING);
            else if (status.immoSignalling1 || status.immoSignalling2 || status.immoSignalling3 || status.immoSignalling4 || status.immoSignalling5)
                ds700DescriptionText = context.getString(R.string.STR_DS700_STATUS_IMMO_SIGNALLING);
            else if (status.immoAuthorized1 || status.immoAuthorized2 || status.immoAuthorized3)
                ds700DescriptionText = context.getString(R.string.STR_DS700_STATUS_IMMO_AUTHORIZED);
            else if (!status.hijackActive && status.hijackMode)
                ds700DescriptionText = context.getString(R.string.STR_DS700_STATUS_HIJACK_INACTIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ds700DescriptionText;
    }

    String getHomeString(int stringResId)
    {
        // Returns "" when the fragment is detached, when MainActivity.instance is null or when the
        // lookup throws; the resources come from the activity rather than the fragment.
        if (isDetached())
            return "";
        try {
            if (MainActivity.instance != null) {
                return MainActivity.instance.getResources().getString(stringResId);
            }
            return "";
        } catch (Exception e) {
            Logger.logDebug(MainActivity.LOG_TAG, "getStringHome Exception");
        }
        return "";
    }

    /**
     * refresh install description 2 and active vehicle name
     */
    void refreshActiveVehicleInfo()
    {
        try {
            // Fragment.getString throws IllegalStateException when the fragment is not attached;
            // the try block absorbs that, which matters because the refresh timer and onStatusData
            // call this repeatedly.
            String ds700InstallDescription2 = getString(R.string.STR_BLE_INSTALL_DEVICE_2_DS700);

            bleInstallDevice2Text.setText(ds700InstallDescription2);

            // With no vehicles the name line shows the no-cars title; otherwise
            // getActiveVehicleName, which may append the BLE device name.
            if (MainActivity.cars.size() == 0)
                activeCarName.setText(getHomeString(R.string.STR_ACTIVE_CAR_TITLE_WHEN_NO_CARS));
            else
                activeCarName.setText(getActiveVehicleName());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment refreshActiveCarInfo() Exception: " + e);
        }
    }

    void switchToPreviousVehicle()
    {
        Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment selectPreviousVehicle()");

        // The throttle stamp is written before the vehicle count is checked, so even a swipe with
        // a single vehicle starts a new 3000 ms window.
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastVehicleChangeTime < minSwitchIntervalMs)
            return;
        lastVehicleChangeTime = currentTime;

        try {
            String oldVehicleName = getActiveVehicleName();

            // at least 2 vehicles
            if (MainActivity.cars.size() > 1) {
                int prevVehicleIndex = MainActivity.activeCarIndex;

                // decrement one car
                MainActivity.activeCarIndex = prevVehicleIndex - 1;

                // Wraps from the first vehicle to the last: with 3 vehicles index 0 becomes -1 and
                // then 2.
                if (MainActivity.activeCarIndex < 0)
                    MainActivity.activeCarIndex = MainActivity.cars.size() - 1;
                // The new index is saved before the name and status views are refreshed, so
                // getActiveVehicleName and the later BLE calls already see the new vehicle.
                AppSettings.saveSettings(MainActivity.instance);

                refreshActiveVehicleInfo();

                if (MainActivity.cars.size() > 0) {
                    String newVehicleName = getActiveVehicleName();
                    changeVehicleNameWithAnimation(activeCarName, oldVehicleName, newVehicleName);

                    refreshImmoAfterVehicleChange();
                }

                // prevVehicleIndex still names the vehicle being left, so its persistent
                // connection is stopped; the new vehicle is only brought up when BLE use is on and
                // the joker or pilot function is enabled.
                BleController.sendPersistConnStop(MainActivity.instance, MainActivity.getCarIdByIndex(prevVehicleIndex));
                BleController.clearCommandState();
                if (BleController.isBleUseEnabled()) {
                    if (BleController.isJokerEnabled() || BleController.isPilotFunctionEnabled())
                        BleController.updateBleStateForVehicleId(MainActivity.instance, MainActivity.getActiveCarId(), true);
                }
                // Marking the shared status as not parsed dims the status icons and blanks
                // temperature and voltage until a status frame for the new vehicle arrives.
                AppSettings.moduleStatus.parsed = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment selectPreviousVehicle() Exception: " + e);
        }
    }

    void switchToNextVehicle()
    {
        Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment selectNextVehicle()");

        long currentTime = System.currentTimeMillis();
        if (currentTime - lastVehicleChangeTime < minSwitchIntervalMs)
            return;
        lastVehicleChangeTime = currentTime;

        try {
            // at least 2 vehicles
            if (MainActivity.cars.size() > 1) {

                String oldVehicleName = getActiveVehicleName();

                int prevVehicleIndex = MainActivity.activeCarIndex;

                // increment active car
                MainActivity.activeCarIndex = prevVehicleIndex + 1;
                // Wraps from the last vehicle to the first: with 3 vehicles index 2 becomes 3,
                // which exceeds 2, so it becomes 0. The steps after it mirror
                // switchToPreviousVehicle.
                if (MainActivity.activeCarIndex > MainActivity.cars.size() - 1)
                    MainActivity.activeCarIndex = 0;

                AppSettings.saveSettings(MainActivity.instance);

                refreshActiveVehicleInfo();
                if (MainActivity.cars.size() > 0) {
                    String newVehicleName = getActiveVehicleName();
                    changeVehicleNameWithAnimation(activeCarName, oldVehicleName, newVehicleName);

                    refreshImmoAfterVehicleChange();
                }

                BleController.sendPersistConnStop(MainActivity.instance, MainActivity.getCarIdByIndex(prevVehicleIndex));
                BleController.clearCommandState();
                if (BleController.isBleUseEnabled()) {
                    if (BleController.isJokerEnabled() || BleController.isPilotFunctionEnabled())
                        BleController.updateBleStateForVehicleId(MainActivity.instance, MainActivity.getActiveCarId(), true);
                }
                AppSettings.moduleStatus.parsed = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment selectNextVehicle() Exception: " + e);
        }
    }

    void setupListeners()
    {
        // Needs every view field filled by initViews, which calls it; a missing view throws and
        // the catch ends the remaining setup.
        Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment init()");
        try {
            // Passes this fragment, which implements PositionCallback, to the progress bar;
            // onPositionChosen then receives the command code given to startCommand.
            progressBarButtons.start(this);

            // Hidden at start; refreshDs700Status fades it in over 500 ms while the status reports
            // allOnes.
            programmerConnectedLayout.setAlpha(0.0f);
            programmerConnectedIcon.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onClickProgrammer();
                        }
                    });

            batteryIcon.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onClickBattery();
                        }
                    });
            immoStateIcon.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onClickImmo();
                        }
                    });
            ignitionIcon.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onClickIgnition();
                        }
                    });
            temperatureIcon.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onClickTemperature();
                        }
                    });
            temperatureText.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onClickTemperature();
                        }
                    });
            refreshActiveVehicleInfo();

            lockBackground.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A press starts the progress for CMD_BLE_LOCK and disables the other two
                    // controls. onPositionChosen clears touchActive when the progress completes,
                    // so touchActive still set at release means the finger left too early, and the
                    // long-press hint is shown.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        progressBarButtons.startCommand (CMD_BLE_LOCK);
                        lockBackground.setSelected(true);

                        unlockBackground.setEnabled(false);

                        manualAuthButton.setEnabled(false);
                        touchActive = true;
                        connectedAtPress = BleController.connected;
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP)
                    {
                        lockBackground.setSelected(false);
                        resetButtonStates();
                        if (touchActive)
                            showLongPressHint();
                        touchActive = false;
                    }

                    // Event coordinates are relative to v; adding its left and top puts them in
                    // the parent's coordinates, the space of the rect. With left 100 and width
                    // 200, a move to x 250 maps to 350, outside [100, 300), so selection and
                    // progress are reset. touchActive stays set, so the later release still shows
                    // the hint.
                    Rect rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    int x = (int)event.getX() + v.getLeft();
                    int y = (int)event.getY() + v.getTop();
                    if (!rect.contains(x, y))
                    {
                        lockBackground.setSelected(false);
                        resetButtonStates();
                    }
                    // Consuming every event keeps MOVE and UP coming to this listener after the
                    // DOWN.
                    return true;
                }
            });

            unlockBackground.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // Mirror of the lock background handler for CMD_BLE_UNLOCK, disabling
                    // lockBackground and manualAuthButton during the press.
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        progressBarButtons.startCommand(CMD_BLE_UNLOCK);
                        unlockBackground.setSelected(true);

                        lockBackground.setEnabled(false);
                        manualAuthButton.setEnabled(false);
                        touchActive = true;
                        connectedAtPress = BleController.connected;
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP)
                    {
                        unlockBackground.setSelected(false);
                        resetButtonStates();
                        if (touchActive)
                            showLongPressHint();
                        touchActive = false;
                    }

                    Rect rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    int x = (int)event.getX() + v.getLeft();
                    int y = (int)event.getY() + v.getTop();
                    if (!rect.contains(x, y))
                    {
                        unlockBackground.setSelected(false);
                        resetButtonStates();
                    }
                    return true;
                }
            });

            manualAuthButton.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {

                        // The progress starts only when the vehicle's BLE use is on, BleController
                        // is ready and manual joker authorization is confirmed and enabled;
                        // otherwise the press goes to onClickJokerManualAuth, which explains by
                        // toast why nothing is sent.
                        boolean isBleUsed = BleController.isReady();
                        boolean isBtOn = BleController.isBleUseEnabled();
                        boolean isEnabled = isBleUsed && BleController.isJokerManConfirmed() && BleController.isJokerEnabled();

                        if (isBtOn && isEnabled) {
                            // touchActive keeps a second command from starting while another
                            // control is still held.
                            if (!touchActive) {
                                progressBarButtons.startCommand(CMD_BLE_JOKER_AUTHORIZE);
                                manualAuthButton.setSelected(true);
                                lockBackground.setEnabled(false);
                                unlockBackground.setEnabled(false);
                                touchActive = true;
                                connectedAtPress = BleController.connected;
                            }
                        } else
                            onClickJokerManualAuth();
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        manualAuthButton.setSelected(false);
                        resetButtonStates();
                        if (touchActive) {
                            touchActive = false;
                            showLongPressHint();
                        }
                    }

                    Rect rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    int x = (int) event.getX() + v.getLeft();
                    int y = (int) event.getY() + v.getTop();
                    if (!rect.contains(x, y)) {
                        manualAuthButton.setSelected(false);
                        resetButtonStates();
                    }
                    return true;
                }
            });
            updateDs700Visibility();

            if (!AppSettings.isShowLockUnlockButtons && !AppSettings.isActiveVehicleHostDS710(MainActivity.instance))
            {
                buttonsLockUnlockLayout.setVisibility(View.GONE);
                lockUnlockBottomSeparator.setVisibility(View.GONE);
                alarmStateIcon.setVisibility(View.GONE);
                alarmStateLayout.setVisibility(View.GONE);
                alarmingIcon.setVisibility(View.GONE);
                alarmingLayout.setVisibility(View.GONE);
            }

            lockButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {

                        boolean isBleUsed = BleController.isReady();
                        boolean isBltOn = BleController.isBleUseEnabled();
                        if (isBleUsed && BleController.isJokerManConfirmed()) {
                            BleController.isJokerEnabled();
                        }

                        // With BLE use off the press goes to onClickLock and no progress starts;
                        // otherwise a held press starts CMD_BLE_LOCK unless another command is
                        // already in progress.
                        if (!isBltOn)
                            onClickLock();
                        else {
                            if (!touchActive) {
                                progressBarButtons.startCommand (CMD_BLE_LOCK);
                                lockButton.setSelected(true);
                                touchActive = true;
                                connectedAtPress = BleController.connected;
                            }
                        }
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP) {
                        lockButton.setSelected(false);
                        resetButtonStates();
                        if (touchActive) {
                            touchActive = false;
                            showLongPressHint();
                        }
                    }

                    Rect rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    int x = (int) event.getX() + v.getLeft();
                    int y = (int) event.getY() + v.getTop();
                    if (!rect.contains(x, y)) {
                        lockButton.setSelected(false);
                        resetButtonStates();
                    }
                    return true;
                }
            });

            unlockButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {

                        boolean isBleUsed = BleController.isReady();
                        boolean isBltOn = BleController.isBleUseEnabled();
                        if (isBleUsed && BleController.isJokerManConfirmed()) {
                            BleController.isJokerEnabled();
                        }
                        // Same as lockButton, for CMD_BLE_UNLOCK and onClickUnlock.
                        if (!isBltOn)
                            onClickUnlock();
                        else {
                            if (!touchActive) {
                                progressBarButtons.startCommand (CMD_BLE_UNLOCK);
                                unlockButton.setSelected(true);
                                touchActive = true;
                                connectedAtPress = BleController.connected;
                            }
                        }
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP) {
                        unlockButton.setSelected(false);
                        resetButtonStates();
                        if (touchActive) {
                            touchActive = false;
                            showLongPressHint();
                        }
                    }

                    Rect rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    int x = (int) event.getX() + v.getLeft();
                    int y = (int) event.getY() + v.getTop();
                    if (!rect.contains(x, y)) {
                        unlockButton.setSelected(false);
                        resetButtonStates();
                    }
                    return true;
                }
            });

            alarmStateIcon.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onClickAlarmState();
                        }
                    });
            alarmingIcon.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onClickAlarming();
                        }
                    });

            // Swipe up or down steps to the next or previous vehicle; swipe left and right open
            // the menu through MainActivity.openMenu with true and false as first argument
            // respectively.
            swipeListener = new SwipeGestureListener(getActivity()) {
                @Override
                public void onSwipeDown() {
                    switchToPreviousVehicle();
                }

                @Override
                public void onSwipeRight() {
                    MainActivity.instance.openMenu(false, false);
                }

                @Override
                public void onSwipeLeft() {
                    MainActivity.instance.openMenu(true, false);
                }

                @Override
                public void onSwipeUp() {
                    switchToNextVehicle();
                }
            };
            // onTouch of this fragment feeds the swipe detector and returns false, so the click
            // and long-click listeners below still get the same events.
            homeDisplayLayout.setOnTouchListener(this);
            homeDisplayLayout.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onClickDisplay();
                        }
                    });
            homeDisplayLayout.setOnLongClickListener(
                    new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            onLongClickDisplay();
                            return false;
                        }
                    });

            // checkCarsEntered runs only when the app is not code protected.
            if (!AppSettings.isAppCodeProtected) {
                MainActivity.instance.checkCarsEntered();
            }
            // Restores a running parking meter: the flag that shows it on the display and its
            // saved start time; parkingActive below is set from the same preference.
            if (ParkingMeterFragment.isStartedInPrefs()) {
                parkometerEnabled = true;
                ParkingMeterFragment.loadStartTime(MainActivity.instance);
            }

            if (HistoryStore.entries.size() < 0) {
                if (displayMode == 3) {
                    displayMode = 1;
                }
            }
            ParkingMeterFragment.parkingActive = ParkingMeterFragment.isStartedInPrefs();
            refreshHomeDisplay();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logWarning(MainActivity.LOG_TAG, "HomeFragment EXCEPTION:" + e.toString());
        }
    }

    void onClickDisplay()
    {
        Logger.logInfo(MainActivity.LOG_TAG, "HomeFragment onClick_display()");

        // A tap more than 500 ms after the previous one restarts the count at 1, a quicker one
        // increments it: taps at 0, 300 and 1000 ms give 1, 2, 1.
        long currentTime = System.currentTimeMillis();
        long deltaTime = currentTime - lastDisplayClickTime;
        lastDisplayClickTime = currentTime;
        if (deltaTime > 500)
            displayClickCount = 1;
        else
            displayClickCount++;
    }

    // a double tap followed by a long press opens the hidden screen
    void onLongClickDisplay()
    {
        Logger.logInfo(MainActivity.LOG_TAG, "HomeFragment onClickLong_display()");
        // The long click fires while the finger is still down, before that press's own click, so a
        // double tap followed by a held press sees exactly 2. Any count resets to 0 afterwards.
        if (displayClickCount == 2)
            FragmentNavigator.openServiceScreen(MainActivity.instance);
        displayClickCount = 0;
    }

    void onClickAlarmState()
    {
        Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment onClick_AlarmState()");

        // Priority: arming while not yet armed, then armed, otherwise disarmed.
        int resId = R.string.STR_ALARM_STATE_DISARMED;
        if (AppSettings.moduleStatus.arming && !AppSettings.moduleStatus.armed)
            resId = R.string.STR_ALARM_STATE_ARMING;
        else if (AppSettings.moduleStatus.armed)
            resId = R.string.STR_ALARM_STATE_ARMED;
        showThrottledResToast(resId);
    }

    void onClickAlarming()
    {
        Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment onClick_Alarming()");

        // Shows nothing when the status does not report alarming.
        if (AppSettings.moduleStatus.alarming)
            showThrottledResToast(R.string.STR_ALARM_STATE_ALARMING);
    }

    void onClickBleUse()
    {
        Logger.logWarning(MainActivity.LOG_TAG, "HomeFragment onClick_BLEUse()");

        long currentTime = System.currentTimeMillis();
        // Ignores repeats within 1000 ms of the last accepted tap.
        if ((currentTime - lastBleClickTime) < 1000)
            return;
        lastBleClickTime = currentTime;
        try {
            String connectText = "";
            String notPairedText = "";
            String keyFobDisabledText = "";
            if (MainActivity.cars.size() == 0) {
                showThrottledToast(MainActivity.instance.getResources().getString(R.string.STR_ACTIVE_CAR_TITLE_WHEN_NO_CARS));
                return;
            }
            else {
                // Toggles BLE use for the active vehicle; lastCommandTime is zeroed on every
                // toggle.
                boolean isBltOn = BleController.isBleUseEnabled();
                // enabling BLE use requires the command preconditions
                if (!isBltOn) {
                    if (!MainActivity.canSendCommand())
                        return;
                }

                HomeFragment.lastCommandTime = 0;

                if (!isBltOn) {
                    connectText = MainActivity.instance.getResources().getString(R.string.STR_BLE_USE_ENABLED);
                    Toast.makeText(MainActivity.instance, connectText, Toast.LENGTH_SHORT).show();
                } else {
                    connectText = MainActivity.instance.getResources().getString(R.string.STR_BLE_USE_DISABLED);
                    Toast.makeText(MainActivity.instance, connectText, Toast.LENGTH_SHORT).show();
                }

                // The inverted value is stored per vehicle and saved, then the user is warned when
                // the vehicle is not paired, or else when neither joker nor pilot function is
                // enabled.
                BleController.setBleUseForVehicle(MainActivity.instance, !isBltOn, MainActivity.getActiveCarId());
                AppSettings.saveSettings(MainActivity.instance);
                if (BleController.getPairedIndexForVehicleId(MainActivity.instance, MainActivity.getActiveCarId()) < 0) {
                    notPairedText = MainActivity.instance.getResources().getString(R.string.STR_BLE_VEHICLE_EDIT_NOT_PAIRED_MESSAGE).replace("#vehicleName#", MainActivity.getActiveCarName());
                    CarsFragment.showToast(notPairedText);
                } else if (!BleController.isJokerEnabled() && !BleController.isPilotFunctionEnabled()) {
                    keyFobDisabledText = MainActivity.instance.getResources().getString(R.string.STR_BLE_NO_JOKER_OR_KEYFOB_ENABLED).replace("#vehicleName#", MainActivity.getActiveCarName());
                    CarsFragment.showToast(keyFobDisabledText);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logWarning(MainActivity.LOG_TAG, "HomeFragment onClick_useBT() Exception:" + e);
        }
        // The no-vehicles return skips these refreshes; after an exception they still run.
        refreshCommandButtons();
        refreshDs700Status();
    }

    void onClickLock()
    {
        Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment onClick_Lock()");
    }

    void onClickUnlock()
    {
        Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment onClick_Unlock()");
    }

    void showProgrammerDialog()
    {
        try {
            AppDialog dialog = new AppDialog(MainActivity.instance, true);
            String message = getString(R.string.STR_DS700_PROGRAMMER_CONNECTED_DESCRIPTION);

            dialog.setMessage(message);
            dialog.setNegativeButton(android.R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            // The dialog can only be closed through its button, not by tapping outside it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.showOverlay();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void onClickProgrammer()
    {
        // The programmer dialog opens only while the status reports allOnes, the state
        // getDs700StatusText shows as programmer connected.
        if (AppSettings.moduleStatus.allOnes)
            showProgrammerDialog();
    }

    void onClickBattery()
    {
        if (MainActivity.cars.size() == 0)
        {
            showThrottledResToast(R.string.STR_ACTIVE_CAR_TITLE_WHEN_NO_CARS);
        }
        else {
            // Shows a fixed resource text, not the voltage value.
            int resId = R.string.STR_DS700_BATTERY_VOLTAGE;

            showThrottledResToast(resId);
        }
    }

    void onClickIgnition()
    {
        String descriptionText = "";
        if (MainActivity.cars.size() == 0) {
            showThrottledResToast(R.string.STR_ACTIVE_CAR_TITLE_WHEN_NO_CARS);
        }
        else {
            // Chosen from the shared status without checking whether a status frame was parsed.
            int resId = AppSettings.moduleStatus.isIgnitionOn ? R.string.STR_DS700_IGNITION_ON : R.string.STR_DS700_IGNITION_OFF;
            descriptionText = getString(resId);
            if (descriptionText.length() > 0)
                showThrottledToast(descriptionText);
        }
    }

    void onClickImmo()
    {
        String descriptionText = "";

        if (MainActivity.cars.size() == 0)
        {
            showThrottledResToast(R.string.STR_ACTIVE_CAR_TITLE_WHEN_NO_CARS);
        }
        else
        {
            // Empty text, for example before the first status frame, shows no toast.
            descriptionText = getDs700StatusText(MainActivity.instance);
            if (descriptionText.length() > 0)
                showThrottledToast(descriptionText);
        }
    }

    void onClickLowBattery()
    {
        String descriptionText = "";

        if (MainActivity.cars.size() == 0)
        {
            showThrottledResToast(R.string.STR_ACTIVE_CAR_TITLE_WHEN_NO_CARS);
        }
        else
        {
            int resId = R.string.STR_DS700_LOW_BATTERY_IN_JOKER;

            descriptionText = getString(resId);
            if (descriptionText.length() > 0)
                showThrottledToast(descriptionText);
        }
    }

    void onClickTemperature()
    {
        if (MainActivity.cars.size() == 0)
        {
            showThrottledResToast(R.string.STR_ACTIVE_CAR_TITLE_WHEN_NO_CARS);
        }
        else
        {
            String message = "";

            // 0x80 (-128 as a signed byte) means no temperature reading
            String temperatureDegreeCentigrade = (AppSettings.moduleStatus.parsed && AppSettings.moduleStatus.temperature != (byte) 0x80) ? (" " + AppSettings.moduleStatus.temperature + "°C") : "";
            // With temperature 21 and a parsed status this reads the label plus " 21°C"; otherwise
            // the label alone.
            message = getString(R.string.STR_DS700_TEMPERATURE) + temperatureDegreeCentigrade;
            if (message.length() > 0)
                showThrottledToast(message);
        }
    }

    void onClickJokerManualAuth()
    {
        Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment onClick_JokerManAuth()");
        try {
            long currentTime = System.currentTimeMillis();
            // Repeats within 5000 ms, inclusive, are dropped. The method only explains by toast
            // why manual authorization was not started: BLE use off for the vehicle, or manual
            // joker authorization not ready, confirmed or enabled; nothing is sent.
            if ((currentTime - lastManualAuthTime) <= 5000) {
                return;
            }
            lastManualAuthTime = currentTime;
            if (MainActivity.cars.size() == 0) {
                showThrottledResToast(R.string.STR_ACTIVE_CAR_TITLE_WHEN_NO_CARS);
            }
            else {
                boolean isBltUsed = BleController.isReady();
                boolean isBltOn = BleController.isBleUseEnabled();
                boolean isEnabled = isBltUsed && BleController.isJokerManConfirmed() && BleController.isJokerEnabled();

                if (!isBltOn)
                    showThrottledToast(MainActivity.instance.getResources().getString(R.string.STR_CAR_EDIT_BLE_INFO_USE_BT_OFF).replace("#vehicleName#", MainActivity.getActiveCarName()));
                else if (!isEnabled) {
                    showThrottledResToast(R.string.STR_BLE_JOKER_MAN_AUTH_DISABLED);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void onClickShowMenuButtons()
    {
        Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment onClick_ShowMenuButtons()");

        // Opening the right menu is refused while the left menu overlay exists.
        if (menuLeftLayout != null)
            return;
        showRightMenu(MainActivity.instance);
    }

    void onClickShowMenuLeft()
    {
        Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment onClick_ShowMenuLeft()");
        if (menuButtonsLayout != null)
            return;
        try {
            // For a host where isActiveVehicleHostDS700 is true, the left menu needs BLE use on
            // and a status that is parsed or allOnes; otherwise it stays closed, with a toast only
            // in the BLE-off case.
            if (AppSettings.isActiveVehicleHostDS700(MainActivity.instance)) {
                if (!BleController.isBleUseEnabled()) {
                    showThrottledToast(MainActivity.instance.getResources().getString(R.string.STR_CAR_EDIT_BLE_INFO_USE_BT_OFF).replace("#vehicleName#", MainActivity.getActiveCarName()));
                    return;
                }
                if (!AppSettings.moduleStatus.parsed && !AppSettings.moduleStatus.allOnes)
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment onClick_ShowMenuLeft() Exception: " + e);
        }
        showLeftMenu(MainActivity.instance);
        // Opening the menu starts a host and bonded-list fetch on the next timer tick, and
        // prevBleCommState = -1 forces the entry actions; a fetch already in that state is not
        // restarted.
        if (bleCommState != BLE_COMM_STATE_GET_BONDED_DEVICES) {
            bleCommState = BLE_COMM_STATE_GET_BONDED_DEVICES;
            getBondedStartTime = System.currentTimeMillis();
            prevBleCommState = -1;
        }
    }

    void resetButtonStates()
    {
        // Called on every release or move outside a control: cancels the progress, re-enables all
        // five command controls and restores their alpha through refreshCommandButtons.
        progressBarButtons.reset();

        try {
            lockBackground.setEnabled(true);
            unlockBackground.setEnabled(true);
            manualAuthButton.setEnabled(true);
            lockButton.setEnabled(true);
            unlockButton.setEnabled(true);
            refreshCommandButtons();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onModuleEvent(int code, String name, String address)
    {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.logWarning(MainActivity.LOG_TAG, "HomeFragment onActivityCreated()");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment onCreate()");
    }

    /**
     * parses the bonded peripherals list sent by the central module
     */
    void parseCentralDataBondedList(byte[] data)
    {
        try {
            // Frames start with 124 and data[1] is the frame sequence: 0 is the header, -1 the
            // last frame, any other value a record frame. Record frames carry a record type in
            // data[2]: type 1 holds a 12-byte name in data[3..14], type 2 a peripheral that takes
            // the most recent name.
            if (data[0] != 124)
                return;
            if (data[1] != 0) {
                byte recordType = data[2];
                if (recordType != 0) {
                    if (recordType == 1) {
                        // The name is kept in peripheralName until a type 2 record uses it;
                        // String.trim strips padding spaces and any leading or trailing characters
                        // up to U+0020, including NUL bytes.
                        byte[] nameBytes = new byte[12];
                        for (int k = 0; k < 12; k++)
                            nameBytes[k] = data[k + 3];
                        peripheralName = new String(nameBytes).trim();
                    } else if (recordType == 2) {
                        int deviceType = data[3] & 0xff;
                        int slot = data[4] & 0xff;
                        boolean enabled = data[5] > 0;
                        // Bytes 6 to 9 form a little-endian 32-bit address printed as eight
                        // uppercase hex digits: 0x78, 0x56, 0x34, 0x12 give "12345678". Masking
                        // each shifted byte keeps sign extension from spilling into the other
                        // bytes.
                        String address = String.format("%08X",
                                Integer.valueOf((data[6] & 0xff) + (data[7] << 8 & 0xff00) + (data[8] << 16 & 0xff0000)
                                        + (data[9] << 24 & 0xff000000)));
                        // Flags are a little-endian 16-bit value: bytes 0x01, 0x02 give 0x0201,
                        // that is 513.
                        int flags = (data[10] & 0xff) + (data[11] << 8 & 0xff00);
                        boolean found = false;
                        try {
                            if (peripheralsInModule.size() > 0) {
                                Iterator iterator = peripheralsInModule.iterator();
                                while (iterator.hasNext()) {
                                    // Duplicates are detected by address alone, ignoring case, so
                                    // a repeated peripheral keeps the name, type, slot and flags
                                    // of its first record.
                                    if (address.equalsIgnoreCase(((RawRecord) iterator.next()).label)) {
                                        found = true;
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.logInfo(MainActivity.LOG_TAG, "BTCActivity parseCentralData_BondedList() Exception:" + e);
                        }
                        if (!found) {
                            RawRecord peripheral = new RawRecord(peripheralName);
                            peripheral.typeId = deviceType;
                            peripheral.statusId = slot;
                            peripheral.enabled = enabled;
                            peripheral.label = address;
                            peripheral.flags = flags;
                            peripheralsInModule.add(peripheral);
                        }
                    }
                }
                // -1 marks the last frame of the list
                if (data[1] == -1) {
                    // Clearing bondedInProgress is what bleTimerTask waits for to leave
                    // GET_BONDED_DEVICES.
                    bondedInProgress = false;
                    Logger.logInfo(MainActivity.LOG_TAG, "HomeFragment parseCentralData_BondedList()  vPeripheralsInModule.size(): " + peripheralsInModule.size());
                    if (peripheralsInModule.size() > 0) {
                        for (int i = 0; i < peripheralsInModule.size(); i++) {
                            RawRecord peripheral = peripheralsInModule.get(i);
                            Logger.logInfo(MainActivity.LOG_TAG, "HomeFragment parseCentralData_BondedList() " + peripheral.code);
                        }
                    }
                    if (menuLeftLayout != null && MainActivity.instance != null) {
                        menuLeftLayout.refreshStatusViews();
                    }
                } else {
                    // Each non-final frame asks for the next one, so the list is pulled one frame
                    // per reply.
                    requestBondedDevicesNext();
                }
            } else {
                // The header frame carries three version bytes, joined as for example "1.2.3",
                // empties the list and asks for the first record frame.
                AppSettings.moduleStatus.btFirmwareVersion = data[2] + "." + data[3] + "." + data[4];
                peripheralsInModule.clear();
                requestBondedDevicesNext();
            }
            // Runs for every frame of this kind, header or record, so the transmit icon stays lit
            // during a list transfer.
            updateStatusCommIndicator();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo(MainActivity.LOG_TAG, "HomeFragment parseCentralData_BondedList()  Exception:" + e);
        }
    }

    void onStatusData(byte[] data)
    {
        // Parses into the shared AppSettings.moduleStatus on the calling thread; only the name
        // refresh is posted to the UI thread.
        AppSettings.moduleStatus.parse(data);
        try {
            MainActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshActiveVehicleInfo();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void requestBleRefresh()
    {
        long currentTime = System.currentTimeMillis();
        // All three conditions must hold: last command under 1000 ms ago, bleRefreshEnabled, and
        // last reconnect over 4000 ms ago. Command at 10 000 ms, last reconnect at 5 000 ms: a
        // tick at 10 500 ms reconnects, a tick at 11 000 ms does not, because 1000 is not below
        // 1000.
        if (currentTime - lastCommandTime < bleQueryIntervalMs && bleRefreshEnabled && currentTime - lastReconnectTime > bleReconnectIntervalMs) {
            lastReconnectTime = System.currentTimeMillis();
            MainActivity.instance.refreshActiveCarConnection();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment onCreateView()");
        // jokerVehicleFlag is set when the active car's deviceTypeCode is 511; the index is
        // bounds-checked before the list is read.
        if (MainActivity.cars.size() > 0) {
            int index = MainActivity.activeCarIndex;
            if (index >= 0 && index < MainActivity.cars.size() && MainActivity.cars.get(MainActivity.activeCarIndex).deviceTypeCode == 511) {
                jokerVehicleFlag = true;
            }
        }
        currentInstance = this;
        if (MainActivity.instance != null) {
            // The app locale is applied before inflation so the layout's strings use it.
            AppSettings.setLocale(MainActivity.instance, AppSettings.appLocale);
        }
        View view;
        try {
            view = inflater.inflate(R.layout.fragment_home, container, false);
        } catch (Exception e) {
            Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment onCreateView() Exception");
            Logger.logError(MainActivity.LOG_TAG, "HomeFragment onCreateView() Exception e:" + e.toString());
            e.printStackTrace();
            // On an inflation failure the fragment returns null and has no view.
            view = null;
        }
        return view;
    }

    @Override
    public void onDestroy()
    {
        Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment onDestroy()");
        // Cancels a refresh timer still running so its thread stops with the fragment.
        if (refreshTimer != null) {
            Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment onDestroy() timerRefreshTimeView.cancel()");
            refreshTimer.cancel();
            refreshTimer = null;
        }
        super.onDestroy();
    }

    void refreshCommandButtons()
    {
        try {
            boolean isDs700 = AppSettings.isActiveVehicleHostDS700(MainActivity.instance);
            boolean isBleUsed = BleController.isReady();
            boolean isBltOn = BleController.isBleUseEnabled();
            if (isBleUsed && BleController.isPilotFunctionEnabled()) {
            }
            boolean isManAuthEnabled = isBleUsed && BleController.isJokerManConfirmed() && BleController.isJokerEnabled();
            // The manual authorization control is fully opaque only when BLE use is on and manual
            // joker authorization is ready, confirmed and enabled; otherwise 0.5.
            float alpha = (isBltOn && isManAuthEnabled) ? 1.0f : 0.5f;
            // Only hosts where isActiveVehicleHostDS700 is true show the left menu button, dimmed
            // to 0.5 until BLE use is on and a status is parsed; the right menu button stays
            // invisible in both cases.
            if (isDs700) {
                menuLeftButton.setVisibility(View.VISIBLE);
                menuRightButton.setVisibility(View.INVISIBLE);
                menuLeftButton.setAlpha((isBltOn && AppSettings.moduleStatus.parsed) ? 1.0f : 0.5f);
            } else {
                menuLeftButton.setVisibility(View.INVISIBLE);
                menuRightButton.setVisibility(View.INVISIBLE);
            }
            if (isNexus5X() && alpha == 1.0f)
                manualAuthButton.setAlpha(0.99f);
            else
                manualAuthButton.setAlpha(alpha);
            // With BLE use on, lock and unlock stay at 0.99 whatever the authorization state; with
            // it off they take the manual authorization alpha, which is then 0.5.
            if (isBltOn) {
                lockButton.setAlpha(0.99f);
                unlockButton.setAlpha(0.99f);
            } else {
                lockButton.setAlpha(alpha);
                unlockButton.setAlpha(alpha);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment refreshButtons() Exception: " + e);
        }
        // Outside the try, so the switch is refreshed even when the button update fails.
        refreshBtSwitch();
    }

    void refreshImmoIcon()
    {
        try {
            immoStateIcon.setVisibility(View.VISIBLE);
            int authorizedRes;
            int waitingRes;
            int valetRes;
            int blockedRes;
            // Picks the small or normal drawable set first; the status then decides which of the
            // four images to show.
            if (isNexus5X()) {
                authorizedRes = R.drawable.ds700_immo_authorized_small;
                waitingRes = R.drawable.ds700_immo_waitingforsignalling_small;
                valetRes = R.drawable.ds700_valet_small;
                blockedRes = R.drawable.ds700_immo_engine_blocked_small;
            } else {
                authorizedRes = R.drawable.ds700_immo_authorized;
                waitingRes = R.drawable.ds700_immo_waitingforsignalling;
                valetRes = R.drawable.ds700_valet;
                blockedRes = R.drawable.ds700_immo_engine_blocked;
            }
            BleStatusParser status = AppSettings.moduleStatus;
            int resId;
            // With hijack mode on but hijack not active: valet, then hijack waiting (blinking),
            // hijack signalling (blocked), otherwise authorized. Otherwise: valet, any waiting
            // state or signalling 5 (blinking), engine blocked, any authorized flag; if none
            // applies the method returns and the icon keeps its image. Blinking alternates blocked
            // and waiting images as blinkPhase flips each 500 ms tick.
            if (status.hijackMode && !status.hijackActive) {
                if (status.isValetMode)
                    resId = valetRes;
                else if (status.hijackWaiting)
                    resId = blinkPhase ? blockedRes : waitingRes;
                else if (status.hijackSignalling)
                    resId = blockedRes;
                else
                    resId = authorizedRes;
            } else {
                if (status.isValetMode)
                    resId = valetRes;
                else if (status.immoWaitingForSignalling || status.hijackWaiting || status.immoSignalling5)
                    resId = blinkPhase ? blockedRes : waitingRes;
                else if (status.engineBlocked)
                    resId = blockedRes;
                else if (status.immoAuthorized1 || status.immoAuthorized2 || status.immoAuthorized3)
                    resId = authorizedRes;
                else
                    return;
            }
            immoStateIcon.setImageResource(resId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void refreshDs700Status()
    {
        try {
            // The programmer banner fades in over 500 ms while allOnes is reported and fades out
            // otherwise.
            float programmerAlpha = AppSettings.moduleStatus.allOnes ? 1.0f : 0.0f;
            programmerConnectedLayout.animate().setDuration(500).alpha(programmerAlpha);
            BleStatusParser status = AppSettings.moduleStatus;
            float alpha;
            // Status icons are fully opaque only with a parsed, non-allOnes status, a present
            // device and BLE use on; otherwise they are dimmed to 0.5, or 0.35 in dark mode.
            if (status.parsed && !status.allOnes && BleController.hasBluetoothDevice(MainActivity.getActiveCarId()) && BleController.isBleUseEnabled())
                alpha = 1.0f;
            else if (!MainActivity.isDarkMode())
                alpha = 0.5f;
            else
                alpha = 0.35f;
            immoStateIcon.animate().setDuration(300).alpha(alpha);
            batteryVoltageText.animate().setDuration(300).alpha(alpha);
            batteryIcon.animate().setDuration(300).alpha(alpha);
            ignitionIcon.animate().setDuration(300).alpha(alpha);
            temperatureIcon.animate().setDuration(300).alpha(alpha);
            temperatureText.animate().setDuration(300).alpha(alpha);
            battLowJokerIcon.animate().setDuration(300).alpha(alpha);
            battLowJokerBattIcon.animate().setDuration(300).alpha(alpha);
            ledIcon.animate().setDuration(300).alpha(alpha);
            updateDs700Visibility();
            boolean showAllOpen = true;
            // The alarm indicators are only updated under the same condition updateDs700Visibility
            // uses to show them.
            if (AppSettings.isShowLockUnlockButtons || AppSettings.isActiveVehicleHostDS710(MainActivity.instance)) {
                alarmStateLayout.animate().setDuration(300).alpha(alpha);
                BleStatusParser alarmStatus = AppSettings.moduleStatus;
                // While arming, a blink loop starts once, guarded by alarmStateBlinking: its end
                // action alternates between alpha 0.05 and 1 every 500 ms and re-registers itself.
                // ViewPropertyAnimator runs an end action only when an animation ends normally, so
                // the cancel in the other branches stops the loop.
                if (alarmStatus.arming) {
                    alarmStateIcon.setImageResource(R.drawable.icon_lock_white);
                    if (!alarmStateBlinking) {
                        alarmStateBlinking = true;
                        alarmStateIcon.animate().setDuration(500).alpha(0.0f).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ViewPropertyAnimator animator;
                                    if (alarmStateIcon.getAlpha() == 1.0f)
                                        animator = alarmStateIcon.animate().setDuration(500).alpha(0.05f);
                                    else
                                        animator = alarmStateIcon.animate().setDuration(500).alpha(1.0f);
                                    animator.withEndAction(this);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } else if (!alarmStatus.armed && !alarmStatus.alarming) {
                    // Neither armed nor alarming gives the open lock icon, steady; armed or
                    // alarming gives the closed lock icon, steady.
                    alarmStateBlinking = false;
                    alarmStateIcon.animate().cancel();
                    alarmStateIcon.setAlpha(1.0f);
                    alarmStateIcon.setImageResource(R.drawable.icon_unlock_white);
                } else {
                    alarmStateBlinking = false;
                    alarmStateIcon.animate().cancel();
                    alarmStateIcon.setAlpha(1.0f);
                    alarmStateIcon.setImageResource(R.drawable.icon_lock_white);
                }
                alarmingLayout.animate().setDuration(300).alpha(alpha);
                // Alarming starts the same kind of blink loop on alarmingIcon and, once per loop
                // start, plays the alarm sound when isPlayAlarm is set; when alarming ends the
                // icon is hidden, the loop cancelled and the sound stopped.
                if (AppSettings.moduleStatus.alarming) {
                    alarmingIcon.setVisibility(View.VISIBLE);
                    alarmingIcon.setAlpha(1.0f);
                    if (!alarmingBlinking) {
                        alarmingBlinking = true;
                        alarmingIcon.animate().setDuration(500).alpha(0.0f).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ViewPropertyAnimator animator;
                                    if (alarmingIcon.getAlpha() == 1.0f)
                                        animator = alarmingIcon.animate().setDuration(500).alpha(0.05f);
                                    else
                                        animator = alarmingIcon.animate().setDuration(500).alpha(1.0f);
                                    animator.withEndAction(this);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        if (AppSettings.isPlayAlarm) {
                            Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment refreshDS700Status() AppSettings.playAlarm");
                            AppSettings.playAlarm(MainActivity.instance, 0);
                        }
                    }
                } else {
                    alarmingIcon.setVisibility(View.INVISIBLE);
                    alarmingIcon.animate().cancel();
                    alarmingBlinking = false;
                    if (AppSettings.isPlayAlarm) {
                        AppSettings.stopAlarmSound();
                    }
                }
            }
            // The voltage text appears only with a parsed status.
            BleStatusParser voltageStatus = AppSettings.moduleStatus;
            if (voltageStatus.parsed)
                batteryVoltageText.setText(voltageStatus.voltageText);
            else
                batteryVoltageText.setText("");
            // positions of the status icons are relative to the vehicle image size
            if (vehicleImage.getWidth() != 0) {
                RelativeLayout.LayoutParams ledParams = (RelativeLayout.LayoutParams) ledIcon.getLayoutParams();
                // Margins scale with the drawn vehicle image. For a 1012 x 689 image the LED lands
                // at left 506 - 210 = 296 and top 344 + 60720/689 = 344 + 88 = 432, both offsets
                // taken from the width. Before layout the width is 0 and the margins are left
                // unchanged.
                ledParams.setMargins(vehicleImage.getWidth() / 2 - vehicleImage.getWidth() * 210 / 1012,
                        vehicleImage.getHeight() / 2 + vehicleImage.getWidth() * 60 / 689, 0, 0);
                ledIcon.setLayoutParams(ledParams);
                RelativeLayout.LayoutParams temperatureParams = (RelativeLayout.LayoutParams) temperatureIcon.getLayoutParams();
                temperatureParams.setMargins(vehicleImage.getWidth() / 2 - vehicleImage.getWidth() * 215 / 1012,
                        vehicleImage.getHeight() / 2 - vehicleImage.getWidth() * 80 / 689, 0, 0);
                temperatureIcon.setLayoutParams(temperatureParams);
                RelativeLayout.LayoutParams ignitionParams = (RelativeLayout.LayoutParams) ignitionIcon.getLayoutParams();
                ignitionParams.setMargins(vehicleImage.getWidth() / 2 - vehicleImage.getWidth() * 400 / 1012, 0, 0, 0);
                ignitionIcon.setLayoutParams(ignitionParams);
                RelativeLayout.LayoutParams immoParams = (RelativeLayout.LayoutParams) immoStateIcon.getLayoutParams();
                immoParams.setMargins(vehicleImage.getWidth() / 2 - vehicleImage.getWidth() * 2 / 1012, 0, 0, 0);
                immoStateIcon.setLayoutParams(immoParams);
            } else {
                Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment refreshDS700Status() NOT correct layouts, ivDS700Vehicle.getWidth() == 0");
            }
            // A temperature of 0x80 (-128) hides both the icon and the text. Any other value shows them,
            // with empty text while the status is not valid.
            if (AppSettings.moduleStatus.temperature == (byte) 0x80) {
                temperatureIcon.setVisibility(View.INVISIBLE);
                temperatureText.setVisibility(View.INVISIBLE);
            } else {
                temperatureIcon.setVisibility(View.VISIBLE);
                temperatureText.setVisibility(View.VISIBLE);
                if (AppSettings.moduleStatus.parsed) {
                    String temperature = AppSettings.moduleStatus.temperature + "°C";
                    temperatureText.setText(temperature);
                } else {
                    temperatureText.setText("");
                }
            }
            refreshImmoIcon();
            ignitionIcon.setImageResource(AppSettings.moduleStatus.isIgnitionOn ? R.drawable.ds700_ignition : R.drawable.ds700_ignition_off);
            BleStatusParser doorStatus = AppSettings.moduleStatus;
            // showAllOpen stays true only when door status is available, allDoorsOpen is set and
            // none of the six single open flags is; then every part is drawn open. Any single flag
            // switches to per-part images.
            if (!doorStatus.doorsStatusAvailable || !doorStatus.allDoorsOpen || doorStatus.doorFrontLeftOpen || doorStatus.doorFrontRightOpen
                    || doorStatus.doorRearLeftOpen || doorStatus.doorRearRightOpen || doorStatus.trunkOpen || doorStatus.bonnetOpen)
                showAllOpen = false;
            vehicleImage.setVisibility(View.VISIBLE);
            doorFrontLeftImage.setVisibility(View.VISIBLE);
            doorFrontRightImage.setVisibility(View.VISIBLE);
            doorRearLeftImage.setVisibility(View.VISIBLE);
            doorRearRightImage.setVisibility(View.VISIBLE);
            trunkImage.setVisibility(View.VISIBLE);
            bonnetImage.setVisibility(View.VISIBLE);
            if (isNexus5X())
                vehicleImage.setImageResource(R.drawable.ds700_vehicle_small);
            else
                vehicleImage.setImageResource(R.drawable.ds700_vehicle);
            if (isNexus5X()) {
                if (showAllOpen) {
                    doorFrontLeftImage.setImageResource(R.drawable.ds700_vehicle_open_fl_small);
                    doorFrontRightImage.setImageResource(R.drawable.ds700_vehicle_open_fr_small);
                    doorRearLeftImage.setImageResource(R.drawable.ds700_vehicle_open_rl_small);
                    doorRearRightImage.setImageResource(R.drawable.ds700_vehicle_open_rr_small);
                    trunkImage.setImageResource(R.drawable.ds700_vehicle_open_trunk_small);
                    bonnetImage.setImageResource(R.drawable.ds700_vehicle_open_bonnet_small);
                    // Returns from the method; the door images are its last step, so nothing
                    // further is skipped.
                    return;
                }
                doorFrontLeftImage.setImageResource(AppSettings.moduleStatus.doorFrontLeftOpen ? R.drawable.ds700_vehicle_open_fl_small : R.drawable.ds700_vehicle_closed_fl_small);
                doorFrontRightImage.setImageResource(AppSettings.moduleStatus.doorFrontRightOpen ? R.drawable.ds700_vehicle_open_fr_small : R.drawable.ds700_vehicle_closed_fr_small);
                doorRearLeftImage.setImageResource(AppSettings.moduleStatus.doorRearLeftOpen ? R.drawable.ds700_vehicle_open_rl_small : R.drawable.ds700_vehicle_closed_rl_small);
                doorRearRightImage.setImageResource(AppSettings.moduleStatus.doorRearRightOpen ? R.drawable.ds700_vehicle_open_rr_small : R.drawable.ds700_vehicle_closed_rr_small);
                trunkImage.setImageResource(AppSettings.moduleStatus.trunkOpen ? R.drawable.ds700_vehicle_open_trunk_small : R.drawable.ds700_vehicle_closed_trunk_small);
                bonnetImage.setImageResource(AppSettings.moduleStatus.bonnetOpen ? R.drawable.ds700_vehicle_open_bonnet_small : R.drawable.ds700_vehicle_closed_bonnet_small);
            } else {
                if (showAllOpen) {
                    doorFrontLeftImage.setImageResource(R.drawable.ds700_vehicle_open_fl);
                    doorFrontRightImage.setImageResource(R.drawable.ds700_vehicle_open_fr);
                    doorRearLeftImage.setImageResource(R.drawable.ds700_vehicle_open_rl);
                    doorRearRightImage.setImageResource(R.drawable.ds700_vehicle_open_rr);
                    trunkImage.setImageResource(R.drawable.ds700_vehicle_open_trunk);
                    bonnetImage.setImageResource(R.drawable.ds700_vehicle_open_bonnet);
                    return;
                }
                doorFrontLeftImage.setImageResource(AppSettings.moduleStatus.doorFrontLeftOpen ? R.drawable.ds700_vehicle_open_fl : R.drawable.ds700_vehicle_closed_fl);
                doorFrontRightImage.setImageResource(AppSettings.moduleStatus.doorFrontRightOpen ? R.drawable.ds700_vehicle_open_fr : R.drawable.ds700_vehicle_closed_fr);
                doorRearLeftImage.setImageResource(AppSettings.moduleStatus.doorRearLeftOpen ? R.drawable.ds700_vehicle_open_rl : R.drawable.ds700_vehicle_closed_rl);
                doorRearRightImage.setImageResource(AppSettings.moduleStatus.doorRearRightOpen ? R.drawable.ds700_vehicle_open_rr : R.drawable.ds700_vehicle_closed_rr);
                trunkImage.setImageResource(AppSettings.moduleStatus.trunkOpen ? R.drawable.ds700_vehicle_open_trunk : R.drawable.ds700_vehicle_closed_trunk);
                bonnetImage.setImageResource(AppSettings.moduleStatus.bonnetOpen ? R.drawable.ds700_vehicle_open_bonnet : R.drawable.ds700_vehicle_closed_bonnet);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment refreshDS700Status() Exception:" + e.toString());
        }
    }

    void refreshHomeDisplay()
    {
        try {
            displayTimeText.requestFocus();
            int mode = displayMode;
            // after leaving the history display keep the display empty for a few cycles
            if (mode != 2 && prevDisplayMode == 2)
                displayCountdown = 3;
            // Leaving mode 2 sets the countdown to 3, so the next three mode-1 refreshes blank the
            // time and date; at the timer's 500 ms period that is about 1.5 s.
            prevDisplayMode = mode;
            String dateText = AppSettings.getCurrentDate();
            String timeText = AppSettings.getCurrentTime();
            int currentMode = displayMode;
            // In every mode a host where isActiveVehicleHostDS700 is true just shows time and date
            // and returns, leaving the parking meter and please-wait views as they were.
            if (currentMode == 1) {
                if (AppSettings.isActiveVehicleHostDS700(MainActivity.instance)) {
                    displayTimeText.setText(timeText);
                    displayDateText.setText(dateText);
                    return;
                }
                displayTimeText.setText(timeText);
                displayDateText.setText(dateText);
                int countdown = displayCountdown;
                boolean counting = countdown > 0;
                // A countdown of 3 blanks this refresh and leaves 2; the refresh that finds 0
                // shows the time again. counting keeps the parking meter hidden on the blanked
                // refreshes.
                if (countdown > 0) {
                    displayCountdown = countdown - 1;
                    displayTimeText.setText("");
                    displayDateText.setText("");
                }
                if (parkometerEnabled && !counting) {
                    parkometerIcon.setVisibility(View.VISIBLE);
                    parkometerText.setVisibility(View.VISIBLE);
                    parkometerText.setText(ParkingMeterFragment.formatRemaining());
                } else {
                    parkometerText.setVisibility(View.GONE);
                    parkometerIcon.setVisibility(View.GONE);
                }
                pleaseWaitText.setVisibility(View.GONE);
            } else if (currentMode == 2) {
                if (AppSettings.isActiveVehicleHostDS700(MainActivity.instance)) {
                    displayTimeText.setText(timeText);
                    displayDateText.setText(dateText);
                    return;
                }
                parkometerText.setVisibility(View.GONE);
                parkometerIcon.setVisibility(View.GONE);
                displayTimeText.setText("");
                displayDateText.setText("");
                pleaseWaitText.setVisibility(View.GONE);
            } else if (currentMode == 3) {
                if (AppSettings.isActiveVehicleHostDS700(MainActivity.instance)) {
                    displayTimeText.setText(timeText);
                    displayDateText.setText(dateText);
                    return;
                }
                // Reads entry 0 of HistoryStore.entries; an empty list throws, which the catch
                // logs, and the mode-3 views stay as they were.
                HistoryStore.HistoryEntry entry = (HistoryStore.HistoryEntry) HistoryStore.entries.get(0);
                lastHistoryCarName = entry.carName;
                lastHistoryEntryId = entry.entryId;
                displayTimeText.setText(displayTitle);
                displayDateText.setText(lastHistoryCarName);
                parkometerText.setVisibility(View.GONE);
                parkometerIcon.setVisibility(View.GONE);
                pleaseWaitText.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment refreshDisplay() Exception: " + e);
        }
    }

    void refreshImmoAfterVehicleChange()
    {
        try {
            // Only for hosts where isActiveVehicleHostDS700 is true: the status block fades in
            // from transparent over 700 ms, and 50 ms after the fade ends the status views are
            // refreshed from the current data.
            if (AppSettings.isActiveVehicleHostDS700(MainActivity.instance)) {
                homeStatusLayout.setAlpha(0.0f);
                homeStatusLayout.animate().setDuration(700).alpha(1.0f).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment refreshIMMOSatusAfterVehicleChange() call refreshDS700Status() ");
                                    refreshDs700Status();
                                }
                            }, 50);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment refreshIMMOSatusAfterVehicleChange() Exception: " + e);
        }
    }

    void refreshBtIcon()
    {
        try {
            boolean isBleUsed = BleController.isReady();
            // The icon is shown only when BleController is ready and BLE use is on for the
            // vehicle.
            boolean showIcon = isBleUsed && BleController.isBleUseEnabled();
            btIcon.setVisibility(showIcon ? View.VISIBLE : View.INVISIBLE);
            if (showIcon) {
                boolean transmitting = true;
                // Transmitting is shown while advertising has started without advertising2, or
                // while updateStatusCommIndicator marks recent data. A present device gets the
                // solid icon at full alpha, an absent one the light icon at 0.5.
                if ((!BleController.advertisingStarted || BleController.advertising2) && !commIndicatorActive)
                    transmitting = false;
                if (BleController.hasBluetoothDevice(MainActivity.getActiveCarId())) {
                    btIcon.setImageResource(transmitting ? R.drawable.icon_rw_tx : R.drawable.icon_rw);
                    btIcon.setAlpha(1.0f);
                } else {
                    btIcon.setImageResource(transmitting ? R.drawable.icon_rw_tx_light : R.drawable.icon_rw_light);
                    btIcon.setAlpha(0.5f);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment refreshIcon_BLE() Exception: " + e);
        }
    }

    void refreshJokerIcon()
    {
        try {
            jokerIcon.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment refreshIcons_JOKER() Exception: " + e);
        }
    }

    void refreshBtSwitch()
    {
        try {
            boolean isBltOn = BleController.isBleUseEnabled();
            // Icon and hint follow the active vehicle's BLE use setting; getString throws when the
            // fragment is detached, which the catch absorbs.
            btSwitchIcon.setImageResource(isBltOn ? R.drawable.switch_on : R.drawable.switch_off);
            String hint = isBltOn ? getString(R.string.STR_BUTTON_USE_BT_HINT_ON) : getString(R.string.STR_BUTTON_USE_BT_HINT_OFF);
            btSwitchHintText.setText(hint);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void requestBondedDevices()
    {
        Logger.logInfo(MainActivity.LOG_TAG, "HomeFragment sendCommandToModule_BTC_GetBonded()");
        // Sends nothing without BLE use; otherwise marks the fetch as running and starts the 3000
        // ms timeout clock checked in bleTimerTask.
        if (!BleController.isBleUseEnabled())
            return;
        BleController.sendGetBondedStart(MainActivity.instance, MainActivity.getActiveCarId());
        bondedInProgress = true;
        getBondedStartTime = System.currentTimeMillis();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment onPause()");
        try {
            refreshTimer.cancel();
            refreshTimer = null;
        } catch (Exception e) {
            // timer may not have been started
        }
    }

    void requestBondedDevicesNext()
    {
        if (!BleController.isBleUseEnabled())
            return;
        // Asks for the next frame of the bonded list; parseCentralDataBondedList calls it after
        // each non-final frame.
        BleController.sendGetBondedNextPacket(MainActivity.instance, MainActivity.getActiveCarId());
    }

    @Override
    public void onRefresh()
    {
        if (MainActivity.instance != null) {
            MainActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    @Override
    public void onPositionChosen(int selectedPosition)
    {
        Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment doCommand:" + selectedPosition);
        // touchActive is cleared first so the release that follows a completed press does not show
        // the long-press hint.
        touchActive = false;

        switch (selectedPosition) {
            case CMD_BLE_LOCK:
                doCommandBleLock(MainActivity.instance);
                break;
            case CMD_BLE_UNLOCK:
                doCommandBleUnlock(MainActivity.instance);
                break;
            case CMD_BLE_JOKER_AUTHORIZE:
                doCommandBleJokerAuth(MainActivity.instance);
                break;
            default:
                break;
        }
    }

    public void showLeftMenu(Activity activity)
    {
        Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment showMenuLeft()");
        try {
            // The overlay is static and built only once, then added over the activity content at
            // full size; later calls just show it again.
            if (menuLeftLayout == null) {
                new LinearLayout(activity);
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                menuLeftLayout = new MenuLeftLayout(activity);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                activity.addContentView(menuLeftLayout, params);
            }
            Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment showMenuButtons() menuButtonsLayout.getHeight(): " + menuLeftLayout.getHeight());
            menuLeftLayout.show();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment showMenuButtons EXCEPTION:" + e.toString());
        }
    }

    public void initViews()
    {
        Logger.logWarning(MainActivity.LOG_TAG, "HomeFragment init()");
        // From here on BleController delivers module callbacks to this fragment. Views are found
        // through the activity, so this must run after the fragment's view is attached, which
        // onStart arranges by posting it.
        BleController.stateListener = this;
        try {
            progressBarButtons = (ProgressBarButtons) getActivity().findViewById(R.id.progressBarButtons_home);
            lockUnlockLayout = (LinearLayout) getActivity().findViewById(R.id.linearLayout_lock_unlock);
            verticalLinesLayout = (LinearLayout) getActivity().findViewById(R.id.linearLayout_lines_vertical);
            horizontalLinesLayout = (LinearLayout) getActivity().findViewById(R.id.linearLayout_lines_horizontal);
            programmerConnectedLayout = (RelativeLayout) getActivity().findViewById(R.id.relativeLayout_ds700_programmer_connected);
            programmerConnectedIcon = (ImageView) getActivity().findViewById(R.id.imageView_ds700_programmer_connected);
            lockBackground = (ImageView) getActivity().findViewById(R.id.imageView_home_lock_background);
            unlockBackground = (ImageView) getActivity().findViewById(R.id.imageView_home_unlock_background);
            manualAuthButton = (Button) getActivity().findViewById(R.id.button_home_manual_author);
            buttonsLockUnlockLayout = (LinearLayout) getActivity().findViewById(R.id.linearLayout_buttons_lock_unlock);
            lockUnlockBottomSeparator = (FrameLayout) getActivity().findViewById(R.id.frameLayout_buttons_lock_unlock_bottom_separator);
            lockButton = (Button) getActivity().findViewById(R.id.button_home_lock);
            unlockButton = (Button) getActivity().findViewById(R.id.button_home_unlock);
            alarmingIcon = (ImageView) getActivity().findViewById(R.id.imageView_alarming);
            alarmingLayout = (FrameLayout) getActivity().findViewById(R.id.frameLayout_alarming);
            alarmStateIcon = (ImageView) getActivity().findViewById(R.id.imageView_alarm_state);
            alarmStateLayout = (FrameLayout) getActivity().findViewById(R.id.frameLayout_alarm_state);
            luaButtonsLayout = (LinearLayout) getActivity().findViewById(R.id.linearLayout_buttons_lua);
            homeDisplayLayout = (RelativeLayout) getActivity().findViewById(R.id.relativeLayout_home_display);
            displayTimeText = (TextView) getActivity().findViewById(R.id.textView_display_time);
            displayDateText = (TextView) getActivity().findViewById(R.id.textView_display_date);
            pleaseWaitText = (TextView) getActivity().findViewById(R.id.textView_home_please_wait);
            parkometerText = (TextView) getActivity().findViewById(R.id.textView_home_parkometer);
            parkometerIcon = (ImageView) getActivity().findViewById(R.id.imageView_home_parkmeter_icon);
            displaySeparatorLayout = (FrameLayout) getActivity().findViewById(R.id.display_separator);
            activeCarName = (TextView) getActivity().findViewById(R.id.textView_active_car_name);
            bleInstallDevice2Text = (TextView) getActivity().findViewById(R.id.textView_display_ble_install_device_2);
            btIcon = (ImageView) getActivity().findViewById(R.id.imageView_icon_bt);
            jokerIcon = (ImageView) getActivity().findViewById(R.id.imageView_icon_joker);
            homeLockIcon = (ImageView) getActivity().findViewById(R.id.imageView_home_lock);
            homeUnlockIcon = (ImageView) getActivity().findViewById(R.id.imageView_home_unlock);
            jokerButtonsLayout = (LinearLayout) getActivity().findViewById(R.id.linearLayout_joker_buttons);
            homeStatusLayout = (RelativeLayout) getActivity().findViewById(R.id.relativeLayout_home_ds700_status);
            batteryVoltageText = (TextView) getActivity().findViewById(R.id.textView_ds700_battery_voltage);
            batteryIcon = (ImageView) getActivity().findViewById(R.id.imageView_ds700_status_battery);
            immoStateIcon = (ImageView) getActivity().findViewById(R.id.imageView_ds700_status_immo_state);
            vehicleImage = (ImageView) getActivity().findViewById(R.id.imageView_ds700_status_vehicle);
            doorFrontLeftImage = (ImageView) getActivity().findViewById(R.id.imageView_ds700_status_vehicle_door_fl);
            doorFrontRightImage = (ImageView) getActivity().findViewById(R.id.imageView_ds700_status_vehicle_door_fr);
            doorRearLeftImage = (ImageView) getActivity().findViewById(R.id.imageView_ds700_status_vehicle_door_rl);
            doorRearRightImage = (ImageView) getActivity().findViewById(R.id.imageView_ds700_status_vehicle_door_rr);
            trunkImage = (ImageView) getActivity().findViewById(R.id.imageView_ds700_status_vehicle_trunk);
            bonnetImage = (ImageView) getActivity().findViewById(R.id.imageView_ds700_status_vehicle_bonnet);
            ignitionIcon = (ImageView) getActivity().findViewById(R.id.imageView_ds700_status_ignition);
            temperatureIcon = (ImageView) getActivity().findViewById(R.id.imageView_ds700_status_temperature);
            temperatureText = (TextView) getActivity().findViewById(R.id.textView_ds700_temperature);
            ledIcon = (ImageView) getActivity().findViewById(R.id.imageView_ds700_status_led);
            ds700StatusText = (TextView) getActivity().findViewById(R.id.textView_ds700_status);
            ds700StatusLayout = (LinearLayout) getActivity().findViewById(R.id.linearLayout_ds700_status);
            debugText = (TextView) getActivity().findViewById(R.id.textView_ds700_debug);
            battLowJokerIcon = (ImageView) getActivity().findViewById(R.id.imageView_ds700_status_batt_low_joker);
            battLowJokerBattIcon = (ImageView) getActivity().findViewById(R.id.imageView_ds700_status_batt_low_joker_batt_icon);
            battLowJokerIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickLowBattery();
                }
            });
            btSwitchIcon = (ImageView) getActivity().findViewById(R.id.imageView_switch_use_bt);
            btSwitchTitleText = (TextView) getActivity().findViewById(R.id.textView_switch_use_bt_title);
            btSwitchHintText = (TextView) getActivity().findViewById(R.id.textView_switch_use_bt_hint);
            btSwitchIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickBleUse();
                }
            });
            startButtonsLayout = (RelativeLayout) getActivity().findViewById(R.id.relativeLayout_start_buttons_bottom);
            (menuRightButton = (Button) getActivity().findViewById(R.id.button_home_menu_right))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onClickShowMenuButtons();
                        }
                    });
            (menuLeftButton = (Button) getActivity().findViewById(R.id.button_home_menu_left))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onClickShowMenuLeft();
                        }
                    });
            // setupListeners needs every field found above; the refreshes after it set the initial
            // state of buttons, icons and status.
            setupListeners();
            homeStatusLayout.requestLayout();
            refreshCommandButtons();
            refreshBtIcon();
            refreshJokerIcon();
            refreshImmoAfterVehicleChange();
            try {
                // Refreshes the status views 50 ms later, apart from the fade that
                // refreshImmoAfterVehicleChange starts.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment refreshIMMOSatusAfterVehicleChange() call refreshDS700Status() ");
                        refreshDs700Status();
                    }
                }, 50);
            } catch (Exception e) {
                e.printStackTrace();
            }
            refreshLowBatteryIcon();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment onActivityCreated() Exception: " + e);
        }
    }

    public void showRightMenu(Activity activity)
    {
        Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment showMenuButtons()");
        try {
            // Built once like the left menu, then shown with showAnimated on every call.
            if (menuButtonsLayout == null) {
                new LinearLayout(activity);
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                menuButtonsLayout = new MenuRightLayout(activity);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                activity.addContentView(menuButtonsLayout, params);
            }
            Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment showMenuButtons() menuButtonsLayout.getHeight(): " + menuButtonsLayout.getHeight());
            menuButtonsLayout.showAnimated();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment showMenuButtons EXCEPTION:" + e.toString());
        }
    }

    @Override
    public void onResume()
    {
        Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment onResume()");
        super.onResume();
        (refreshTimer = new Timer()).schedule(new TimerRefreshTask(), 1000, 500);
        refreshCommandButtons();
        refreshActiveVehicleInfo();
        // Posted with a 1 ms delay, so refreshDs700Status runs in a later UI message instead of
        // inside onResume.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment onResume() call refreshDS700Status() ");
                refreshDs700Status();
            }
        }, 1);
    }

    @Override
    public void onDataReceived(byte[] data)
    {
        // Dispatches on the first byte: -46 marks a status frame, 124 a bonded-list frame; other
        // frames only trigger the menu refresh below.
        byte frameType = data[0];
        if (frameType == -46) {
            // A status frame ends the run of unanswered polls counted in bleTimerTask, parses the
            // status, flashes the transmit icon and schedules a view refresh 50 ms later.
            commStatusCount = 0;
            onStatusData(data);
            updateStatusCommIndicator();
            try {
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshDs700Status();
                    }
                }, 50);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (frameType == 124) {
            parseCentralDataBondedList(data);
        }
        // The left menu, when it exists, is refreshed on the UI thread after every frame.
        if (MainActivity.instance != null) {
            MainActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        MenuLeftLayout layout = HomeFragment.menuLeftLayout;
                        if (layout != null) {
                            layout.refreshStatusViews();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment onStart() ");
        // The background thread only posts initViews to the UI thread, so it runs in a later
        // message after onStart returns. Each start repeats the lookup and listener setup.
        currentInstance = this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                MainActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initViews();
                    }
                });
            }
        }).start();
    }

    // shows the long press hint at most three times
    void showLongPressHint()
    {
        try {
            // The counter lives in AppSettings and is saved with each increment, so the hint
            // dialog appears for the first three early releases: counts 0, 1 and 2 show it, 3
            // stops it.
            int count = AppSettings.longPressInfoCounter;
            if (count < 3) {
                count++;
                AppSettings.longPressInfoCounter = count;
                AppSettings.saveSettings(MainActivity.instance);
                AppSettings.showMessageDialog(getResources().getString(R.string.STR_LONG_PRESS_INFO));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void updateStatusCommIndicator()
    {
        // While a watcher thread already runs, a new frame only moves the deadline forward.
        if (commIndicatorActive) {
            commIndicatorTime = System.currentTimeMillis();
        } else {
            // The first frame of a burst marks the indicator active, shows the transmit icon on
            // the UI thread and starts the watcher thread.
            commIndicatorActive = true;
            if (MainActivity.instance != null) {
                MainActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            commIndicatorTime = System.currentTimeMillis();
                            btIcon.setImageResource(R.drawable.icon_rw_tx);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment updateDS700StatusCommIndicator() Exception1: " + e);
                        }
                    }
                });
            }
            // keep the indicator on until no data arrived for a while
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Polls every 20 ms until 120 ms pass without a new frame: frames at 0, 50
                        // and 100 ms keep it alive until about 220 ms, after which refreshBtIcon
                        // recomputes the icon.
                        do {
                            Thread.sleep(20);
                        } while (System.currentTimeMillis() - commIndicatorTime < commIndicatorDurationMs);
                        if (MainActivity.instance != null) {
                            MainActivity.instance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    commIndicatorTime = System.currentTimeMillis();
                                    refreshBtIcon();
                                }
                            });
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment updateDS700StatusCommIndicator() Exception2: " + e);
                    }
                    // Clearing the flag lets the next frame start a new watcher.
                    commIndicatorActive = false;
                }
            }).start();
        }
    }

    void bleTimerTask()
    {
        // Does nothing unless AppSettings.bleTimerEnabled is set; called from every refresh-timer
        // tick.
        if (AppSettings.bleTimerEnabled) {
            boolean isBltOn = BleController.isBleUseEnabled();
            boolean connected = BleController.hasBluetoothDevice(MainActivity.getActiveCarId());
            // A change of connection state in either direction refreshes the status views once.
            if (connected != prevBleReady) {
                refreshDs700Status();
            }
            // Polling needs both a present device and BLE use on; otherwise only the connection
            // state is recorded for the next tick.
            if (connected && isBltOn) {
                int prevState = prevBleCommState;
                int state = bleCommState;
                // stateEntered is true on the first tick in a state, including after a writer
                // stored -1 in prevBleCommState.
                boolean stateEntered = prevState != state;
                prevBleCommState = state;
                if (state != BLE_COMM_STATE_IDLE) {
                    // States other than IDLE and GET_BONDED_DEVICES are turned into IDLE.
                    if (state != BLE_COMM_STATE_GET_BONDED_DEVICES) {
                        bleCommState = BLE_COMM_STATE_IDLE;
                    } else {
                        // Entry into GET_BONDED_DEVICES restarts the 3000 ms clock and allows one
                        // bonded-list request for this entry.
                        if (stateEntered) {
                            Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment ds700TimerTask_BLE() BLE_COMM_STATE_GET_BONDED_DEVICES state enter");
                            getBondedStartTime = System.currentTimeMillis();
                            getBondedCalled = false;
                            // The host request is sent at most once per getHostCalled flag. The
                            // bonded list is requested only after BleController.bleUseEnabled is
                            // set (the host reply 0xD1 arrived).
                            if (!getHostCalled && !BleController.bleUseEnabled) {
                                getHostCalled = true;
                                Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment ds700TimerTask_BLE() BLE_COMM_STATE_GET_BONDED_DEVICES call sendBLE_GetHost()");
                                BleController.sendGetHost(MainActivity.instance, MainActivity.getActiveCarId());
                            }
                        }
                        // Once bleUseEnabled is set, the first tick requests the list and clears
                        // bondedListReceived; later ticks leave the state when the last frame has
                        // cleared bondedInProgress, refreshing the left menu.
                        if (BleController.bleUseEnabled) {
                            if (!getBondedCalled) {
                                getBondedCalled = true;
                                Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment ds700TimerTask_BLE() BLE_COMM_STATE_GET_BONDED_DEVICES call GetBonded()");
                                requestBondedDevices();
                                AppSettings.moduleStatus.bondedListReceived = false;
                            } else {
                                if (!bondedInProgress) {
                                    Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment ds700TimerTask_BLE() BLE_COMM_STATE_GET_BONDED_DEVICES, isGetBondedInProgress=false, menuLeftLayout.refreshStatus()");
                                    bleCommState = BLE_COMM_STATE_IDLE;
                                    MenuLeftLayout layout = menuLeftLayout;
                                    if (layout != null) {
                                        layout.refreshStatusViews();
                                    }
                                }
                                // prevBleReady still holds the previous tick's value here, so on
                                // the tick the device appears the timeout clock restarts.
                                if (!prevBleReady) {
                                    Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment ds700TimerTask_BLE() reset getBondedStartTime");
                                    getBondedStartTime = System.currentTimeMillis();
                                }
                            }
                        }
                        // After 3000 ms without finishing the fetch is abandoned: back to IDLE
                        // with bondedInProgress cleared. Entry at 0 ms with no host answer returns
                        // to idle on the first tick after 3000 ms.
                        if (System.currentTimeMillis() - getBondedStartTime > 3000) {
                            Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment ds700TimerTask_BLE() BLE_COMM_STATE_GET_BONDED_DEVICES timeout");
                            bleCommState = BLE_COMM_STATE_IDLE;
                            bondedInProgress = false;
                        }
                    }
                } else if (System.currentTimeMillis() - lastStatusRequestTime >= 500) {
                    lastStatusRequestTime = System.currentTimeMillis();
                    // A fresh connection, not present on the previous tick, starts the host and
                    // bonded-list fetch instead of polling.
                    if (!prevBleReady) {
                        Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment ds700TimerTask_BLE() set BLE_COMM_STATE_GET_BONDED_DEVICES");
                        bleCommState = BLE_COMM_STATE_GET_BONDED_DEVICES;
                        getBondedStartTime = System.currentTimeMillis();
                        prevBleCommState = -1;
                    } else if (++commStatusCount >= 5) {
                        // no status answer for several requests: reset the BLE connection
                        Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment ds700TimerTask_BLE() getStatusCnt - BLE.fullReset()");
                        // The counter rises on each idle poll and, apart from the reset thread,
                        // only a status frame zeroes it, so unanswered polls at counts 1 to 4 are
                        // followed by the reset at count 5, about 2.5 s of silence. The persistent
                        // connection is stopped first; the reset runs 200 ms later on its own
                        // thread, which then restarts the bonded-list fetch.
                        if (BleController.hasBluetoothDevice(MainActivity.getActiveCarId())) {
                            BleController.sendPersistConnStop(MainActivity.instance, MainActivity.getActiveCarId());
                        }
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                commStatusCount = 0;
                                BleController.fullBleReset();
                                bleCommState = BLE_COMM_STATE_GET_BONDED_DEVICES;
                                getBondedStartTime = System.currentTimeMillis();
                                prevBleCommState = -1;
                            }
                        }).start();
                    } else {
                        // A pending joker authorization skips this one status request; the flag is
                        // cleared either way.
                        if (!jokerAuthPending) {
                            BleController.sendStatus(MainActivity.instance, MainActivity.getActiveCarId());
                        }
                        jokerAuthPending = false;
                    }
                }
                prevBleReady = connected;
            } else {
                prevBleReady = connected;
            }
        }
    }

    void hideLed()
    {
        try {
            // Runs on every timer tick, so the LED icon is kept hidden.
            ledIcon.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment ds700LEDTask() Exception: " + e);
        }
    }

    void refreshLowBatteryIcon()
    {
        try {
            BleStatusParser status = AppSettings.moduleStatus;
            int visibility = View.INVISIBLE;
            // With a parsed status whose timestamp is positive the joker battery icon shows and
            // its battery sub-icon blinks with blinkPhase; otherwise both are hidden.
            if (status.parsed && status.timestamp > 0) {
                battLowJokerIcon.setVisibility(View.VISIBLE);
                if (blinkPhase)
                    visibility = View.VISIBLE;
            } else {
                battLowJokerIcon.setVisibility(View.INVISIBLE);
            }
            battLowJokerBattIcon.setVisibility(visibility);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment ds700TimerTask_LowBatt() Exception: " + e);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent ev)
    {
       // Returns false so the display's click and long-click listeners still see the gesture.
       swipeListener.onTouch (view, ev);
       return false;
    }

    /**
     * TimerTask runs on the Timer's own thread; run only posts the work to the UI thread, where
     * all views are touched, and does nothing while MainActivity.instance is null.
     */
    class TimerRefreshTask extends TimerTask {
        @Override
        public void run() {

            if (MainActivity.instance != null) {
                MainActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // blinkPhase flips first so refreshImmoIcon and refreshLowBatteryIcon in
                        // this tick use the new phase.
                        blinkPhase = ! blinkPhase;

                        refreshImmoIcon();

                        requestBleRefresh();

                        hideLed();

                        refreshLowBatteryIcon();

                        bleTimerTask();

                        // Only display mode 1 is redrawn by the timer, so modes 2 and 3 keep their
                        // content until another caller refreshes the display.
                        if (HomeFragment.displayMode == 1) {
                            refreshHomeDisplay();
                        }

                        refreshBtIcon();
                        refreshJokerIcon();
                        refreshCommandButtons();

                        refreshActiveVehicleInfo();

                        // The license agreement is requested on every tick while
                        // MainActivity.isLicenseDialogShown and AppSettings.firstRunFlag are both
                        // false.
                        if (!MainActivity.isLicenseDialogShown && !AppSettings.firstRunFlag)
                        {
                            Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment showLicenseAgreement()");
                            MainActivity.instance.showLicenseAgreement2(true);
                        }
                    }
                });
            }
        }
    }

    /**
     * Android re-creates fragments through a public no-argument constructor, so this one must
     * stay.
     */
    public HomeFragment() {

    }

    /**
     * Lock and unlock buttons and both alarm indicators share one visibility: visible when
     * isShowLockUnlockButtons is set or isActiveVehicleHostDS710 is true, otherwise GONE, which
     * also frees their layout space.
     */
    void updateDs700Visibility() {
        int visibility = (AppSettings.isShowLockUnlockButtons || AppSettings.isActiveVehicleHostDS710(MainActivity.instance)) ? View.VISIBLE : View.GONE;
        buttonsLockUnlockLayout.setVisibility(visibility);
        lockUnlockBottomSeparator.setVisibility(visibility);
        alarmStateIcon.setVisibility(visibility);
        alarmStateLayout.setVisibility(visibility);
        alarmingIcon.setVisibility(visibility);
        alarmingLayout.setVisibility(visibility);
    }
}
