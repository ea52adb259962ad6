package com.obtera.ds.tytanbt;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import com.obtera.ds.ble.BleController;
import com.obtera.ds.ds700app.R;
import com.obtera.ds.jokercontrol.BluetoothLeService;

import java.util.ArrayList;
import java.util.Timer;

/**
 * Fragment for adding or editing a car entry; handles BLE pairing, sensor discovery and the
 * non-BLE save path, and receives callbacks from dialogs, the keyboard layout and BLE scanning.
 */
public class EditCarFragment extends Fragment implements View.OnClickListener, Callbacks.BleStateListener, ValueCallback, ValetCallback, DeviceSelectListener, SensorNameCallback, DsDialogListener, BleCallbacks.BleScanListener {

    /**
     * Guards the sensor-detected dialog so only one is open at a time; it is static, so it is
     * shared by every instance of this fragment.
     */
    public static boolean exitConfirmed;
    public static String lastPassword = "";
    static int selectedIndex = -1;
    static int editMode = 1;
    public static boolean isBleMode = true;
    static BluetoothLeService bleService;
    PairInfo pendingCommand;
    TextView statusMessage;
    int pendingIndex;
    Button refreshButton;
    androidx.activity.result.c_2 pairLauncher;
    String pendingText;
    ScrollView deviceScroll;
    EditText editTextA;
    EditText editTextB;
    EditText passwordField;
    RelativeLayout bleLayout;
    boolean isScanning = false;
    int batteryTimeoutCounter = 0;
    boolean isNewBtFirmware = false;
    int pairMethod = 0;
    String enteredName = null;
    String enteredId = null;
    boolean pairDone = false;
    boolean isDfuMode = false;
    int lastDeviceIndex = -1;
    int bondIndex = 1;
    int pairActive = -1;
    long lastCommandTime = 0L;
    boolean isWaitingResponse;
    ArrayList peripheralItems;
    Timer refreshTimer;
    int carType;
    boolean busy;
    DsDialog confirmDialog;
    String bondId;
    String centralId;
    DsDialog bondDialog;
    private final BroadcastReceiver bluetoothReceiver;
    DsDialog progressDialog;
    long startTime;
    int retryAttempts;
    long connectStartMs;
    int connectAttempts;

    /**
     * Holds a queued rename request: arg1 is the active car id and arg2 is the bond id parsed from
     * hex.
     */
    class PairInfo {
        String name;
        boolean selected = false;
        int arg1 = 0;
        int arg2 = 0;
    }

