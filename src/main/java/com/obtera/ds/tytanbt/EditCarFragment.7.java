package com.obtera.ds.tytanbt;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import blecallbacks.BleResponseListener;
import callbacks.BleStateListener;
import com.obtera.ds.ble.BleController;
import com.obtera.ds.ds700app.R;
import com.obtera.ds.jokercontrol.BluetoothLeService;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Vector;

public class EditCarFragment extends Fragment implements View.OnClickListener, BleStateListener, PairStateHandler, ValetCallback, PeripheralListener, PairDialogListener, DsDialogListener, BleResponseListener {
    static final int RESTART_STATE_GET_BONDED_LIST = 1;
    static final int RESTART_STATE_HOST_PAIR = 2;
    static final int RESTART_STATE_IDLE = 0;
    public static String password = "";
    public static boolean active = true;
    static final int COMM_STATE_IDLE = 0;
    static final int COMM_STATE_GET_BONDED_DEVICES = 1;
    static final int COMM_STATE_GET_HOST_AFTER_BOND = 2;
    static final int COMM_STATE_WAIT_TO_GET_HOST_RESPONSE = 3;
    static final int COMM_STATE_WAIT_AFTER_DELETE_PERIPHERAL = 4;
    static final int COMM_STATE_WAIT_AFTER_DELETE_FILES_IN_FLASH = 5;
    static final int COMM_STATE_PAIR_JOKER = 6;
    static final int COMM_STATE_ADD_SENSORS_KAIPULE = 7;
    static final int COMM_STATE_ADD_SENSORS_KAIPULE_BOND_START = 8;
    static final int COMM_STATE_GET_BATTERY_AND_RSSI = 9; // проверяем батарею и силу сигнала
    static BluetoothLeService bleService;
    EditText editTextA;
    EditText editTextB;
    ListView peripheralList;
    ArrayList peripherals;
    PeripheralAdapter peripheralAdapter;
    ProgressBar progressBar;
    TextView statusMessage;
    Button pairButton;
    Button refreshButton;
    TextView fwVersionText;
    String deviceName;
    String deviceAddress;
    String deviceInfo;
    TextView btInfoTitle;

    LinearLayout btInfoLayout;

    TextView btInfoRows;
    TextView btInfoRowTitles;
    EditText passwordField;
    boolean showExtraInfo = false;

    int waitCounter = 0; // по истечении переходим в COMM_STATE_ADD_SENSORS_KAIPULE
    Vector bondedList;
    boolean analysisAllowed = false;
    boolean lastConnected;
    int retryCounter;

    int lastPairedCrc = 0;

    int lastRssiBattCrc = 0;
    long lastUpdateTime, lastPollTime;
    boolean bondedRequested;
    boolean hostRequested;

    int pollCounter = 0;

    // сколько раз перезапускали процесс спаривания
    int pairRestartCount = 0;
    boolean sirenRestartRequested = false;
    androidx.activity.result.c_2 pairLauncher;
    boolean batteryInProgress = false;// опрос батареи начат
    boolean deleteFlag;
    AppDialog confirmDialog2;
    boolean rebootPending = false;
    boolean rebootAcknowledged = false;
    int rebootCounter = 0;
    int pendingIndex = -1;
    int commState = COMM_STATE_GET_BONDED_DEVICES;
    int lastCommState = -1;
    int batteryTimeoutCounter;
    boolean bondedInProgress = false;
    long bondedListStartTime;
    long bondedStartTime;
    long lastStateTime;
    int deleteWaitCounter = 0;
    int bondedRetryCount;
    boolean bondedTimedOut = false;
    AppDialog deleteDialog;

    void clearAllFocus() {
        try {
            editTextA.clearFocus();
            editTextB.clearFocus();
            peripheralList.clearFocus();
            passwordField.clearFocus();
            refreshButton.clearFocus();
            fwVersionText.clearFocus();
            actionButton.clearFocus();
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logInfo(MainActivity.LOG_TAG, "EditCarFragment clearFocus()");
        }
    }

