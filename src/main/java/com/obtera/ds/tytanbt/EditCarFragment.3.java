package com.obtera.ds.tytanbt;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import com.obtera.ds.ble.BleController;
import com.obtera.ds.ds700app.R;
import com.obtera.ds.jokercontrol.BluetoothLeService;

import java.util.ArrayList;
import java.util.Timer;

import devices.BleStateListener;
import scanner.BleScanListener;

public class EditCarFragment extends Fragment implements View.OnClickListener, BleStateListener, PairStateHandler, KeyboardListener, PeripheralListener, PairDialogListener, DsDialogListener, BleScanListener
{
    public static String password = "";
    static int selectedIndex = -1;      //- Position of the peripheral list item whose extra options are shown
    static int restartStep = 1;
    public static boolean active = true;
    public static boolean bleConnectionEnabled = true;
    static BluetoothLeService bleService;

    CheckBox bleCheckBox;
    AppDialog pairDialog;
    PeripheralAdapter peripheralAdapter;
    ActivityResultLauncher activityLauncher;
    String deviceName;
    EditText nameInput;
    EditText passwordEdit;

    boolean bleIsBeingStopped = false;
    boolean isConnected = false;
    boolean connected = false;

    int pairMethod = 0;

    boolean deviceFlag = false;

    boolean isWaitingResponse;
    ArrayList peripheralItems;
    boolean isListVisible;

    Timer refreshTimer;

    String bondId;
    String centralId;

    boolean isTimedOut;

    AppDialog jokerPairDialog;
    AppDialog passwordDialog;
    AppDialog passwordInfoDialog;
    AppDialog sensorAddedDialog;
    AppDialog dfuDialog;

    long lastPairTapTime;
    int bleState;
    long lastHiddenTapTime;
    int hiddenTapCount;

    boolean isThisPhoneOnPeripheralsList(int position)
    {
        try {
            // The item address is compared with this phone's address, ignoring case. A bad
            // position or a null address ends up in the catch and gives false.
            if (((PeripheralItem) peripheralItems.get(position)).address.equalsIgnoreCase(getThisPhone().address)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logDebug(MainActivity.LOG_TAG, "EditCarFragment isThisPhoneOnPeripheralsList Exception: " + e);
        }
        return false;
    }

    void showPairSuccessDialog()
    {
        try {
            Activity activity = MainActivity.instance;
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This runs on the UI thread. The vehicle name is read from the input when
                        // the dialog is built, replacing #vehicleName#.
                        String message = MainActivity.instance.getResources()
                                .getString(R.string.STR_BLE_VEHICLE_EDIT_PAIR_SUCCESS)
                                .replace("#vehicleName#", EditCarFragment.this.nameInput.getText().toString());
                        AppDialog dialog = new AppDialog(MainActivity.instance, true);
                        dialog.setMessage(message);
                        dialog.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {}
                        });
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.showDialog();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showPairTimeoutInfo()
    {
        AppSettings.showInfo(MainActivity.instance.getResources().getString(R.string.STR_CAR_EDIT_BLE_PAIR_TIMEOUT_INFO)
                .replace("#vehicleName#", nameInput.getText().toString()));
    }

    //- EditCarFragment (function)
    public void startPairing()
    {
        // When the car is already paired, the user is asked to confirm action 2 first, and pairing
        // does not start right away.
        if (bleConnectionEnabled && isAddedCarPaired2()) {
            showCarActionConfirm(2);
            return;
        }
        pairVehicle();
    }

    void showPairStartedDialog()
    {
        try {
            Activity activity = MainActivity.instance;
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String message = MainActivity.instance.getResources()
                                .getString(R.string.STR_VEHICLE_EDIT_PAIR_STARTED)
                                .replace("#vehicleName#", EditCarFragment.this.nameInput.getText().toString());
                        EditCarFragment.this.pairDialog = new AppDialog(MainActivity.instance, true);
                        EditCarFragment.this.pairDialog.setMessage(message);
                        // The progress bar runs for 60000 ms, which is 60 s.
                        EditCarFragment.this.pairDialog.setProgressbarTimeout(60000);
                        EditCarFragment.this.pairDialog.setProgressbarVisible(true, true);
                        EditCarFragment.this.pairDialog.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The field is cleared on OK so later code can tell the pairing
                                // dialog is closed.
                                EditCarFragment.this.pairDialog = null;
                            }
                        });
                        EditCarFragment.this.pairDialog.setCanceledOnTouchOutside(false);
                        EditCarFragment.this.pairDialog.showDialog();
                        EditCarFragment.this.updateView();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void deleteVehicle()
    {
        AppLog.logWarning(MainActivity.LOG_TAG, "EditCarFragment onClickDeleteVehicle()");
        MainActivity.instance.onClickDeleteCar(null);
    }