    /**
     * Shows a yes/cancel dialog for a sensor seen in advertising. Both buttons clear exitConfirmed
     * again; if sensorKind is not one of the listed kinds, no dialog appears and the flag stays
     * set.
     */
    void showSensorDetectedDialog(int sensorKind, String strMAC) {
        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment showSensorKaipuleDetectedDialog() sensorKind: " + sensorKind + "  MAC:" + strMAC);
        if (exitConfirmed) {
            Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment showSensorKaipuleDetectedDialog() isSensorKaipuleDetectedDialogVisible, return ... ");
            return;
        }
        // Set before the dialog is built, so scan results that arrive while it is being posted are
        // dropped.
        exitConfirmed = true;
        try {
            String strSensorKindValue = null;
            // Kinds 2 and 66 both map to the PIR label; any other value leaves the string null,
            // which skips the dialog.
            switch (sensorKind) {
                case 2:
                case 66:
                    strSensorKindValue = MainActivity.instance.getString(R.string.STR_BLE_ADD_SENSOR_KAIPULE_SENSOR_KIND_PIR);
                    break;
                case 54:
                    strSensorKindValue = MainActivity.instance.getString(R.string.STR_BLE_ADD_SENSOR_KAIPULE_SENSOR_KIND_BUTTON);
                    break;
                case 57:
                    strSensorKindValue = MainActivity.instance.getString(R.string.STR_BLE_ADD_SENSOR_KAIPULE_SENSOR_KIND_REMOTE);
                    break;
                case 69:
                    strSensorKindValue = MainActivity.instance.getString(R.string.STR_BLE_ADD_SENSOR_KAIPULE_SENSOR_KIND_SMOKE);
                    break;
            }
            if (strSensorKindValue != null && MainActivity.instance != null) {
                final String strMessage = MainActivity.instance.getString(R.string.STR_BLE_ADD_SENSOR_KAIPULE_SENSOR_DETECTED).replace("#sensorKind#", strSensorKindValue).replace("#MAC#", strMAC);
                final int sensorKindToTransmit = sensorKind;
                final String strMACToTransmit = strMAC;
                MainActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DsDialog sensorDetectedDialog = new DsDialog(MainActivity.instance, true);
                        sensorDetectedDialog.setMessage(strMessage);
                        sensorDetectedDialog.setPositiveButton(android.R.string.yes, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // The ID is "01", then the MAC without colons, then the kind
                                    // as two uppercase hex digits; for example "AA:BB:CC:DD:EE:FF"
                                    // with kind 69 gives "01AABBCCDDEEFF45".
                                    String strID = "01" + strMACToTransmit.trim().replace(":", "") + String.format("%02X", sensorKindToTransmit);
                                    Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment showSensorKaipuleDetectedDialog() strID: " + strID);
                                    // Scanning stops before the ID is passed on, so no further
                                    // detections open a second dialog.
                                    stopCentralScan();
                                    KeyboardLayout keyboard = KeyboardLayout.instance;
                                    if (keyboard != null) {
                                        keyboard.hideLayout();
                                    }
                                    onError(strID);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment showSensorKaipuleDetectedDialog() Exception: " + e);
                                }
                                exitConfirmed = false;
                            }
                        });
                        sensorDetectedDialog.setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment onClick() NegativeButton");
                                exitConfirmed = false;
                            }
                        });
                        sensorDetectedDialog.setCanceledOnTouchOutside(false);
                        sensorDetectedDialog.show3();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment showSensorKaipuleDetectedDialog() Exception: " + e);
        }
    }

    void onClickPasswordInfo() {
        showPasswordInfoDialog2();
    }

    /**
     * Tells the user the sensor list for the current vehicle name is full; the OK button only
     * dismisses the dialog.
     */
    void showSensorsListFullDialog(final int maxSensorKaipuleCount) {
        try {
            MainActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog = new DsDialog(MainActivity.instance, true);
                    String message = getString(R.string.STR_MODULEBT_SENSORS_LIST_FULL).replace("#maxSensorsNumber#", maxSensorKaipuleCount + "").replace("#vehicleName#", editTextA.getText().toString() + "");
                    progressDialog.setMessage(message);
                    progressDialog.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show3();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSensorNameChanged(String strName) {
        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onChangePeerName() strName: " + strName);
        try {
            // Uses the static selectedIndex; if it is still -1, get throws and the exception is
            // only logged.
            RawRecord sensor = (RawRecord) peripheralItems.get(selectedIndex);
            Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onChangePeerName() sensor.strBondID: " + sensor.label);
            // The stored label is read as a hexadecimal bond id, so a label that is not hex ends
            // up in the catch.
            int bondId = Integer.parseInt(((RawRecord) peripheralItems.get(selectedIndex)).label, 16);
            pendingCommand = new PairInfo();
            pendingCommand.arg1 = MainActivity.getActiveCarId();
            pendingCommand.arg2 = bondId;
            pendingCommand.name = strName;
            pendingCommand.selected = false;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onChangePeerName() Exception: " + e);
        }
    }

    // Counts taps that follow each other within 500 ms
    void updateConnectAttempts() {
        long now = System.currentTimeMillis();
        long diff = now - connectStartMs;
        connectStartMs = now;

        if (diff <= 500) connectAttempts++;
        else connectAttempts = 0;
    }

    /**
     * Expects at least 8 bytes: bytes 1 to 6 are the MAC and byte 7 is the sensor kind.
     */
    void showSensorScannedDialog(byte[] txData) {
        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment showSensorKaipuleScannedDialog()" + BleController.bytesToHexSpaced(txData));
        try {
            if (txData.length < 8) {
                Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment showSensorKaipuleScannedDialog(), data.length < 8, return...");
                return;
            }
            String strSensorKind = null;
            // Bytes are signed in Java, but every kind listed is below 128, so matching against
            // the raw byte is correct.
            switch (txData[7]) {
                case 2:
                case 66:
                    strSensorKind = getString(R.string.STR_BLE_ADD_SENSOR_KAIPULE_SENSOR_KIND_PIR);
                    break;
                case 54:
                    strSensorKind = getString(R.string.STR_BLE_ADD_SENSOR_KAIPULE_SENSOR_KIND_BUTTON);
                    break;
                case 57:
                    strSensorKind = getString(R.string.STR_BLE_ADD_SENSOR_KAIPULE_SENSOR_KIND_REMOTE);
                    break;
                case 69:
                    strSensorKind = getString(R.string.STR_BLE_ADD_SENSOR_KAIPULE_SENSOR_KIND_SMOKE);
                    break;
            }
            if (strSensorKind == null) {
                Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment showSensorKaipuleScannedDialog(), strSensorKind == null, return...");
                return;
            }
            String scanData = BleController.bytesToHexSpaced(txData);
            // The whole payload, as hex with no spaces, becomes enteredId; showSensorEnterName
            // later reads the kind and name suffix back out of it.
            enteredId = scanData.replaceAll(" ", "").trim();
            final String message = getString(R.string.STR_BLE_ADD_SENSOR_KAIPULE_SENSOR_DETECTED)
                    .replace("#sensorKind#", strSensorKind)
                    .replace("#MAC#", String.format("%02X:%02X:%02X:%02X:%02X:%02X",
                            txData[1], txData[2], txData[3], txData[4], txData[5], txData[6]));

            final EditCarFragment self = this;
            MainActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    confirmDialog = new DsDialog(MainActivity.instance, false);
                    confirmDialog.setMessage(message);
                    confirmDialog.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmDialog = null;
                            addSensorKaipuleFromScannedData2();
                        }
                    });
                    confirmDialog.setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // On cancel, the state and counter are set so that the scan flow goes
                            // on from that point.
                            bondIndex = 8;
                            batteryTimeoutCounter = 3;
                        }
                    });
                    confirmDialog.setCanceledOnTouchOutside(false);
                    confirmDialog.setDSDialogListener(self);
                    confirmDialog.show3();
                }
            });
            // Runs right after the dialog is posted, not after the user answers it.
            enterGetConnectedPeersState();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment showSensorKaipuleScannedDialog() Exception: " + e);
        }
    }

    /**
     * In BLE mode a valid name either finishes the add (if already paired) or starts pairing.
     * Otherwise the car record is overwritten in place at editedCarIndex. An invalid name falls
     * through to the fill-all-fields toast.
     */
    public void onClickSave() {
        if (isBleMode) {
            if (isCarNameValid()) {
                if (pairDone) {
                    addFinish2();
                } else {
                    onClickBlePair();
                }
                return;
            }
        } else {
            CarData car = new CarData();
            try {
                car.flags = 512;
            } catch (Exception e) {
                e.printStackTrace();
            }
            car.name = editTextA.getText().toString().trim();
            // A name that is empty after trimming is stored as "".
            if (car.name.length() < 1) {
                car.name = "";
            }
            car.note = editTextB.getText().toString().trim();
            if (car.note.length() < 1) {
                car.note = "";
            }
            car.type = carType;
            if (isCarNameValid()) {
                car.carId = MainActivity.getActiveCarId();
                // Replaces the entry at editedCarIndex; the index must already exist in carsList,
                // or set throws.
                MainActivity.carsList.set(MainActivity.editedCarIndex, car);
                Toasts.showMessage(R.string.STR_CAR_SAVED);
                Common.saveCarsList(MainActivity.instance);
                clearBusyFlag();
                try {
                    MainActivity.instance.refreshAfterCarSaved();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
        }
        Toast.makeText(MainActivity.instance, R.string.STR_CAR_EDIT_PLEASE_FILL_ALL_FIELDS, Toast.LENGTH_SHORT).show();
    }

    /**
     * Clears any earlier bond and central ids before the serial-number keyboard opens. The
     * keyboard is created once, kept in a static field, and reused.
     */
    void showPairEnterModuleSn(Activity target) {
        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment show_PairEnterModuleSN()");
        try {
            bondId = null;
            centralId = null;
            if (KeyboardLayout.instance == null) {
                KeyboardLayout.instance = new KeyboardLayout(target, this, 1);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                MainActivity.instance.addContentView(KeyboardLayout.instance, params);
            }
            KeyboardLayout keyboard = KeyboardLayout.instance;
            keyboard.mode = 1;
            keyboard.showLayout();
        } catch (Exception e) {
            Logger.logInfo(MainActivity.LOG_TAG, "BTCActivity showLayout_BTC_ModuleAddEnterModuleSN() Exception: " + e);
            e.printStackTrace();
        }
    }

    void onClickSensorChangeName(int position) {
        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onClick_SensorKaipuleChangeName() position: " + position);
        try {
            if (SensorNameDialog.instance == null) {
                SensorNameDialog.instance = new SensorNameDialog(MainActivity.instance, this, 101);
            }
            RawRecord sensor = (RawRecord) peripheralItems.get(position);
            SensorNameDialog dialog = SensorNameDialog.instance;
            // Fills the dialog with the current name so the user edits it in place; mode 101 is
            // used here, and 100 for a new sensor.
            dialog.name = sensor.name;
            dialog.showDialog();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onClick_SensorKaipuleChangeName() Exception: " + e);
        }
    }

    void showPairMethodSelect(final Activity target) {
        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment show_PairMethodSelect()");
        try {
            if (PairMethodLayout.current == null) {
                PairMethodLayout.current = new PairMethodLayout(target, this);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                MainActivity.instance.addContentView(PairMethodLayout.current, params);
            }

            PairMethodLayout.current.showAnimated4();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment show_PairMethodSelect() Exception: " + e);
        }
    }

    @Override
    public void onScanResult(byte[] am, int rssi, String mac) {
        // Only very strong signals, above -43 dBm, are taken, so the sensor must be close to the
        // phone.
        if (rssi > -43) {
            try {
                // advertised name "iSensor " starts at byte 5
                byte[] istart = new byte[]{0x69, 0x53, 0x65, 0x6E, 0x73, 0x6F, 0x72, 0x20};
                boolean bFound = true;
                // Reads am[5..12] and later am[19]; a packet that is too short throws
                // ArrayIndexOutOfBounds, and the exception is only logged.
                for (int i = 0; i < 8; i++) {
                    if (am[i + 5] != istart[i]) {
                        bFound = false;
                        break;
                    }
                }
                if (bFound) {
                    String strAdId = BleController.bytesToHex(am);
                    Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment parseAdvertisingData() iSensor MAC: " + mac + "  data: " + strAdId);
                    showSensorDetectedDialog(am[19], mac);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment parseAdvertisingData() Exception: " + e);
            }
        }
    }

    void onClickChangePassword() {

        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment onClick_changeDS700Password()");
        if (!BleController.checkBtAdapterOn(MainActivity.instance, true)) {
            Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onClick_changeDS700Password() BT off, return");
            return;
        }
        showChangePasswordDialog2();
    }

    public void showSensorEnterName() {
        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment show_SensorKaipuleEnterName()");
        try {
            // enteredId is the hex ID; a null result leaves the generic "iSensor_" prefix with no
            // suffix.
            byte[] sensorIdBytes = BleController.hexStringToBytes(enteredId);
            enteredName = "iSensor_";
            if (sensorIdBytes != null) {
                // last byte of the ID is the sensor kind
                switch (sensorIdBytes[sensorIdBytes.length - 1]) {
                    case 2:
                    case 66:
                        enteredName = "pirIX3x_";
                        break;
                    case 54:
                        enteredName = "butRB50_";
                        break;
                    case 57:
                        enteredName = "remRC10_";
                        break;
                    case 69:
                        enteredName = "smoES61_";
                        break;
                }
                // Bytes 5 and 6 are masked to unsigned; for example 0x1A and 0xF3 give the suffix
                // "1AF3".
                enteredName = enteredName + String.format("%02X%02X", sensorIdBytes[5] & 0xff, sensorIdBytes[6] & 0xff);
            }
            if (SensorNameDialog.instance == null) {
                SensorNameDialog.instance = new SensorNameDialog(MainActivity.instance, this, 100);
            }
            Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment show_SensorKaipuleEnterName() strSensorKaipuleName:" + enteredName);
            SensorNameDialog dialog = SensorNameDialog.instance;
            dialog.name = enteredName;
            dialog.showDialog();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onEnterSensorKaipuleID() Exception: " + e);
        }
    }

    @Override
    public void onEnterSensorIdCancelled() {
        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onEnterSensorKaipuleIDCancelled()");
        stopCentralScan();
    }

    /**
     * Acts only on the second quick tap, counted by retryAttempts.
     */
    void onRetryCheck() {
        if (retryAttempts == 1) {
            showEnterDfuDialog();
        }
    }

    void startAddSensor() {
        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment startAddKaipuleSensor()");
        exitConfirmed = false;
        showKeyboardAddKaipuleSensor(MainActivity.instance);
        bondIndex = 7;
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.logVerbose(MainActivity.LOG_TAG, "EditCarFragment onPause()");
        try {
            // The timer may be null when this runs; the empty catch absorbs that
            // NullPointerException.
            refreshTimer.cancel();
            refreshTimer = null;
        } catch (Exception e) {
        }
        try {
            PairMethodLayout layout = PairMethodLayout.current;
            if (layout != null) {
                layout.hideLayout();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            BroadcastReceiver receiver = bluetoothReceiver;
            if (receiver != null) {
                // unregisterReceiver throws if the receiver was never registered; the catch covers
                // that case.
                MainActivity.instance.unregisterReceiver(receiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts on the second quick tap; a fast third tap makes the count 2 and does nothing.
     */
    void onMultiTapCheck() {
        if (connectAttempts == 1) {
            if (isNewBtFirmware) {
                showDeleteAllFilesInFlashDialog2();
            } else {
                Toast.makeText(MainActivity.instance, R.string.STR_UPDATE_BT_FW, Toast.LENGTH_SHORT).show();
            }
        }
    }

    void onClickBlePair() {
        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onClick_BLEPair()");
        // busy is set here and not cleared on the early returns below; it is cleared by
        // clearBusyFlag elsewhere.
        if (busy) return;
        busy = true;
        hideKeyboard2();
        resetBleService();
        if (!BleController.checkBtAdapterOn(MainActivity.instance, true)) return;
        int ars = MainActivity.pairedBleDevices.size();
        // Allows at most 10 paired BLE devices.
        if (ars >= 10) {
            Common.showMessageDialog(MainActivity.instance.getResources().getString(R.string.STR_BLE_CANT_PAIR_LIST_PAIRED_FULL));
            return;
        }
        if (Common.debugUsePairWithSnAndPassword) {
            showPairMethodSelect(MainActivity.instance);
        } else {
            blePairWithProgrammerStart2();
        }
    }

    @Override
    public void onCallbackNoOp() {

    }

    void openBluetoothSettings() {
        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment openBluetoothSettings()");
        try {
            Intent intent = new Intent();
            intent.setAction("android.settings.BLUETOOTH_SETTINGS");
            startActivity(intent);
        } catch (Exception e) {
            Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment openBluetoothSettings() Exception: " + e);
            e.printStackTrace();
        }
    }

    void startGetBatteryAndRssi() {
        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment startGetBatteryAndRSSI()");
        // Switches the state machine to the battery and RSSI query; pendingIndex 10 is the step it
        // starts from.
        bondIndex = 9;

        pairActive = -1;
        isScanning = true;
        pendingIndex = 10;
    }

    /**
     * Moves to state 2 and shows the success dialog on the UI thread, since callers may run on a
     * BLE thread.
     */
    void pairFinish() {
        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment pairFinish()");
        bondIndex = 2;
        try {
            MainActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        bleLayout.setVisibility(View.VISIBLE);
                        showPairSuccessDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment pairFinish() Exception: " + e);
        }
    }

    void startGetBondedList(final boolean b) {
        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment startGetBondedList()");
        if (b) {
            try {
                // Posted so the scroll runs after layout, when refreshButton.getBottom() has its
                // real value.
                deviceScroll.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment startGetBondedList() scrollTo getTop: " + statusMessage.getTop());
                            deviceScroll.smoothScrollTo(0, refreshButton.getBottom());
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment startGetBondedList() Exception1: " + e);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment startGetBondedList() Exception: " + e);
            }
        }
        bondIndex = 1;
        pairActive = -1;
        // Timestamp used to time the bonded-list request.
        lastCommandTime = System.currentTimeMillis();
    }

    @Override
    public void onAppCodeChanged() {
        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onAppCodeChanged()");
    }

    public void activityResult(int requestCode, int resultCode, Intent data) {
        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment activityResult() requestCode:" + requestCode + "   resultCode:" + resultCode);
    }

    /**
     * baData[1] is nonzero when the central's bond list is full, and it holds the count shown to
     * the user; 0 means bonding may start.
     */
    void parseCentralBondStart(final byte[] baData) {
        try {
            if (baData[1] != 0) {
                Activity activity = MainActivity.instance;
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (bondDialog != null) {
                                    Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment startparseCentralData_BondStartConfirm() dialogJokerPairStartInfo.hide();");
                                    bondDialog.hide5();
                                    bondDialog = null;
                                }
                                Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment startparseCentralData_BondStartConfirm() showBLEPairStartListFullDialog()");
                                // Masked so a count above 127 is not shown as a negative number.
                                showBondListFullPopup(baData[1] & 0xFF);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                stopCentralScan();
                return;
            }
            int deviceIndex = lastDeviceIndex;
            // Device indices 101 and 102 take their own started popup and set isDfuMode; every
            // other device enters state 5.
            if (deviceIndex != 101 && deviceIndex != 102) {
                bondIndex = 5;
                showPairStartedDialog();
            } else {
                Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment startparseCentralData_BondStartConfirm() JOKER_PAIR or PAIR_DEVICE_HORN_BT");
                isDfuMode = true;
                try {
                    if (bondDialog != null) {
                        Activity activity = MainActivity.instance;
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    bondDialog.hide5();
                                    bondDialog = null;
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                showBLEPairStartedPopup(lastDeviceIndex);
            }
            // On success, the persistent connection for the active car is stopped; the list-full
            // path returns before this line.
            BleController.sendPersistConnStop(MainActivity.instance, MainActivity.getActiveCarId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