    Button actionButton;

    void parseConnectedPeers(byte[] data) {
        try {
            // Byte 19 of the connected-peers reply carries the count of peripherals the module
            // reports; a mismatch with the local list is only logged here.
            if ((data[19] & 0xFF) != peripherals.size()) {
                AppLog.logInfo(MainActivity.LOG_TAG, "EditCarFragment parseCentraldata_GetConnectedPeers() data[19] != " + "listPeripherals" + ".size()" + "   data[19]: " + (data[19] & 0xFF) + "   " + "listPeripherals" + ".size(): " + peripherals.size());
            }
            // The enabled flags are applied only when the reported count matches the local list
            // and the list is non-empty, so a stale list never gets bits meant for other entries.
            if ((data[19] & 0xFF) == peripherals.size() && peripherals.size() > 0) {

                // битовая маска подключенных устройств начинается со 2-го байта
                for (int i = 0; i < peripherals.size(); i++) {
                    boolean enabled;
                    // Peripheral i maps to byte 2 + i/8, bit i%8, least significant bit first; for
                    // example peripheral 10 is bit 2 of data[4].
                    int ind = i / 8;
                    int bit = 1 << (i % 8);
                    enabled = (data[ind + 2] & bit) > 0;
                    PeripheralItem sens = (PeripheralItem) peripherals.get(i);
                    sens.enabled = enabled;
                    // The item is updated in place, so set() writes back the same reference and
                    // keeps the list order unchanged.
                    peripherals.set(i, sens);
                }
                if (MainActivity.instance != null) {
                    // The list refresh is posted to the UI thread because this parser can run off
                    // it; the adapter and list are re-checked for null inside the Runnable.
                    MainActivity.instance.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                if (peripheralAdapter != null) {
                                    peripheralAdapter.notifyDataSetChanged();
                                }
                                if (peripheralList != null) {
                                    // A hidden list means the last layout pass had no peers to
                                    // show, so the whole panel is rebuilt rather than only
                                    // notifying the adapter.
                                    if (peripheralList.getVisibility() != View.VISIBLE) {
                                        AppLog.logInfo(MainActivity.LOG_TAG, "EditCarFragment parseCentraldata_GetConnectedPeers() call updateUI_PeripheralsList()");
                                        updateUI_BTC_PeripheralsList();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
            // Byte 1 is compared as a signed byte, so a stored value of 0 also means no reply has
            // been seen yet; the first reply only seeds the value and starts no request.
            if (lastPairedCrc != 0 && lastPairedCrc != data[1]) {
                AppLog.logInfo(MainActivity.LOG_TAG, "EditCarFragment parseCentraldata_GetConnectedPeers() startGetBondedList() pairedBLEDevicesCRC changed: " + String.format("0x%02X", data[1]) + ", startGetBondedList");
                // A change in the paired-devices byte takes priority, and the battery/RSSI check
                // is skipped for this reply; the next reply compares against the newly stored
                // values.
                startGetBondedList(false);
            } else if (lastRssiBattCrc != 0 && lastRssiBattCrc != data[18]) {
                AppLog.logInfo(MainActivity.LOG_TAG, "EditCarFragment parseCentraldata_GetConnectedPeers() crcRSSIBatt changed: " + String.format("0x%02X", data[18]) + ", crcRSSIBatt " + lastRssiBattCrc);
                requestRssiBattUpdate();
            }
            // Both bytes are stored even when no request was started, so one change triggers one
            // request rather than one on every poll.
            lastRssiBattCrc = data[18];
            lastPairedCrc = data[1];
        } catch (Exception e2) {
            e2.printStackTrace();
            AppLog.logInfo(MainActivity.LOG_TAG, "EditCarFragment parseCentraldata_GetConnectedPeers() Exception: " + e2);
        }
    }

    void updatePasswordUi() {
        if (MainActivity.instance != null) {
            MainActivity.instance.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // The field shows the password stored on the active car, not the static
                        // password field of this class.
                        String strPasswd_2 = MainActivity.getActiveCar().password;
                        AppLog.logInfo(MainActivity.LOG_TAG, "EditCarFragment updatePasswordUI()");
                        passwordField.setText(strPasswd_2);
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLog.logInfo(MainActivity.LOG_TAG, "EditCarFragment updatePasswordUI()  strPasswd_2 Exception: " + e);
                    }
                }
            });
        }
    }