    void showChangePasswordDialog()
    {
        AppLog.logInfo(MainActivity.LOG_TAG, "EditCarFragment showChangePasswordDialog()");
        passwordDialog = new AppDialog(MainActivity.instance, true);
        String message = getString(R.string.STR_VEHICLE_EDIT_CHANGE_PASSWORD_INFO);
        passwordDialog.setMessage(message);
        passwordDialog.setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditCarFragment.this.passwordDialog = null;
            }
        });
        // Confirming needs a long press on OK, so a short tap cannot change the password by
        // accident.
        passwordDialog.setPositiveLongPressButton(MainActivity.instance, android.R.string.ok, new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                EditCarFragment.this.changePassword();
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
        passwordDialog.setCanceledOnTouchOutside(false);
        passwordDialog.showDialog();
    }

    //- A double tap toggles the flag and refreshes the view
    void checkHiddenToggle()
    {
        // Only a streak of exactly 1 (two quick taps) toggles the flag. Longer streaks do nothing.
        // The counter is cleared in every case, so the next toggle needs a fresh double tap.
        if (hiddenTapCount == 1) {
            // XOR with true flips the boolean. The view is refreshed right after so the UI follows
            // the new value.
            bleIsBeingStopped ^= true;
            updateView();
        }
        hiddenTapCount = 0;
    }

    void showDeleteAllFilesInFlashDialog()
    {
        AppLog.logInfo(MainActivity.LOG_TAG, "EditCarFragment showDeleteAllFilesInFlashDialog()");
        try {
            AppDialog dialog = new AppDialog(MainActivity.instance, true);
            dialog.setMessage(getString(R.string.STR_VEHICLE_EDIT_DELETE_BT_ALL_FILER_IN_FLASH_INFO));
            dialog.setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View view) {}
            });
            // The flash wipe also needs a long press to confirm.
            dialog.setPositiveLongPressButton(MainActivity.instance, R.string.STR_YES, new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    EditCarFragment.this.deleteAllFilesInFlash();
                    return false;
                }
            });
            dialog.setCanceledOnTouchOutside(false);
            dialog.showDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //- OnCreate (overridden)
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppLog.logDebug(MainActivity.LOG_TAG, "EditCarFragment onCreate()");
        this.activityLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // Results from the launcher are sent to the legacy onActivityResult with the fixed
                // request code 12347. Any handler there must test for that code to recognise these
                // results.
                EditCarFragment.this.onActivityResult(12347, result.getResultCode(), result.getData());
            }
        });
    }

    void onClickAddBLEDevice()
    {
        AppLog.logDebug(MainActivity.LOG_TAG, "EditCarFragment onClick_AddBLEDevice()");
        if (!MainActivity.isBleAvailable()) {
            return;
        }
        if (!BleController.checkBtAdapterOn(MainActivity.instance, true)) {
            AppLog.logDebug(MainActivity.LOG_TAG, "EditCarFragment onClick_AddBLEDevice() BT off, return");
            return;
        }
        showMenuPairDeviceSelect(MainActivity.instance);
    }

    void showEnterDfuConfirmDialog()
    {
        try {
            EditCarFragment listener = this;
            MainActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EditCarFragment.this.dfuDialog = new AppDialog(MainActivity.instance, false);
                    String message = EditCarFragment.this.getString(R.string.STR_VEHICLE_EDIT_ENTER_DFU_CONFIRM_INFO);
                    EditCarFragment.this.dfuDialog.setMessage(message);
                    // The DFU progress bar runs for 180000 ms, which is 3 min. This fragment
                    // listens for its timeout, which clears dfuDialog.
                    EditCarFragment.this.dfuDialog.setProgressbarTimeout(180000);
                    EditCarFragment.this.dfuDialog.setProgressbarVisible(true, true);
                    EditCarFragment.this.dfuDialog.setCanceledOnTouchOutside(false);
                    EditCarFragment.this.dfuDialog.setDSDialogListener(listener);
                    EditCarFragment.this.dfuDialog.showDialog();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //- EditCarFragment (function)
    void onClickBLEJokerFunctionUse(boolean toggled)
    {
        AppLog.logDebug(MainActivity.LOG_TAG, "EditCarFragment onClick_BLEJokerFunctionUse() isChecked:" + toggled);

        if (toggled) {   //- Option was enabled
            BleController.checkBtAdapterOn(MainActivity.instance, true);    //- Ensure Bluetooth is on
        }

        // Battery optimisation is only asked about when the option is turned on.
        if (toggled) AppSettings.checkBatteryOptimizationsBLE();    //- Ask user for battery optimizations

        // Two storage paths are used. When the flag is true, settings are keyed by lastCarIndex
        // and saved explicitly. Otherwise they are keyed by the active car id, and the moving
        // service is updated instead of saving.
        if (bleConnectionEnabled) {
            BleController.setVehicleJokerFunction(MainActivity.instance, toggled, MainActivity.lastCarIndex);   //- Set the boolean flag
            // Turning Joker on also turns on general BLE use for the car. Turning it off leaves
            // BLE use as it is.
            if (toggled) BleController.setVehicleBleUse(MainActivity.instance, true, MainActivity.lastCarIndex);  //- If Joker was enabled, enable the generic BLE function

            AppSettings.saveSettings(MainActivity.instance);    //- Save settings to app memory

            AppLog.logDebug(MainActivity.LOG_TAG, "EditCarFragment onClick_BLEJokerFunctionUse() getJokerFunctionEnabled:" + BleController.isVehicleFlagK(MainActivity.lastCarIndex));
        } else {
            BleController.updateJokerFunctionFlag(MainActivity.instance, toggled);

            // In this path the BLE service is reset after the flag changes, so it restarts with
            // the new value.
            resetBleService();

            if (toggled) BleController.setBleUseForVehicle(MainActivity.instance, true, MainActivity.getActiveCarId());

            BleController.updateJokerMovingService(MainActivity.instance, MainActivity.getActiveCarId());
        }

        updateBleSwitches();
    }

    void showEnterDfuDialog()
    {
        try {
            AppDialog dialog = new AppDialog(MainActivity.instance, true);
            dialog.setMessage(getString(R.string.STR_VEHICLE_EDIT_ENTER_DFU_INFO));
            dialog.setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View view) {}
            });
            // Entering DFU needs a long press on OK.
            dialog.setPositiveLongPressButton(MainActivity.instance, android.R.string.ok, new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    EditCarFragment.this.startDfu();
                    return false;
                }
            });
            dialog.setCanceledOnTouchOutside(false);
            dialog.showDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //- EditCarFragment (function)
    void onClickBLEJokerManualAuth(boolean toggled)
    {
        AppLog.logDebug(MainActivity.LOG_TAG, "EditCarFragment onClick_BLEJokerManualAuth()");

        if (bleConnectionEnabled) {
            //- Set the boolean flag in config
            BleController.setVehicleJokerManConfirm(toggled, MainActivity.lastCarIndex);

            //- In case it was toggled on, turn off joker auto-auth
            if (toggled) BleController.setVehicleJokerMoving2(MainActivity.instance, false, MainActivity.lastCarIndex);

            //- Save settings to app memory
            AppSettings.saveSettings(MainActivity.instance);
        } else {
            BleController.setJokerManConfirmed(toggled, MainActivity.getActiveCarId());

            //- In case it was toggled on, turn off joker auto-auth
            if (toggled) BleController.setVehicleJokerMoving(MainActivity.instance, false, MainActivity.getActiveCarId());

            BleController.updateJokerMovingService(MainActivity.instance, MainActivity.getActiveCarId());
        }

        updateBleSwitches();
    }

    void showJokerAndOthersPairDialog(int deviceType)
    {
        AppLog.logInfo(MainActivity.LOG_TAG, "EditCarFragment showJokerAndOthersPairDialog()");
        jokerPairDialog = new AppDialog(MainActivity.instance, true);
        String message;
        // 101 selects the Joker text and 102 the horn text. Any other type shows an empty message.
        if (deviceType == 101) {
            message = getString(R.string.STR_VEHICLE_EDIT_PAIR_JOKER_INFO);
        } else if (deviceType == 102) {
            message = getString(R.string.STR_VEHICLE_EDIT_PAIR_HORNBT_INFO);
        } else {
            message = "";
        }
        jokerPairDialog.setMessage(message);
        jokerPairDialog.setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLog.logInfo(MainActivity.LOG_TAG, "EditCarFragment showJokerPairDialog() setNegativeButton onClick()");
                // Cancelling stops Joker pairing and clears the dialog field before the view
                // reloads.
                EditCarFragment.this.cancelJokerPairing();
                EditCarFragment.this.jokerPairDialog = null;
                EditCarFragment.this.reloadView(true);
            }
        });
        jokerPairDialog.setCanceledOnTouchOutside(false);
        jokerPairDialog.showDialog();
    }

    //- EditCarFragment (function)
    void onClickBLEJokerMoving(boolean toggled)
    {
        AppLog.logDebug(MainActivity.LOG_TAG, "EditCarFragment onClick_BLEJokerMoving()");

        if (bleConnectionEnabled) {
            //- Set the boolean flag in config
            BleController.setVehicleJokerMoving2(MainActivity.instance, toggled, MainActivity.lastCarIndex);

            //- In case Joker Auto-start was enabled, turn off joker manual auth
            if (toggled) BleController.setVehicleJokerManConfirm(false, MainActivity.lastCarIndex);

            AppSettings.saveSettings(MainActivity.instance);
        } else {
            BleController.setVehicleJokerMoving(MainActivity.instance, toggled, MainActivity.getActiveCarId());

            //- In case Joker Auto-start was enabled, turn off joker manual auth
            if (toggled) BleController.setJokerManConfirmed(false, MainActivity.getActiveCarId());

            BleController.updateJokerMovingService(MainActivity.instance, MainActivity.getActiveCarId());
        }

        updateBleSwitches();
    }

    void showKeyboardAddKaipuleSensor(Activity activity)
    {
        AppLog.logInfo(MainActivity.LOG_TAG, "EditCarFragment showKeyboard_AddKaipuleSensor()");
        try {
            // Ids from any earlier sensor entry are cleared before the keyboard opens.
            bondId = null;
            centralId = null;
            // The keyboard view is a shared singleton and is added to the activity content only
            // once. Later calls reuse it and only reset the input type to 4.
            if (PinKeyboardView.instance == null) {
                PinKeyboardView.instance = new PinKeyboardView(activity, this, 4);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                MainActivity.instance.addContentView(PinKeyboardView.instance, params);
            }
            PinKeyboardView keyboard = PinKeyboardView.instance;
            keyboard.inputType = 4;
            keyboard.show();
        } catch (Exception e) {
            AppLog.logInfo(MainActivity.LOG_TAG, "EditCarFragment showKeyboard_AddKaipuleSensor() Exception: " + e);
            e.printStackTrace();
        }
    }

    //- OnCreateView (overridden)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // If inflation fails, null is returned and the fragment has no view.
        View fragView = null;
        try {
            fragView = inflater.inflate(R.layout.fragment_edit_car, container, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fragView;
    }

    void cancelPairing()
    {
        // Both pairing flags are cleared before the controller stops pairing, then the pairing
        // state is refreshed.
        BleController.pairingInProgress = false;
        BleController.pairingRequested = false;
        BleController.stopPairing();
        refreshPairingState();
    }

    public void showMenuPairDeviceSelect(Activity activity)
    {
        AppLog.logDebug(MainActivity.LOG_TAG, "EditCarFragment showMenuPairDeviceSelect()");
        try {
            // The menu singleton is created once with the isConnected value at that time. Later
            // calls reuse it without updating that value.
            if (PairDeviceSelectMenu.instance == null) {
                PairDeviceSelectMenu.instance = new PairDeviceSelectMenu(activity, this, isConnected);
            }
            PairDeviceSelectMenu.instance.show();
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logDebug(MainActivity.LOG_TAG, "EditCarFragment showMenuPairDeviceSelect EXCEPTION:" + e.toString());
        }
    }

    //- OnDestroy (fragment destroyed)
    @Override
    public void onDestroy()
    {
        AppLog.logWarning(MainActivity.LOG_TAG, "EditCarFragment onDestroy()");

        // The timer is cancelled before super.onDestroy so its tasks stop before the fragment is
        // gone.
        if (refreshTimer != null)
        {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        super.onDestroy();

        // The static flag is set back to true when the fragment is destroyed, and listeners are
        // told only when it was actually false. This keeps the next instance from starting with it
        // off.
        if (!active) {
            active = true;
            BleController.notifyJokerEnabled(MainActivity.getActiveCarId(), active);
        }

        try {
            // The service is static and is torn down here, then nulled even if onDestroy throws,
            // so later code must not expect it to survive this fragment.
            if (bleService != null) bleService.onDestroy();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        bleService = null;
    }

    //- EditCarFragment (function)
    void onClickBLEPilotFunction(boolean toggled)
    {
        AppLog.logDebug(MainActivity.LOG_TAG, "EditCarFragment onClick_BLEPilotFunction() isChecked:" + toggled);

        //- If Pilot function is newly enabled, make sure the Bluetooth is on
        if (toggled) if (!BleController.checkBtAdapterOn(MainActivity.instance, true)) return;

        if (bleConnectionEnabled) {
            BleController.setVehiclePilotFunction2(MainActivity.instance, toggled, MainActivity.lastCarIndex);   //- Set the boolean flag
            AppSettings.saveSettings(MainActivity.instance);    //- Save settings to app memory
        } else {
            BleController.setVehiclePilotFunction(MainActivity.instance, toggled, MainActivity.getActiveCarId());

            BleController.updateJokerMovingService(MainActivity.instance, MainActivity.getActiveCarId());
        }

        updateBleSwitches();
    }

    void showPairProgrammerInfoDialog()
    {
        try {
            Activity activity = MainActivity.instance;
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String message = MainActivity.instance.getResources()
                                .getString(R.string.STR_BLE_VEHICLE_EDIT_PAIR_PROGRAMMER_INFO);
                        AppDialog dialog = new AppDialog(MainActivity.instance, true);
                        dialog.setMessage(message);
                        dialog.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                EditCarFragment.this.startProgrammerPairing();
                            }
                        });
                        dialog.setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {}
                        });
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.showDialog();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void onClickBTC_MoreOnPeripheralsListItem(int position)
    {
        AppLog.logDebug(MainActivity.LOG_TAG, "EditCarFragment onClick_BTC_MoreOnPeripheralsListItem() position: " + position);
        // Tapping a different item always opens its options. Tapping the same item again flips
        // between shown and hidden.
        if (selectedIndex != position) {
            isListVisible = true;
        } else {
            isListVisible ^= true;
        }
        // The index is static, so the chosen item outlives this fragment instance and is shared by
        // all instances.
        selectedIndex = position;
        refreshPeripheralsList();
    }

    void showPasswordChangedDialog()
    {
        try {
            Activity activity = MainActivity.instance;
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            EditCarFragment.this.passwordDialog = new AppDialog(MainActivity.instance, true);
                            String message = EditCarFragment.this.getString(R.string.STR_VEHICLE_EDIT_CHANGE_PASSWORD_DONE_INFO)
                                    + EditCarFragment.this.formatPassword(BleController.newPassword);
                            EditCarFragment.this.passwordDialog.setMessage(message);
                            EditCarFragment.this.passwordDialog.setNegativeButton(android.R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    EditCarFragment.this.passwordDialog = null;
                                    EditCarFragment.this.reloadView(false);
                                }
                            });
                            EditCarFragment.this.passwordDialog.setCanceledOnTouchOutside(false);
                            EditCarFragment.this.passwordDialog.showDialog();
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

    void onClickBTC_UnpairPeripheralInModule(int position)
    {
        AppLog.logDebug(MainActivity.LOG_TAG, "EditCarFragment onClick_BTC_UnpairPeripheralInModule() position: " + position);
        unpairPeripheralInModule(position);
    }

    void showPasswordInfoDialog()
    {
        AppLog.logInfo(MainActivity.LOG_TAG, "EditCarFragment showPasswordInfoDialog()");
        passwordInfoDialog = new AppDialog(MainActivity.instance, true);
        String message = getString(R.string.STR_VEHICLE_EDIT_SN_PASSWORD_INFO);
        passwordInfoDialog.setMessage(message);
        passwordInfoDialog.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditCarFragment.this.passwordInfoDialog = null;
            }
        });
        passwordInfoDialog.showDialog();
    }

    @Override
    public void onProgressBarTimeout()
    {
        AppLog.logInfo(MainActivity.LOG_TAG, "EditCarFragment onProgressBarTimeout()");
        dfuDialog = null;
    }

    //- Counts taps that follow each other within 500 ms
    void updatePairTapStreak() {
        long now = System.currentTimeMillis();
        long delta = now - lastPairTapTime;
        lastPairTapTime = now;

        // A tap within 500 ms of the previous one extends the streak, and a longer gap resets it
        // to 0, so the value counts follow-up taps, not total taps. Example: taps at 0, 300 and
        // 700 ms give 0, 1, 2, and a fourth tap at 1500 ms gives 0 again. The first tap after
        // start compares against a time of 0, so its delta is huge and it always resets to 0.
        bleState = (delta <= 500L) ? bleState + 1 : 0;
    }

    void showSensorAddedDialog(String sensorName)
    {
        try {
            EditCarFragment listener = this;
            MainActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EditCarFragment.this.sensorAddedDialog = new AppDialog(MainActivity.instance, true);
                    // #deviceName# is replaced with the given sensor name.
                    String message = EditCarFragment.this.getString(R.string.STR_BLE_ADD_SENSOR_KAIPULE_SUCCESS)
                            .replace("#deviceName#", sensorName);
                    EditCarFragment.this.sensorAddedDialog.setMessage(message);
                    EditCarFragment.this.sensorAddedDialog.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {}
                    });
                    EditCarFragment.this.sensorAddedDialog.setCanceledOnTouchOutside(false);
                    // This fragment is set as the dialog listener, so it receives the dialog's
                    // callbacks.
                    EditCarFragment.this.sensorAddedDialog.setDSDialogListener(listener);
                    EditCarFragment.this.sensorAddedDialog.showDialog();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //- Counts taps that follow each other within 500 ms
    void updateHiddenTapStreak() {
        long now = System.currentTimeMillis();
        long delta = now - lastHiddenTapTime;
        lastHiddenTapTime = now;

        // Same streak rule as the pair tap counter. A value of 1 means exactly two taps within 500
        // ms, which is what checkHiddenToggle tests. Example: taps at 0 and 400 ms leave 1; a
        // third tap at 800 ms leaves 2.
        hiddenTapCount = (delta <= 500L) ? hiddenTapCount + 1 : 0;
    }
}
