/*
 * Drives a screen that switches the vehicle module's valet mode on or off over BLE and shows its
 * state. The two buttons act only as press-and-hold controls: each starts the shared progress
 * control with index 7 or 8, and onPositionChosen maps those indices to sendValetOn and
 * sendValetOff. A Timer created in onResume and cancelled in onPause and onDestroy posts a refresh
 * to the UI thread every 500 ms. Each refresh asks for module status and redraws the display,
 * icons and hint. Incoming BLE packets are parsed into the shared AppSettings.moduleStatus, and
 * each one briefly flashes the transmit icon. The display content follows the shared
 * HomeFragment.displayMode and the static lastCommandName.
 */
package com.obtera.ds.tytanbt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obtera.ds.ble.BleController;
import com.obtera.ds.ds700app.R;

import common.BleStateListener;

import java.util.Timer;
import java.util.TimerTask;

public class ValetFragment extends Fragment implements PositionCallback, BleStateListener
{

    /**
     * Hold-to-confirm control; the index passed to startCommand (7 or 8) is the index later
     * delivered to onPositionChosen.
     */
    ProgressBarButtons progressButtons;
    TextView activeCarText;
    Timer refreshTimer;
    /**
     * Set on ACTION_DOWN of either button, and cleared in onActivityCreated and onPositionChosen.
     */
    boolean touchPressed = false;
    /**
     * Static so the static send methods can set it. It is shown in display modes 2 and 3 and
     * during the countdown, and reset to "" once the display returns to time and date.
     */
    static String lastCommandName = "";  // Name of the last command sent from phone
    /**
     * Starts at -1 so the first refresh can never count as leaving mode 2.
     */
    int lastDisplayState = -1;
    /**
     * Example: displayMode changes from 2 to 1. The next refresh sets this to 3 and the name stays
     * up while it counts 3→2, 2→1 and 1→0, so the time appears on the fourth refresh.
     */
    int pendingCountdown = 0;  // Refreshes left showing the command name before switching to time

    /**
     * Toggled on every updateValetIcon call, so at the 500 ms timer rate the valet icon shows on
     * every other tick.
     */
    boolean blinkPhase = false;

    /**
     * Starts true so that the first detected loss of network already triggers refreshActiveCar.
     */
    boolean wasConnected = true;  // Last known network availability

    // Display elements
    RelativeLayout displayBackground;
    TextView displayText1;
    TextView displayText2;
    ImageView valetIcon;
    TextView pleaseWaitText;
    Button valetOnButton;
    Button valetOffButton;

    ImageView bluetoothIcon;
    ImageView jokerIcon;
    ImageView commandIcon;
    ImageView programmerConnectedIcon;

    /**
     * Throttles requestStatus to one status request per 500 ms.
     */
    long lastSendTime = 0;

    /**
     * Volatile because it is written from onDataReceived's caller, from the UI thread and from the
     * watcher thread in updateCommIndicator.
     */
    volatile long lastCommTime;
    /**
     * True while a watcher thread is running, so later packets only extend the timeout instead of
     * starting more threads.
     */
    volatile boolean commIndicatorBusy = false;
    @SuppressWarnings("FieldCanBeLocal")
    final int indicatorTimeoutMs = 120;

