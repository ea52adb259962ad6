package com.obtera.ds.tytanbt;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import blecallbacks.BleResponseListener;
import callbacks.ActionListener;
import com.obtera.ds.ble.BleController;
import com.obtera.ds.ds700app.R;
import com.obtera.ds.jokercontrol.BluetoothLeService;

import java.util.ArrayList;

/**
 * Fragment for editing a vehicle's settings and its Bluetooth LE pairing. It also parses the
 * response packets from the central device and reflects them in the views. Many parsers run off
 * the UI thread, so every view update is posted through MainActivity.instance.runOnUiThread.
 */
public class EditCarFragment extends Fragment implements View.OnClickListener, ActionListener, ValueCallback, ValetCallback, DeviceSelectListener, SensorNameCallback, DsDialogListener, BleResponseListener{
    public static String lastBleName= "";
    public static String lastPassword= "";
    boolean isScanning = false;
    public static boolean isAddMode =true;
    String deviceName;
    String deviceKey;
    String deviceAddress;
    boolean scanning = false;
    RelativeLayout pairLayout;
    private final BroadcastReceiver bleReceiver;
    CheckBox bleFunctionCheck;
    CheckBox bondedCheckBox;
    CheckBox autoCheckBox;
    CheckBox bleCheckBox;

    TextView pairedStatusText;
    Button pairButton;
    AppDialog progressDialog;
    int pairMethod=0;
    static BluetoothLeService bleService;
    EditText nameInput;
    EditText idInput;
    String enteredName =null;

    long bondId2;
    String bondId;
    String centralId;
    String centralMac;
    boolean deviceFlagPrimary=false;
    boolean deviceFlagSecondary=false;

    long connectStartMs;

    ImageView statusIcon;
    int lastDeviceIndex = -1;
    EditText passwordEdit;

    int bondIndex=1;
    int pairActive =-1;
    public static View progressView;
    androidx.activity.result.c_2 activityLauncher;

    int bleStep=0;
    long startTime;
    long endTime;
    ArrayList peripheralItems;
    int pendingIndex;
    int pairAttemptId;

    ListView peripheralList;
    PeripheralAdapter peripheralAdapter;