    void releaseResources() {
        try {
            AppSettings.stopSirenAndSound(MainActivity.instance);
            AppNavigator.reset(MainActivity.instance);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void refreshPairButtonEnabled() {
        try {
            if (active) {
                // The button is enabled and coloured from the same check: white when the car name
                // is valid, grey when it is not.
                pairButton.setEnabled(this.isCarNameValid());

                if (this.isCarNameValid()) {
                    pairButton.setTextColor(0xFFFFFFFF);
                } else {
                    pairButton.setTextColor(0xFF808080);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logDebug(MainActivity.LOG_TAG, "EditCarFragment refreshPairButtonEnabled() Exception: " + e);
        }
    }

    void updatePeripheralsListSize() {
        try {
            if (MainActivity.instance != null) {
                MainActivity.instance.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            if (peripheralAdapter != null) {
                                peripheralAdapter.notifyDataSetChanged();
                            }
                            if (peripherals.size() > 0) {
                                int height = 0;
                                for (int i = 0; i < peripherals.size(); i++) {
                                    // Each row is inflated and measured unconstrained so the list
                                    // can be given its full height; a row adds its own height, the
                                    // divider height and one pixel.
                                    View listItem = peripheralAdapter.getView(i, null, peripheralList);
                                    listItem.measure(0, 0);
                                    height += listItem.getMeasuredHeight() + peripheralList.getDividerHeight() + 1;
                                }
                                ViewGroup.LayoutParams params = peripheralList.getLayoutParams();
                                // Twenty pixels are added below the last row; an empty list keeps
                                // its previous height because the block is skipped.
                                height += 20;
                                params.height = height;
                                peripheralList.setLayoutParams(params);
                                peripheralList.requestLayout();
                            }
                        } catch (Exception e) {
                            AppLog.logDebug(MainActivity.LOG_TAG, "EditCarFragment updatePeripheralsListSize() Exception1: " + e);
                        }
                    }
                });
            }
        } catch (Exception e2) {
            AppLog.logDebug(MainActivity.LOG_TAG, "EditCarFragment updatePeripheralsListSize() Exception: " + e2);
            e2.printStackTrace();
        }
    }

    void changeDs700Password() {
        // The new value is in 0 to 0xFFFFFE, so it fits in three bytes.
        final int pass1 = new SecureRandom().nextInt(0x00FFFFFF);
        // change password
        AppLog.logInfo(MainActivity.LOG_TAG, "EditCarFragment doChangeDS700Password()");
        BleController.sendPasswordChange(MainActivity.instance, MainActivity.getActiveCarId(), pass1);
    }

    static int restartStep = RESTART_STATE_GET_BONDED_LIST;