    /**
     * Fails early, returning false, when permissions are missing or command conditions fail; the
     * second case gives an error vibration through MainActivity.instance rather than the passed
     * context. It then records the command name, stops the alarm sound, vibrates, sends with
     * sendDeviceCommand for the active car and shows a toast. It returns true only if all of this
     * completes without an exception.
     */
    public static boolean sendValetOff(Context context) {
        Logger.logDebug(MainActivity.LOG_TAG, "ValetFragment doCommand_ValetOff()");
        try {
            FragmentNavigator.backPressCount = 0;
            boolean ok = MainActivity.checkBleRequiredPermissions();
            if (!ok) return false;

            if (!HomeFragment.checkBleCommandConditions()) {
                AppSettings.vibrateCommandError(MainActivity.instance);
                return false;
            }
            BleController.lockScreenJustForMoment(true);
            // Set before sending so that display mode 2, set by onPositionChosen after a
            // successful send, shows this name.
            lastCommandName = context.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_SERVICE_OFF);
            AppSettings.stopAlarmSound();
            AppSettings.vibrateCommand(context);
            // The off command uses sendDeviceCommand, while sendValetOn uses sendDeviceCommandAlt.
            BleController.sendDeviceCommand(context, MainActivity.getActiveCarId());
            String toastText = context.getResources().getString(R.string.STR_SENDED_BY_BLE) + " " + context.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_SERVICE_OFF);
            Toast.makeText(context, toastText, Toast.LENGTH_SHORT).show();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "ValetFragment doCommand_ValetOff() Exception:" + e.toString());
        }
        return false;
    }

    /**
     * Same sequence and return rules as sendValetOff. It differs only in the command string and in
     * sending through sendDeviceCommandAlt.
     */
    public static boolean sendValetOn(Context context) {
        Logger.logDebug(MainActivity.LOG_TAG, "ValetFragment doCommand_ValetOn()");
        try {
            FragmentNavigator.backPressCount = 0;
            boolean ok = MainActivity.checkBleRequiredPermissions();
            if (!ok) return false;

            if (!HomeFragment.checkBleCommandConditions()) {
                AppSettings.vibrateCommandError(MainActivity.instance);
                return false;
            }
            BleController.lockScreenJustForMoment(true);
            lastCommandName = context.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_SERVICE);
            AppSettings.stopAlarmSound();
            AppSettings.vibrateCommand(context);
            BleController.sendDeviceCommandAlt(context, MainActivity.getActiveCarId());

            String toastText = context.getResources().getString(R.string.STR_SENDED_BY_BLE)
                    + " " + context.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_SERVICE);

            // Toast po Service
            Toast.makeText(context, toastText, Toast.LENGTH_SHORT).show();

            return true;

        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "ValetFragment doCommand_ValetOn() Exception:" + e.toString());
        }
        return false;
    }

    /**
     * Wires up the screen: it registers for BLE events, looks up the views, installs the touch
     * handlers and draws the first state. The periodic refresh starts later, in onResume.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        Logger.logDebug(MainActivity.LOG_TAG, "ValetFragment onActivityCreated()");

        // onDestroy clears this only if it still points to this fragment, so a newer registered
        // listener is left in place.
        BleController.stateListener = this;

        // Views are looked up through the activity rather than the fragment's own view.
        progressButtons = (ProgressBarButtons) requireActivity().findViewById(R.id.progressBarButtons_valet);
        activeCarText = (TextView) requireActivity().findViewById(R.id.textView_valet_active_car);

        displayBackground = (RelativeLayout) requireActivity().findViewById(R.id.relativeLayout_valet_display_background);
        displayText1 = (TextView) requireActivity().findViewById(R.id.textView_valet_display_text_1);
        displayText2 = (TextView) requireActivity().findViewById(R.id.textView_valet_display_text_2);
        valetIcon = (ImageView) requireActivity().findViewById(R.id.imageView_valet_icon_valet);
        pleaseWaitText = (TextView) requireActivity().findViewById(R.id.textView_valet_please_wait);
        valetOnButton = (Button) requireActivity().findViewById(R.id.button_valet_on);
        valetOffButton = (Button) requireActivity().findViewById(R.id.button_valet_off);
        touchPressed = false;

        bluetoothIcon = (ImageView) requireActivity().findViewById(R.id.imageView_icon_bt);
        jokerIcon = (ImageView) requireActivity().findViewById(R.id.imageView_valet_icon_joker);
        commandIcon = (ImageView) requireActivity().findViewById(R.id.imageView_valet_command_icon);
        programmerConnectedIcon = (ImageView) requireActivity().findViewById(R.id.imageView_valet_programmer_connected);
        programmerConnectedIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgrammerInfo();
            }
        });

        try {

            // Passes this fragment, whose onPositionChosen receives the index chosen through the
            // progress control.
            progressButtons.start(this);
            // Stays hidden until updateValetIcon finds that the module is in valet mode.
            valetIcon.setVisibility(View.INVISIBLE);

            valetOnButton.setOnTouchListener(
                    new View.OnTouchListener() {
                        @SuppressLint("ClickableViewAccessibility")
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Index 7 is the one onPositionChosen turns into sendValetOn.
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                progressButtons.startCommand(7);
                                valetOnButton.setPressed(true);
                                touchPressed = true;
                            }
                            else if (event.getAction() == MotionEvent.ACTION_UP) {
                                // Releasing the button resets the progress control and un-presses
                                // the button.
                                progressButtons.reset();
                                valetOnButton.setPressed(false);
                                if (touchPressed) {
                                }
                            }
                            else if (event.getAction()==MotionEvent.ACTION_CANCEL)
                            {
                                progressButtons.reset();
                                valetOnButton.setPressed(false);
                            }

                            // The view's bounds are in parent coordinates, and event.getX/getY are
                            // relative to the view, so the touch point is shifted by left and top.
                            // Example: left 100, right 300, getX 250 gives 350, which is outside,
                            // so the hold is reset.
                            Rect outRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

                            int screenX = v.getLeft() + (int)event.getX();
                            int screenY = v.getTop() +(int)event.getY();

                            if(!outRect.contains(screenX, screenY)){
                                progressButtons.reset();
                                valetOnButton.setPressed(false);
                            }

                            // Consumes every event, so these buttons get no standard click
                            // handling.
                            return true;
                        }
                    }
            );

            valetOffButton.setOnTouchListener(
                    new View.OnTouchListener() {
                        @SuppressLint("ClickableViewAccessibility")
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                // Index 8 is the one onPositionChosen turns into sendValetOff.
                                progressButtons.startCommand(8);
                                valetOffButton.setPressed(true);
                                touchPressed = true;
                            }
                            else if (event.getAction() == MotionEvent.ACTION_UP) {
                                progressButtons.reset();
                                valetOffButton.setPressed(false);
                                if (touchPressed) {
                                }
                            }
                            else if (event.getAction() == MotionEvent.ACTION_CANCEL)
                            {
                                progressButtons.reset();
                                valetOffButton.setPressed(false);
                            }

                            // Same bounds check as the on button: dragging outside the view resets
                            // the hold.
                            Rect outRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

                            int xx = v.getLeft() + (int)event.getX();
                            int yy = v.getTop() +(int)event.getY();

                            if(!outRect.contains(xx, yy)){
                                // outside view
                                progressButtons.reset();
                                valetOffButton.setPressed(false);
                            }

                            return true;
                        }
                    }
            );

            // Draws an initial state right away instead of waiting for the first timer tick after
            // onResume.
            refreshBleIcon();
            refreshJokerIcon();

            refreshActiveCar();
            refreshValetDisplay();

        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns null if inflation throws.
        View view = null;
        try {
            view = inflater.inflate(R.layout.fragment_valet, container, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onDestroy()
    {
        Logger.logDebug(MainActivity.LOG_TAG, "ValetFragment onDestroy()");
        try {
            // Stops the refresh timer so no further UI posts run for a destroyed fragment.
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
            if (BleController.stateListener == this) BleController.stateListener = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        Logger.logDebug(MainActivity.LOG_TAG, "ValetFragment onPause()");
        try {
            // The timer is dropped while paused; onResume always creates a fresh one.
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onRefresh()
    {
        Activity activity = MainActivity.instance;
        if (activity!=null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                }
            });
        }
    }

    @Override
    public void onModuleEvent(int code, String name, String address)
    {
        // not used
    }

    /**
     * Only indices 7 and 8 send anything; every other index leaves commandSent false, so the
     * display mode stays unchanged.
     */
    @Override
    public void onPositionChosen(int index) {

        boolean commandSent = false;

        touchPressed = false;
        switch (index)
        {
            case 0:
                break;
            case 1:
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
                break;
            case 5:
                break;
            case 6:
                break;
            case 7:
                commandSent = sendValetOn(MainActivity.instance);
                break;
            case 8:
                commandSent = sendValetOff(MainActivity.instance);
                break;
            case 9:
                break;
        }

        // Display mode 2 is set only after a send that returned true. The redraw is posted to the
        // UI thread through MainActivity.instance, which is why it must not be null.
        if (commandSent && MainActivity.instance != null) {
            // Mode 2 makes refreshValetDisplay show the command name; leaving mode 2 later starts the
            // countdown.
            HomeFragment.displayMode = 2;  // Switch to "sending..." display
            MainActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshValetDisplay();
                }
            });
        }
    }

    /**
     * Refreshes the car name only on a change from network available to unavailable, not on every
     * tick without network.
     */
    void checkConnection()
    {
        // Check connection
        boolean isConnected = AppSettings.isNetworkAvailable(requireActivity());
        if (wasConnected && !isConnected)
        {
            refreshActiveCar();
        }
        wasConnected =  isConnected;
    }

    /**
     * Runs on the Timer's background thread and posts all of its view work to the UI thread.
     */
    class RefreshTask extends TimerTask
    {
        public void run()
        {
            Activity activity = MainActivity.instance;
            if (activity!=null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {

                        if (MainActivity.instance.isPaused) {
                            Logger.logDebug(MainActivity.LOG_TAG, "ValetFragment refreshCurrentTimeViewTask");
                        }

                        // While the app-code entry layout is visible, the whole tick is skipped,
                        // including the status request.
                        if (!MainActivity.isEnterAppCodeLayoutVisible()) {
                            // The timer redraws only in mode 1. A change from 2 to 1 made
                            // elsewhere is therefore first seen here, and that starts the
                            // countdown.
                            if (HomeFragment.displayMode==1) refreshValetDisplay();
                            requestStatus();
                            updateValetIcon();
                            refreshBleIcon();
                            refreshJokerIcon();
                            checkConnection();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        Logger.logDebug(MainActivity.LOG_TAG, "ValetFragment onResume()");

        try {
            // Cancels any timer that is still running, so resuming twice does not leave two timers
            // posting refreshes.
            if (refreshTimer!=null) {
                refreshTimer.cancel();
                refreshTimer=null;
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }

        refreshTimer = new Timer();
        // First run after 100 ms, then every 500 ms.
        refreshTimer.schedule(new RefreshTask(), 100, 500);

        refreshActiveCar();
    }

    /**
     * Every packet flashes the indicator, including ones that parse rejects because the first byte
     * does not match.
     */
    @Override
    public void onDataReceived(byte[] data)
    {
        // Parsed into the shared moduleStatus, which the valet icon and hint read from.
        AppSettings.moduleStatus.parse(data);
        updateCommIndicator();
    }

    /**
     * Sends only when debugCheckSmsOnStart is set and the active car has a Bluetooth device. With
     * the 500 ms timer, a tick exactly 500 ms after the last send is skipped because the check is
     * strictly greater.
     */
    void requestStatus()
    {
        if (AppSettings.debugCheckSmsOnStart) {
            if (System.currentTimeMillis() - lastSendTime > 500) {
                lastSendTime = System.currentTimeMillis();
                if (BleController.hasBluetoothDevice(MainActivity.getActiveCarId())) {
                    BleController.sendStatus(MainActivity.instance, MainActivity.getActiveCarId());
                }
            }
        }
    }

    /**
     * Covers three cases: no cars shows the no-cars title, an activeCarIndex outside 0..size-1
     * shows "?", and otherwise the vehicle name from HomeFragment is shown.
     */
    void refreshActiveCar()
    {
        try {
            if (MainActivity.instance != null) {
                if (MainActivity.cars.size() == 0) {
                    activeCarText.setText(MainActivity.instance.getString(R.string.STR_ACTIVE_CAR_TITLE_WHEN_NO_CARS));
                } else if (MainActivity.activeCarIndex > MainActivity.cars.size() - 1 || MainActivity.activeCarIndex < 0)
                {
                    activeCarText.setText("?");
                } else {
                    String carName = HomeFragment.getActiveVehicleName();
                    activeCarText.setText(carName);
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    void refreshValetDisplay()
    {
        try {
            // True only on the first refresh after the mode stops being 2, since lastDisplayState
            // holds the mode seen at the previous refresh.
            boolean startedTransition = (HomeFragment.displayMode != 2 && lastDisplayState == 2);

            if (startedTransition) pendingCountdown = 3;  // Start countdown from 3

            lastDisplayState = HomeFragment.displayMode;

            switch (HomeFragment.displayMode) {
                case 1:
                    if (pendingCountdown > 0) {
                        // Keep showing the command name for a few more refreshes
                        pendingCountdown--;
                        displayText1.setText(lastCommandName);
                        displayText2.setText("");
                        commandIcon.setVisibility(View.VISIBLE);
                        pleaseWaitText.setVisibility(View.INVISIBLE);
                    } else {
                        // Normal: show time/date
                        String currentDateS = AppSettings.getCurrentDate();
                        String currentTimeS = AppSettings.getCurrentTime();
                        displayText1.setText(currentTimeS);
                        displayText2.setText(currentDateS);
                        pleaseWaitText.setVisibility(View.VISIBLE);
                        updateValetHint();
                        lastCommandName = "";
                        commandIcon.setVisibility(View.INVISIBLE);
                    }
                    break;
                // Modes 2 and 3 draw the same screen: the command name with the please-wait text.
                case 2:
                    // When command successfully sent from phone
                    displayText1.setText(lastCommandName);
                    displayText2.setText("");
                    commandIcon.setVisibility(View.INVISIBLE);
                    pleaseWaitText.setVisibility(View.VISIBLE);
                    pleaseWaitText.setText(R.string.STR_PLEASE_WAIT);
                    break;
                case 3:
                    // While the phone is sending the command (same display as above)
                    displayText1.setText(lastCommandName);
                    displayText2.setText("");
                    commandIcon.setVisibility(View.INVISIBLE);
                    pleaseWaitText.setVisibility(View.VISIBLE);
                    pleaseWaitText.setText(R.string.STR_PLEASE_WAIT);
                    break;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "ValetFragment refreshDisplay() Exception:"+e.toString());
        }
    }

    /**
     * Hidden unless there is an active vehicle and BLE use is enabled. The tx variant is chosen
     * while advertising has started and advertising2 is false. A car without a Bluetooth device
     * gets the light icon at half alpha.
     */
    void refreshBleIcon()
    {
        // BLE connection status
        try {
            boolean enabled = BleController.hasActiveVehicle() && BleController.isBleUseEnabled();
            bluetoothIcon.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
            if (enabled) {
                boolean transmitting = BleController.advertisingStarted && !BleController.advertising2;
                if (BleController.hasBluetoothDevice(MainActivity.getActiveCarId())) {
                    bluetoothIcon.setImageResource(transmitting ? R.drawable.icon_rw_tx : R.drawable.icon_rw);
                    bluetoothIcon.setAlpha(1.0f);
                }
                else {
                    bluetoothIcon.setImageResource(transmitting ? R.drawable.icon_rw_tx_light : R.drawable.icon_rw_light);
                    bluetoothIcon.setAlpha(0.5f);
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
            // The joker icon is always hidden on this screen.
            jokerIcon.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment refreshIcons_JOKER() Exception: " + e);
        }
    }

    /**
     * A packet of all 0xFF makes parse return before it updates isValetMode, so the earlier value
     * remains. In that case the icon keeps blinking, dimmed to 0.3 alpha.
     */
    void updateValetIcon()
    {
        blinkPhase = !blinkPhase;
        if (AppSettings.isActiveVehicleHostDS700(MainActivity.instance) && AppSettings.moduleStatus.parsed && AppSettings.moduleStatus.isValetMode)
        {
            valetIcon.setAlpha(AppSettings.moduleStatus.allOnes ? 0.3f : 1.0f);
            valetIcon.setVisibility(blinkPhase ? View.VISIBLE : View.INVISIBLE);
        }
        else {
            valetIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Opened from a click on the programmer-connected icon, which updateValetHint shows for an
     * all-0xFF status.
     */
    void showProgrammerInfo()
    {
        try {
            AppDialog dialog = new AppDialog(MainActivity.instance, true);
            dialog.setMessage(getString(R.string.STR_DS700_PROGRAMMER_CONNECTED_DESCRIPTION));
            dialog.setNegativeButton(android.R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            dialog.setCanceledOnTouchOutside(false);
            dialog.showOverlay();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shows the transmit icon on the first packet and starts a watcher thread that restores the
     * regular icon after a quiet period.
     */
    void updateCommIndicator()
    {
        // A watcher is already running, so moving the time forward is enough to delay the restore.
        if (commIndicatorBusy) {
            // Refresh timeout even if busy
            lastCommTime = System.currentTimeMillis();
            return;
        }
        commIndicatorBusy = true;
        lastCommTime = System.currentTimeMillis();

        Activity activity = MainActivity.instance;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // lastCommTime was also set before posting, so the watcher cannot see an old
                        // value and end early if the post is delayed.
                        lastCommTime = System.currentTimeMillis();
                        bluetoothIcon.setImageResource(R.drawable.icon_rw_tx);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment updateDS700StatusCommIndicator() Exception1: " + e);
                    }
                }
            });
        }

        // Polls every 20 ms. Example: packets at 0 ms and 100 ms mean the 120 ms gap is first
        // reached at about 220 ms, and the restore comes on the next poll.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Wait until indicatorTimeoutMs passes without new packets
                    while (true) {
                        Thread.sleep(20);
                        if (System.currentTimeMillis() - lastCommTime >= indicatorTimeoutMs) break;
                    }

                    Activity currentActivity = MainActivity.instance;
                    if (currentActivity != null) {
                        currentActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                // Set before restoring so that this step itself does not look like
                                // an old timestamp to any check.
                                lastCommTime = System.currentTimeMillis();
                                refreshBleIcon();  // Restore the regular icon
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment updateDS700StatusCommIndicator() Exception2: " + e);
                }
                // Cleared after the restore is posted, so the next packet starts a new flash and a
                // new watcher.
                commIndicatorBusy = false;
            }
        }).start();
    }

    /**
     * An all-0xFF status shows the programmer-connected icon and text. Otherwise, with no parsed
     * status the hint is blank, and with a parsed one it shows the on or off hint according to
     * isValetMode.
     */
    void updateValetHint()
    {
        if (AppSettings.moduleStatus.parsed && AppSettings.moduleStatus.allOnes) {
            // Programmer is connected - show special text
            programmerConnectedIcon.setVisibility(View.VISIBLE);
            pleaseWaitText.setText(R.string.STR_PROGRAMMER_CONNECTED);
        }
        else {
            programmerConnectedIcon.setVisibility(View.INVISIBLE);
            if (!AppSettings.moduleStatus.parsed) {
                pleaseWaitText.setText("");
            } else {
                if (AppSettings.moduleStatus.isValetMode)
                    pleaseWaitText.setText(R.string.STR_BUTTON_VALET_HINT_ON);
                else
                    pleaseWaitText.setText(R.string.STR_BUTTON_VALET_HINT_OFF);
            }
        }
    }

}