    void parseAddPeerResult(byte[] data) {
        // Only packets whose first byte matches this response code are handled. Others are
        // ignored.
        if (data[0] != -44) {
            return;
        }
        try {
            byte result = data[1];
            // A result of 0 means the sensor was added. Any other value is passed to the error
            // dialog.
            if (result == 0) {
                showKaipuleSensorAddedDialog(enteredName);
                // bondIndex and bleStep both move to step 4 only on success.
                bondIndex = 4;
                bleStep = 4;
            } else {
                showKaipuleSensorAddFailErrorDialog(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void updateControlsForBleHostType() {
        AppLog.warn(MainActivity.LOG_TAG, "EditCarFragment updateControlsDueToBLEHostType()");
        try {
            bleFunctionCheck.setVisibility(View.GONE);
            bondedCheckBox.setVisibility(View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
            AppLog.warn(MainActivity.LOG_TAG, "EditCarFragment updateControlsDueToBLEHostType() Exception: " + e);
        }
    }

    void onBleBroadcast(Context context, Intent intent) {
        final String action = intent.getAction();
        AppLog.debug(MainActivity.LOG_TAG, "EditCarFragment BroadcastReceiver onReceive() action:" + action);
        if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
        } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
        } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
        } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
            String strExtra = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
            AppLog.debug(MainActivity.LOG_TAG, "EditCarFragment broadcast_onReceive() ACTION_DATA_AVAILABLE strExtra: " + strExtra);
            if (strExtra != null) {
                strExtra.equalsIgnoreCase("commandPersistentConnection");
            }
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle bundle) {
        super.onViewCreated(view, bundle);
        AppLog.info(MainActivity.LOG_TAG, "EditCarFragment onViewCreated()");
        this.initFragment();
    }

    @Override
    public void onDeviceSelected(final int n) {
        AppLog.debug(MainActivity.LOG_TAG, "EditCarFragment onClick() selectedDevice: " + n);
        this.lastDeviceIndex = n;
        this.deviceFlagPrimary = false;
        this.deviceFlagSecondary = false;
        // The device flags are cleared before every selection. 101 and 102 both start the same
        // pairing path, 100 starts BLE pairing for the active car, and 103 refreshes the
        // peripherals.
        switch (n) {
            case 100:
                BleController.startBlePairing(MainActivity.instance, MainActivity.getActiveCarId());
                break;
            case 102:
                this.startPairJokerAndOthers2(n);
                break;
            case 103:
                this.refreshPeripherals();
                break;
            case 101:{
                this.startPairJokerAndOthers2(n);
            }
        }
    }

    void parseChangePeerName(final byte[] data) {
        AppLog.debug(MainActivity.LOG_TAG, "EditCarFragment parseCentraldata_ChangePeerName()");
        try {
            Activity instance = MainActivity.instance;
            if (instance != null) {
                instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AppDialog dialog;
                            // data[1] == 0 means success. The new name is the remaining bytes from
                            // data[2] to the end, trimmed.
                            if (data[1] == 0) {
                                int length = data.length - 2;
                                byte[] nameBytes = new byte[length];
                                for (int i = 0; i < length; i++) {
                                    nameBytes[i] = data[i + 2];
                                }
                                String peerName = new String(nameBytes).trim();
                                String message = getString(R.string.STR_VEHICLE_EDIT_KAIPULE_SENSOR_CHANGE_NAME_SUCCESS)
                                        .replace("#peerName#", peerName);
                                dialog = new AppDialog(MainActivity.instance, true);
                                dialog.setMessage(message);
                                dialog.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {}
                                });
                                dialog.setCanceledOnTouchOutside(false);
                            } else {
                                String message = getString(R.string.STR_VEHICLE_EDIT_KAIPULE_SENSOR_CHANGE_NAME_FAIL);
                                dialog = new AppDialog(MainActivity.instance, true);
                                dialog.setMessage(message);
                                dialog.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {}
                                });
                                dialog.setCanceledOnTouchOutside(false);
                            }
                            dialog.showDialog();
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppLog.debug(MainActivity.LOG_TAG, "EditCarFragment parseCentraldata_ChangePeerName() Exception1: " + e);
                        }
                    }
                });
            }
            // The waiting state is cleared right away, before the posted dialog has necessarily
            // been shown.
            setWaitingState(false);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.debug(MainActivity.LOG_TAG, "EditCarFragment parseCentraldata_ChangePeerName() Exception: " + e);
        }
    }

    void updateBleSwitches() {
        AppLog.info(MainActivity.LOG_TAG, "EditCarFragment updateBLESwitches()");
        Activity instance = MainActivity.instance;
        if (instance != null) {
            instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int vehicleID;
                        // In add mode the vehicle is identified by MainActivity.lastCarIndex,
                        // otherwise by the active car id.
                        if (isAddMode) {
                            vehicleID = MainActivity.lastCarIndex;
                        } else {
                            vehicleID = MainActivity.getActiveCarId();
                        }
                        int bLEHostIndex = BleController.getBleHostIndex(MainActivity.instance, vehicleID);
                        String strTmp = "";
                        if (isAddMode) {
                            // A host index of 0 or more counts as paired. The pair button is
                            // hidden and the switches show the stored settings.
                            if (bLEHostIndex >= 0) {
                                pairButton.setVisibility(View.GONE);
                                String bleNameTmp = BleController.getBleName(MainActivity.lastCarIndex);
                                bleFunctionCheck.setEnabled(true);
                                bleFunctionCheck.setChecked(BleController.isBleFunctionEnabled(MainActivity.lastCarIndex));
                                AppLog.info(MainActivity.LOG_TAG, "EditCarFragment updateBLESwitches() getJokerFunctionEnabled: " + BleController.getJokerFunctionEnabled(MainActivity.lastCarIndex));
                                bondedCheckBox.setEnabled(true);
                                bondedCheckBox.setChecked(BleController.getJokerFunctionEnabled(MainActivity.lastCarIndex));
                                // The solid-sync and auto-lock boxes are enabled only when the
                                // bonded box is checked. They can only be checked while it is
                                // checked, too.
                                bleCheckBox.setEnabled(bondedCheckBox.isChecked());
                                bleCheckBox.setChecked(bondedCheckBox.isChecked() && BleController.isSolidSyncEnabled(MainActivity.lastCarIndex));
                                autoCheckBox.setEnabled(bondedCheckBox.isChecked());
                                autoCheckBox.setChecked(bondedCheckBox.isChecked()&&BleController.isAutoLockEnabled(MainActivity.lastCarIndex));


                                strTmp = MainActivity.instance.getResources().getString(R.string.STR_BLE_VEHICLE_EDIT_PAIRED_WITH).replace("#bleName#", bleNameTmp);
                                pairedStatusText.setText(strTmp);
                                pairedStatusText.setVisibility(View.GONE);
                            } else {
                                String bleNameTmp = BleController.getBleName(MainActivity.lastCarIndex);
                                String strPair = getString(R.string.STR_BLE_BUTTON_PAIR);
                                pairButton.setVisibility(View.VISIBLE);
                                pairButton.setText(strPair);
                                // When not paired, every switch is unchecked and disabled, and
                                // only the pair button remains.
                                bleFunctionCheck.setChecked(false);
                                bleFunctionCheck.setEnabled(false);
                                bondedCheckBox.setChecked(false);
                                bondedCheckBox.setEnabled(false);
                                autoCheckBox.setChecked(false);
                                autoCheckBox.setEnabled(false);
                                bleCheckBox.setChecked(false);
                                bleCheckBox.setEnabled(false);

                                strTmp = MainActivity.instance.getResources().getString(R.string.STR_BLE_VEHICLE_EDIT_NOT_PAIRED_MESSAGE).replaceAll("#vehicleName#", MainActivity.getActiveCarName());
                                AppLog.info(MainActivity.LOG_TAG, "EditCarFragment updateBLESwitches() NOT paired strTmp: " + strTmp);
                                pairedStatusText.setText(strTmp);
                                pairedStatusText.setVisibility(View.GONE);
                            }
                        } else {
                            String name = MainActivity.getActiveCarName();
                            if (bLEHostIndex >= 0) {
                                pairButton.setVisibility(View.GONE);
                                String bleNameTmp = BleController.getBleName(MainActivity.getActiveCarId());
                                bleFunctionCheck.setEnabled(true);
                                bleFunctionCheck.setChecked(BleController.isActiveBleFunctionEnabled());
                                bondedCheckBox.setEnabled(true);
                                bondedCheckBox.setChecked(BleController.isActiveJokerFunctionEnabled());
                                bleCheckBox.setEnabled(bondedCheckBox.isChecked());
                                bleCheckBox.setChecked(bondedCheckBox.isChecked()&&BleController.isActiveSolidSyncEnabled());
                                autoCheckBox.setEnabled(bondedCheckBox.isChecked());
                                autoCheckBox.setChecked(bondedCheckBox.isChecked()&&BleController.isActiveAutoLockEnabled());

                                strTmp = MainActivity.instance.getResources().getString(R.string.STR_BLE_VEHICLE_EDIT_PAIRED_WITH).replace("#bleName#", bleNameTmp);
                                pairedStatusText.setText(strTmp);
                                pairedStatusText.setVisibility(View.GONE);
                            } else {
                                String strPair = getString(R.string.STR_BLE_BUTTON_PAIR);
                                pairButton.setVisibility(View.VISIBLE);
                                pairButton.setText(strPair);
                                bleFunctionCheck.setChecked(false);
                                bleFunctionCheck.setEnabled(false);
                                bondedCheckBox.setChecked(false);
                                bondedCheckBox.setEnabled(false);
                                autoCheckBox.setChecked(false);
                                autoCheckBox.setEnabled(false);
                                bleCheckBox.setChecked(false);
                                bleCheckBox.setEnabled(false);

                                strTmp = MainActivity.instance.getResources().getString(R.string.STR_BLE_VEHICLE_EDIT_NOT_PAIRED_MESSAGE).replaceAll("#vehicleName#", MainActivity.getActiveCarName());
                                AppLog.info(MainActivity.LOG_TAG, "EditCarFragment updateBLESwitches() NOT paired strTmp: " + strTmp);
                                pairedStatusText.setText(strTmp);
                                pairedStatusText.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLog.warn(MainActivity.LOG_TAG, "EditCarFragment updateBLESwitches() Exception:" + e.toString());
                    }
                }
            });
        }
    }

    void parseBatteryAndRssi(byte[] data) {
        try {
            if (data[0] != -115) {
                return;
            }
            AppLog.debug(MainActivity.LOG_TAG, "EditCarFragment parseCentraldata_GetBatteryAndRSSI() data: " + BleController.bytesToHex(data));
            // With an empty list the packet is ignored and no further status is requested.
            if (peripheralItems.size() > 0) {
                // data[2] selects which value the packet carries, data[3] is the index of its first peripheral
                int valueType = data[2] & 0xff;
                int startIndex = data[3] & 0xff;
                if (valueType == 1) {
                    // Battery packet: 16 one-byte values at data[4..19], one per peripheral
                    // starting at startIndex. Indexes past the list end are skipped.
                    for (int i = 0; i < 16; i++) {
                        int index = startIndex + i;
                        if (index < peripheralItems.size()) {
                            PeripheralItem item = (PeripheralItem) peripheralItems.get(index);
                            item.batt = data[i + 4] & 0xff;
                            // 255 is stored as -1.
                            if (item.batt == 255) {
                                item.batt = -1;
                            }
                            peripheralItems.set(index, item);
                        }
                    }
                } else if (valueType == 2) {
                    // RSSI packet: 16 signed bytes at data[4..19], stored without masking, so they
                    // can be negative.
                    for (int i = 0; i < 16; i++) {
                        int index = startIndex + i;
                        if (index < peripheralItems.size()) {
                            PeripheralItem item = (PeripheralItem) peripheralItems.get(index);
                            item.rssi = data[i + 4];
                            peripheralItems.set(index, item);
                        }
                    }
                } else if (valueType == 3) {
                    // This packet type carries 8 two-byte values at data[4..19]. Each item takes
                    // the pair at offset i * 2 + 4.
                    for (int i = 0; i < 8; i++) {
                        int index = startIndex + i;
                        if (index < peripheralItems.size()) {
                            PeripheralItem item = (PeripheralItem) peripheralItems.get(index);
                            int offset = i * 2 + 4;
                            item.valueH = data[offset] + data[offset + 1];
                            peripheralItems.set(index, item);
                        }
                    }
                }
                // 255 in data[1] marks the last packet
                if ((data[1] & 0xff) == 255) {
                    AppLog.debug(MainActivity.LOG_TAG, "EditCarFragment parseCentraldata_GetConnectedPeers() last packet, refreshUI");
                    Activity instance = MainActivity.instance;
                    if (instance != null) {
                        instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (peripheralAdapter != null) {
                                        peripheralAdapter.notifyDataSetChanged();
                                    }
                                    if (peripheralList != null && peripheralList.getVisibility() != View.VISIBLE) {
                                        AppLog.debug(MainActivity.LOG_TAG, "EditCarFragment parseCentraldata_GetConnectedPeers() call updateUI_PeripheralsList()");
                                        updatePeripheralsListUi();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    // After the last packet the scan flag and the pending index are reset before
                    // the completion callback runs.
                    isScanning = false;
                    pendingIndex = 0;
                    onPeripheralStatusComplete();
                } else {
                    // Any other packet asks the central for the next status packet. The list is
                    // filled over several round trips.
                    BleController.requestPeripheralStatus(MainActivity.instance, MainActivity.getActiveCarId());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.debug(MainActivity.LOG_TAG, "EditCarFragment parseCentraldata_GetBatteryAndRSSI() Exception: " + e);
        }
    }

    void centralEndScan() {
        AppLog.info(MainActivity.LOG_TAG, "EditCarFragment centralEndScan()");
        try {
            if (MainActivity.instance != null) {
                // Each shutdown step has its own try block, so one failure does not skip the
                // others.
                MainActivity.instance.unregisterReceiver(this.bleReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.info(MainActivity.LOG_TAG, "EditCarFragment centralEndScan() Exception1: " + e);
        }
        try {
            this.bleReceiver.abortBroadcast();
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.info(MainActivity.LOG_TAG, "EditCarFragment centralEndScan() Exception2: " + e);
        }
        try {
            EditCarFragment.bleService.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.info(MainActivity.LOG_TAG, "EditCarFragment centralEndScan() Exception3: " + e);
        }
    }

    void parseConfigPacket(byte[] data) {
        try {
            if (data[0] != 114) {
                return;
            }
            boolean requestNext = false;
            byte packetType = data[1];
            // Types 0 and 1, type 3 and unknown types all request the next config packet. Only
            // type -1 (0xFF on the wire) ends the sequence.
            if (packetType == 0) {
                requestNext = true;
            } else if (packetType == 1) {
                // The name is a fixed 12-byte field at data[2..13]. trim() removes the space and
                // NUL padding.
                byte[] nameBytes = new byte[12];
                for (int i = 0; i < 12; i++) {
                    nameBytes[i] = data[i + 2];
                }
                deviceName = new String(nameBytes).trim();
                requestNext = true;
            } else if (packetType == 3) {
                // The MAC is stored least significant byte first, so data[7] is printed first and
                // data[2] last. %02X on a Byte prints negative values as two digits; for example,
                // -1 gives FF.
                deviceAddress = String.format("%02X:%02X:%02X:%02X:%02X:%02X", Byte.valueOf(data[7]), Byte.valueOf(data[6]),
                        Byte.valueOf(data[5]), Byte.valueOf(data[4]), Byte.valueOf(data[3]), Byte.valueOf(data[2]));
                try {
                    // The id bytes data[12..15] are printed in packet order, not reversed. A
                    // failure here only leaves deviceKey unchanged, and the next packet is still
                    // requested.
                    deviceKey = formatDeviceId(String.format("%02X%02X%02X%02X", Byte.valueOf(data[12]), Byte.valueOf(data[13]),
                            Byte.valueOf(data[14]), Byte.valueOf(data[15])));
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.debug(MainActivity.LOG_TAG, "EditCarFragment parseCentraldata_GetConfig()  Exception: " + e);
                }
                requestNext = true;
            } else if (packetType == -1) {
                AppLog.debug(MainActivity.LOG_TAG, "EditCarFragment parseCentraldata_GetConfig() COMMAND_PHONE_PANEL_CONFIRM_GETCONFIG  Name: "
                        + deviceName + "  ID: " + deviceKey + "  MAC: " + deviceAddress);
                // Continuing on a new thread lets this parser return before onConfigConfirmed
                // runs. connectStartMs is set only after that call returns.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException e) {
                            AppLog.debug(MainActivity.LOG_TAG, "EditCarFragment parseCentralData_BondedList()  InterruptedException:" + e);
                        }
                        onConfigConfirmed();
                        connectStartMs = System.currentTimeMillis();
                    }
                }).start();
            } else {
                requestNext = true;
            }
            if (requestNext) {
                // The next request is sent from a new thread, so it is not issued from inside the
                // handler of the current response.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException e) {
                            AppLog.debug(MainActivity.LOG_TAG, "EditCarFragment parseCentralData_BondedList()  InterruptedException:" + e);
                        }
                        requestNextConfigPacket();
                    }
                }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.debug(MainActivity.LOG_TAG, "EditCarFragment parseCentraldata_GetConfig()  Exception:" + e);
        }
    }

    void resetBleService() {
        BleController.resetService(MainActivity.instance);
    }

    @Override
    public void onResult(final String bondId, final String centralId, final String centralMac) {
        // Stores the ids, shows the progress bar, then starts pairing with the same values.
        AppLog.info(MainActivity.LOG_TAG, "EditCarFragment doPair() strCentralMAC: " + centralMac);
        this.bondId = bondId;
        this.centralId = centralId;
        this.centralMac = centralMac;
        this.showBLEPairProgressBar2(1);
        this.startBlePair(bondId, centralId, this.centralMac);
    }

    void startBlePair(final String centralID, final String peerName, final String centralMAC) {
        // bondRequested2 lets only one pair process start at a time. The loop below runs until
        // that flag is cleared, the attempt is replaced or the timeout passes.
        if (!BleController.bondRequested2) {
            BleController.bondRequested2 = true;
            BleController.bleReady = false;
            try {
                // The entered name and id are kept in static fields, so they outlive this fragment
                // instance.
                lastBleName = this.nameInput.getText().toString();
                lastPassword = this.idInput.getText().toString();
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.info(MainActivity.LOG_TAG, "EditCarFragment blePairStart() Exception1: " + e);
            }
            ++this.pairAttemptId;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AppLog.info(MainActivity.LOG_TAG, "EditCarFragment blePairStart() start pair process ID:" + pairAttemptId);

                    BleController.stopPersistentConnection();
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ie2) {
                        ie2.printStackTrace();
                    }
                    // The id is read only after the 500 ms pause. The loop compares against the
                    // attempt number current at this moment.
                    int id = pairAttemptId;
                    updatePairProgress(2);

                    BleController.clearCommandQueue();
                    BleController.resetPairState();
                    // The timeout clock starts 1 s in the past, so the 31 s limit ends about 30 s
                    // after this point.
                    long localMillis = System.currentTimeMillis() - 1000;
                    // The resend clock starts 2 s in the past, so the first pair request goes out
                    // about 4 s from now instead of 6 s. After that it is sent every 6 s.
                    long localMillis2 = System.currentTimeMillis() - 2000;
                    // The command-busy flag stays set for the whole pairing. The timeout path
                    // clears it again.
                    BleController.commandBusy = true;

                    // resend the pair request every 6 s until it is confirmed or the 31 s timeout passes
                    while (BleController.bondRequested2) {
                        try {
                            Thread.sleep(260);
                            if (BleController.bondRequested2) {
                                // Each call to startBlePair increments pairAttemptId. A thread
                                // whose captured id is no longer current leaves the loop, so only
                                // the newest attempt keeps running.
                                if (id != pairAttemptId) {
                                    AppLog.info(MainActivity.LOG_TAG, "EditCarFragment blePairStart() threadID != pairProgressBarsID --> break");
                                    break;
                                }
                                long localMillis3 = System.currentTimeMillis() - localMillis;
                                if (localMillis3 >31000L) {
                                    AppLog.info(MainActivity.LOG_TAG, "EditCarFragment blePairStart() BLE_PAIR_TIMEOUT_MS");
                                    resetBleState();
                                    MainActivity.instance.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showPairTimeoutInfo();
                                        }
                                    });
                                    SoundFeedback.playCommandFailBeep(MainActivity.instance);
                                    BleController.commandBusy = false;
                                    break;
                                }
                                // Elapsed time as a percentage of the 31 s timeout. For example,
                                // 15500 ms gives 15500 * 100 / 31000 = 50.
                                updatePairProgress((int) (localMillis3 * 100L) / 31000);
                                long localMillis4 = System.currentTimeMillis() - localMillis2;
                                // The request is resent only while bleReady is still false. If
                                // advertisingStarted is set, this round is skipped but the 6 s
                                // clock still restarts.
                                if (!BleController.bleReady && localMillis4 > 6000L) {
                                    if (!BleController.advertisingStarted) {
                                        BleController.sendPairRequest(MainActivity.instance, centralID, peerName, centralMAC);
                                    } else {
                                        AppLog.info(MainActivity.LOG_TAG, "EditCarFragment blePairStart() thread - BLE.isBLECommandStarted:" + BleController.advertisingStarted);
                                    }
                                    localMillis2 = System.currentTimeMillis();
                                }
                            } else {
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppLog.warn(MainActivity.LOG_TAG, "EditCarFragment blePairStart() thread Exception:" + e);
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Shows pairing progress. n is a percentage (0 to 100) scaled to the bar's max. For example,
     * 50 with a max of 1000 sets 500. It does nothing when progressView is null.
     */
    void updatePairProgress(final int n) {
        try {
            Activity instance = MainActivity.instance;
            if (instance != null) {
                instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressView != null) {
                            final ProgressBar progressBar = (ProgressBar) progressView.findViewById(R.id.progressBar_ble_pair);
                            final int n2 = n;
                            final int n3 = progressBar.getMax();
                            // The animated setProgress overload exists only from API 24. Older
                            // devices get the plain call.
                            if (Build.VERSION.SDK_INT >= 24) {
                                progressBar.setProgress(n2 * n3 / 100, true);
                            } else {
                                progressBar.setProgress(n2 * n3 / 100);
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