    void restartPair() {
        // The count only grows here, and restartPair() does not cap it; it is used for logging.
        pairRestartCount++;
        AppLog.logDebug(MainActivity.LOG_TAG, "EditCarFragment restartPair() " + pairRestartCount);
        // The bond flags are cleared and any bond in progress is cancelled before the delayed
        // retry, so the retry starts from an unbonded state.
        BleController.bondRequested2 = false;
        BleController.advertisingStarted = false;
        BleController.cancelBond2();


        // The retry runs on its own thread after a one-second pause, so the caller is not blocked
        // while the cancelled bond settles.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(1000);
                    // restartStep is static, so the step chosen here is shared by every instance
                    // of this fragment.
                    switch (restartStep) {
                        case RESTART_STATE_IDLE:
                            break;
                        case RESTART_STATE_GET_BONDED_LIST:
                            // The bonded-list step replays the last pairing result using the
                            // stored pairName, pairAddress and pairKey.
                            onResult(pairName, pairAddress, pairKey);
                            break;
                        case RESTART_STATE_HOST_PAIR:
                            blePairWithProgrammerStart2();
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.logDebug(MainActivity.LOG_TAG, "EditCarFragment restartPair() Exception: " + e);
                }
            }
        }).start();

    }

    void updateUI_BTC_PeripheralsList() {
        try {
            // When active is true, everything is hidden; the device info and status are drawn only
            // when active is false.
            if (active) {
                // hide all
                statusMessage.setVisibility(View.GONE);
                peripheralList.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                btInfoTitle.setVisibility(View.GONE);
                btInfoLayout.setVisibility(View.GONE);
                btInfoRows.setVisibility(View.GONE);
            } else {
                // The extra device-info row and its title are shown only when showExtraInfo is
                // set, so the titles and the values always have the same number of lines.
                if (deviceName != null && deviceName.length() > 0) {
                    btInfoLayout.setVisibility(View.VISIBLE);
                    btInfoRows.setVisibility(View.VISIBLE);
                    String rowTitles = getString(R.string.STR_DS700_BT_INFO_ROWS_TITLES_2);
                    if (showExtraInfo) {
                        rowTitles = getString(R.string.STR_DS700_BT_INFO_ROWS_TITLES);
                    }
                    btInfoRowTitles.setText(rowTitles);
                    String rowsStr = deviceName + "\n" + deviceAddress;
                    if (showExtraInfo) {
                        rowsStr += "\n" + deviceInfo;
                    }
                    btInfoRows.setText(rowsStr);
                } else {
                    btInfoLayout.setVisibility(View.GONE);
                    btInfoRows.setVisibility(View.GONE);
                }
                updatePasswordUi();

                boolean isClientWokeUp = BleController.isBleUseEnabled();
                boolean isBTCentralConnected = BleController.hasBluetoothDevice(MainActivity.getActiveCarId());
                if (!isClientWokeUp) {
                    progressBar.setVisibility(View.GONE);
                    statusMessage.setVisibility(View.VISIBLE);
                    peripheralList.setVisibility(View.GONE);
                    String strMessage = getString(R.string.STR_VEHICLE_EDIT_BLE_BLE_USE_DISABLED).replaceAll("#vehicleName#", MainActivity.getActiveCarName());
                    statusMessage.setText(strMessage);
                    refreshButton.setEnabled(false);
                    actionButton.setEnabled(false);
                } else if (isBTCentralConnected || commState == COMM_STATE_WAIT_AFTER_DELETE_FILES_IN_FLASH) {
                    if (commState == COMM_STATE_GET_BONDED_DEVICES || commState == COMM_STATE_WAIT_AFTER_DELETE_PERIPHERAL || commState == COMM_STATE_WAIT_AFTER_DELETE_FILES_IN_FLASH) {
                        progressBar.setVisibility(View.VISIBLE);
                        statusMessage.setVisibility(View.VISIBLE);
                        peripheralList.setVisibility(View.GONE);
                        if (commState == COMM_STATE_WAIT_AFTER_DELETE_FILES_IN_FLASH) {
                            statusMessage.setText(R.string.STR_VEHICLE_EDIT_PAIR_PLEASE_WAIT);
                        } else {
                            statusMessage.setText(R.string.STR_VEHICLE_EDIT_GET_DATA_IN_PROGRESS);
                        }
                        refreshButton.setEnabled(false);
                        actionButton.setEnabled(false);
                        btInfoTitle.setVisibility(View.GONE);
                        fwVersionText.setVisibility(View.GONE);
                    } else {
                        refreshButton.setEnabled(true);
                        actionButton.setEnabled(true);
                        progressBar.setVisibility(View.GONE);
                        // A timeout on the bonded list takes priority over the list view, even if
                        // older peripherals are still held.
                        if (bondedTimedOut) { // получить список сопряжения не удалось
                            statusMessage.setVisibility(View.VISIBLE);
                            peripheralList.setVisibility(View.GONE);
                            statusMessage.setText(R.string.STR_VEHICLE_GET_PAIRED_DEVICES_TIMEOUT);
                        } else if (peripherals.size() > 0) {
                            statusMessage.setVisibility(View.VISIBLE);
                            peripheralList.setVisibility(View.VISIBLE);
                            statusMessage.setText(R.string.STR_VEHICLE_PAIRED_DEVICES_TITLE);
                        } else {
                            AppLog.logDebug(MainActivity.LOG_TAG, "EditCarFragment updateUI_PeripheralsList() GONE list and title...");

                            statusMessage.setVisibility(View.GONE);
                            peripheralList.setVisibility(View.GONE);
                        }
                        btInfoTitle.setVisibility(View.VISIBLE);
                        fwVersionText.setVisibility(View.VISIBLE);
                        fwVersionText.setText(getFirmwareVersionText());
                    }
                } else {
                    progressBar.setVisibility(View.GONE);
                    statusMessage.setVisibility(View.VISIBLE);
                    peripheralList.setVisibility(View.GONE);
                    statusMessage.setText(R.string.STR_VEHICLE_EDIT_BLE_DISCONNECTED);
                    refreshButton.setEnabled(false);
                    actionButton.setEnabled(false);
                }
                // The list height is recalculated after every redraw, so it matches the visibility
                // that was just set.
                updatePeripheralsListSize();
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logDebug(MainActivity.LOG_TAG, "EditCarFragment updateUI_BTC_PeripheralsList() Exception: " + e);
        }
    }

    void ds700TimerTaskBle() {
        // The timer does nothing while active is true; updateCommStateOnChange() handles that
        // mode.
        if (active) {
            return;
        }
        boolean isClientWokeUp = BleController.isBleUseEnabled();
        boolean devicePresentDS700 = BleController.hasBluetoothDevice(MainActivity.getActiveCarId());
        if (!isClientWokeUp) {
            // lastConnected is still updated when BLE use is disabled, so re-enabling it does not
            // look like a fresh connection.
            lastConnected = devicePresentDS700;
            return;
        }
        // init is true only on the first tick after a state change and drives the one-time entry
        // actions in the switch below.
        boolean init = lastCommState != commState;
        if (init) {
            switch (commState) {
                case COMM_STATE_IDLE:
                    AppLog.logDebug(MainActivity.LOG_TAG, "EditCarFragment StateChanged to BLE_COMM_STATE_GET_CONNECTED_PEERS");
                    break;
                case COMM_STATE_GET_BONDED_DEVICES:
                    AppLog.logDebug(MainActivity.LOG_TAG, "EditCarFragment StateChanged to BLE_COMM_STATE_GET_BONDED_DEVICES");
                    break;
                case COMM_STATE_GET_HOST_AFTER_BOND:
                    AppLog.logDebug(MainActivity.LOG_TAG, "EditCarFragment StateChanged to BLE_COMM_STATE_GET_HOST_AFTER_BOND");
                    break;
                case COMM_STATE_WAIT_TO_GET_HOST_RESPONSE:
                    AppLog.logDebug(MainActivity.LOG_TAG, "EditCarFragment StateChanged to BLE_COMM_STATE_WAIT_TO_GET_HOST_RESPONSE");
                    break;
                case COMM_STATE_PAIR_JOKER:
                    AppLog.logDebug(MainActivity.LOG_TAG, "EditCarFragment StateChanged to BLE_COMM_STATE_PAIR_JOKER");
                    break;
                case COMM_STATE_ADD_SENSORS_KAIPULE:
                    AppLog.logDebug(MainActivity.LOG_TAG, "EditCarFragment StateChanged to BLE_COMM_STATE_ADD_SENSORS_KAIPULE");
                    break;
                case COMM_STATE_ADD_SENSORS_KAIPULE_BOND_START:
                    AppLog.logDebug(MainActivity.LOG_TAG, "EditCarFragment StateChanged to BLE_COMM_STATE_ADD_SENSORS_KAIPULE_WAIT");
                    break;
                case COMM_STATE_GET_BATTERY_AND_RSSI:
                    AppLog.logDebug(MainActivity.LOG_TAG, "EditCarFragment StateChanged to BLE_COMM_STATE_GET_BATTERY_AND_RSSI");
                    break;
            }
        }
        lastCommState = commState;
        switch (commState) {
            case COMM_STATE_IDLE:
                // pollCounter is reset as soon as it reaches 1, so the connected-peers request
                // goes out on every idle tick.
                if (++pollCounter >= 1) {
                    pollCounter = 0;
                    BleController.sendGetConnectedPeers(MainActivity.instance, MainActivity.getActiveCarId());
                }
                break;
            case COMM_STATE_GET_BONDED_DEVICES:
                if (init) {
                    AppLog.logDebug(MainActivity.LOG_TAG, "EditCarFragment ds700TimerTask_BLE() BLE_COMM_STATE_GET_BONDED_DEVICES state enter");
                    bondedStartTime = System.currentTimeMillis();
                    lastStateTime = System.currentTimeMillis();
                    bondedRequested = false;
                    // здесь нужно запросить Host
                    if (!hostRequested && !BleController.bleUseEnabled) {
                        hostRequested = true;
                        AppLog.logDebug(MainActivity.LOG_TAG, "EditCarFragment ds700TimerTask_BLE() BLE_COMM_STATE_GET_BONDED_DEVICES call sendBLE_GetHost()");
                        if (devicePresentDS700) {
                            BleController.sendGetHost(MainActivity.instance, MainActivity.getActiveCarId());
                        }
                    }
                    bondedTimedOut = false;
                }
                if (BleController.bleUseEnabled) {
                    if (!bondedRequested) {
                        bondedRequested = true;
                        AppLog.logDebug(MainActivity.LOG_TAG, "EditCarFragment ds700TimerTask_BLE() BLE_COMM_STATE_GET_BONDED_DEVICES call sendBLE_BTC_GetBondedStart()");
                        BleController.sendGetBondedStart(MainActivity.instance, MainActivity.getActiveCarId());
                        bondedInProgress = true;
                        bondedStartTime = System.currentTimeMillis();
                        bondedRetryCount = 0;
                        AppSettings.settingsStore.isShowLockUnlockButtons = false;
                        bondedListStartTime = System.currentTimeMillis();
                        bondedList.clear();
                    } else {
                        if (!bondedInProgress) {
                            AppLog.logDebug(MainActivity.LOG_TAG, "EditCarFragment ds700TimerTask_BLE() BLE_COMM_STATE_GET_BONDED_DEVICES, isGetBondedInProgress=false, menuLeftLayout.refreshStatus()");
                            commState = COMM_STATE_IDLE;
                            updateUI_BTC_PeripheralsList();
                        }
                        // While the device is disconnected, the timeout start is pushed forward,
                        // so the 8 s limit counts only connected time.
                        if (!lastConnected) {
                            AppLog.logDebug(MainActivity.LOG_TAG, "EditCarFragment ds700TimerTask_BLE() reset getBondedStartTime");
                            bondedStartTime = System.currentTimeMillis();
                        }
                    }
                }
                // Each attempt gets 8 s; the request is retried up to two more times, and on the
                // third timeout the state goes idle and the timeout message is shown.
                if (System.currentTimeMillis() - bondedStartTime > 8000) {
                    AppLog.logDebug(MainActivity.LOG_TAG, "EditCarFragment ds700TimerTask_BLE() BLE_COMM_STATE_GET_BONDED_DEVICES timeout");
                    if (++bondedRetryCount < 3) {
                        if (devicePresentDS700) {
                            AppLog.logDebug(MainActivity.LOG_TAG, "EditCarFragment ds700TimerTask_BLE() BLE_COMM_STATE_GET_BONDED_DEVICES timeout, call sendBLE_BTC_GetBondedStart()");
                            BleController.sendGetBondedStart(MainActivity.instance, MainActivity.getActiveCarId());
                        }
                        bondedStartTime = System.currentTimeMillis();
                        bondedListStartTime = System.currentTimeMillis();
                        bondedList.clear();
                    } else {
                        commState = COMM_STATE_IDLE;
                        bondedInProgress = false;
                        bondedTimedOut = true;
                    }
                }
                break;
            case COMM_STATE_GET_HOST_AFTER_BOND:
                if (init) {
                    retryCounter = 2;
                } else {
                    // The host request is sent on the second tick after entering this state, and
                    // only once.
                    if (retryCounter > 0 && --retryCounter == 0) {
                        if (devicePresentDS700) {
                            BleController.sendGetHost(MainActivity.instance, MainActivity.getActiveCarId());
                        }
                    }
                }
                break;
            case COMM_STATE_WAIT_AFTER_DELETE_PERIPHERAL:
                // The bonded list is requested again only after the delete countdown reaches zero;
                // the UI is redrawn on every tick while the count is above zero.
                if (deleteWaitCounter > 0) {
                    if (--deleteWaitCounter == 0) {
                        AppLog.logDebug(MainActivity.LOG_TAG, "EditCarFragment ds700TimerTask_BLE() BLE_COMM_STATE_WAIT_AFTER_DELETE_PERIPHERAL start getBonded after delete peripheral");
                        startGetBondedList(true);
                    }
                    deleteFlag = false;
                    updateUI_BTC_PeripheralsList();
                }
                break;
            case COMM_STATE_WAIT_AFTER_DELETE_FILES_IN_FLASH:
                // Reconnection is detected as an edge, so the bonded list is requested and the
                // dialogs are closed once, not on every connected tick.
                if (!lastConnected && devicePresentDS700) { // подключение отсутствовало в прошлый такт, в этот присутствует
                    startGetBondedList(true);
                    try {
                        if (confirmDialog2 != null) {
                            confirmDialog2.dismissDialog();
                            confirmDialog2 = null;
                        }
                        if (deleteDialog != null) {
                            deleteDialog.dismissDialog();
                            deleteDialog = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case COMM_STATE_PAIR_JOKER:
                // Both flags must be set before the pairing sequence runs, and the background
                // thread clears them. Until it does, later ticks can start it again.
                if (rebootPending && rebootAcknowledged) {
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(1500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            sendPairJokerCommand();
                            // The state is set twice, before and after the scan stops, so a tick
                            // in between does not leave the wait state.
                            commState = COMM_STATE_WAIT_AFTER_DELETE_FILES_IN_FLASH;
                            rebootPending = false;
                            rebootAcknowledged = false;
                            pendingIndex = -1;
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            stopCentralScan();
                            commState = COMM_STATE_WAIT_AFTER_DELETE_FILES_IN_FLASH;
                            if (MainActivity.instance != null) {
                                MainActivity.instance.runOnUiThread(new Runnable() {
                                    public void run() {
                                        updateUI_BTC_PeripheralsList();
                                    }
                                });
                            }
                        }
                    }).start();
                }
                // The reboot countdown requests the bonded list once, when it reaches zero; a
                // counter of zero or less does nothing.
                if (rebootCounter > 0 && --rebootCounter == 0) {
                    startGetBondedList(true);
                }
                break;
            case COMM_STATE_ADD_SENSORS_KAIPULE:
                BleController.sendGetScannedSensors(MainActivity.instance, MainActivity.getActiveCarId());
                break;
            case COMM_STATE_ADD_SENSORS_KAIPULE_BOND_START:
                // The counter is never taken below zero; at zero the state moves back to scanning
                // for sensors, and the scan request is sent on every tick.
                if (waitCounter > 0) {
                    --waitCounter;
                }
                if (waitCounter == 0) {
                    commState = COMM_STATE_ADD_SENSORS_KAIPULE;
                }
                break;
            case COMM_STATE_GET_BATTERY_AND_RSSI:
                if (init) {
                    AppLog.logInfo(MainActivity.LOG_TAG, "EditCarFragment BLE_COMM_STATE_GET_BATTERY_AND_RSSI call sendBLE_BTC_GetBatteryAndRSSIStart()");
                    BleController.sendGetBatteryAndRssiStart(MainActivity.instance, MainActivity.getActiveCarId());
                }
                // The state returns to idle once battery polling is no longer in progress, or when
                // the tick countdown reaches zero.
                if (!batteryInProgress) {
                    commState = COMM_STATE_IDLE;
                }
                if (batteryTimeoutCounter > 0) {
                    --batteryTimeoutCounter;
                    if (batteryTimeoutCounter == 0) {
                        AppLog.logInfo(MainActivity.LOG_TAG, "EditCarFragment BLE_COMM_STATE_GET_BATTERY_AND_RSSI timeout...");
                        batteryInProgress = false;
                        commState = COMM_STATE_IDLE;
                    }
                }
                break;
            default:
                // Any state this switch does not handle, including the delete-peripheral wait with
                // a zero counter, falls back to idle.
                commState = COMM_STATE_IDLE;
                break;
        }
        this.lastConnected = devicePresentDS700;
    }

    String pairName, pairAddress, pairKey;

    void deleteAllFilesInFlash() {
        AppLog.logInfo(MainActivity.LOG_TAG, "EditCarFragment sendCommandToModule_BTC_DeleteAllFilesInFlash()");
        BleController.sendBle11Command(MainActivity.instance, MainActivity.getActiveCarId());
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The 200 ms gaps space out the wipe command, the persistent-connection stop
                    // and the car deletion so each is sent before the next.
                    Thread.sleep(200);
                    BleController.sendPersistConnStop(MainActivity.instance, MainActivity.getActiveCarId());
                    Thread.sleep(200);
                    MainActivity.instance.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                MainActivity.instance.deleteCar2();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    AppLog.logInfo(MainActivity.LOG_TAG, "EditCarFragment sendCommandToModule_BTC_DeleteAllFilesInFlash() Exception: " + e);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    void updateCommStateOnChange() {
        // This runs only while active is true, which is the opposite of ds700TimerTaskBle(); the
        // two never both act on the same tick.
        if (!active) {
            return;
        }
        boolean initStep = lastCommState != commState;
        lastCommState = commState;
        switch (commState) {
            case COMM_STATE_IDLE:
                break;
            case COMM_STATE_GET_HOST_AFTER_BOND:
                if (initStep) {
                    retryCounter = 2;
                } else {
                    // After two ticks the host request is sent, and the state then waits up to
                    // three ticks for a reply before returning to idle.
                    if (retryCounter > 0 && --retryCounter == 0) {
                        BleController.sendGetHost(MainActivity.instance, MainActivity.currentCarId);
                        commState = COMM_STATE_WAIT_TO_GET_HOST_RESPONSE;
                        retryCounter = 3;
                    }
                }
                break;
            case COMM_STATE_WAIT_TO_GET_HOST_RESPONSE:
                if (retryCounter > 0 && --retryCounter == 0) {
                    commState = COMM_STATE_IDLE;
                }
                break;
            default:
                break;
        }
    }

}
