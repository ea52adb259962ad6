package com.obtera.ds.tytanbt;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import com.obtera.ds.jokercontrol.BluetoothLeService;
import com.obtera.ds.jokercontrol.JokerControlActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.Vector;

public class EditCarFragment extends Fragment implements View.OnClickListener, pairing.PairingListener, PairTypeListener, SensorNameListener, SensorIdListener, PeripheralConnectionListener, com.obtera.ds.tytanbt.BleScanListener, sensors.SensorListener
{
    class PairInfo
    {
        String name;
        boolean selected = false;
        int arg1 = 0;
        int arg2 = 0;
    }

    public static boolean exitConfirmed;
    public static String lastPassword = "";
    public static String lastBleName = "";
    static int selectedIndex = -1;
    static int editMode = 1;

    public static boolean bleConnectionEnabled = true;

    public static boolean isAddMode = true;    // False for edit car

    public static View progressView;

    static BluetoothLeService bleService;
    TextView btInfoTitle;
    TextView pairedStatusText;
    LinearLayout btInfoLayout;
    CheckBox bleFunctionCheck;
    TextView btInfoRows;
    CheckBox autoCheckBox;
    TextView btInfoRowTitles;
    CheckBox bondedCheckBox;
    TextView fwVersionText;
    CheckBox bleCheckBox;

    PairInfo pendingCommand;

    DsDialog confirmDialog;
    DsDialog progressDialog;
    DsDialog errorDialog;
    ScrollView listScroll;
    PeripheralAdapter peripheralAdapter;
    String lastStatus;
    ListView peripheralList;
    long startTime;
    TextView emptyView;
    int errorCode;
    ProgressBar pairProgress;
    Button pairButton;
    androidx.activity.result.c_2 activityLauncher;
    String bondId;
    String centralId;
    String centralMac;
    String deletedDeviceName;
    TextView countText;
    ScrollView deviceScroll;
    EditText idInput;
    EditText nameInput;
    Button cancelButton;
    Button saveButton;
    Button changePasswordButton;
    RelativeLayout pairLayout;
    RelativeLayout passwordLayout;
    EditText passwordEdit;
    ImageView showPasswordIcon;
    ImageView statusIcon;
    RelativeLayout bleLayout;
    Button enablePairButton;
    Button deleteButton;
    boolean isConnected = false;
    boolean isScanning = false;
    int dialogState = 0;
    boolean deleting = false;
    boolean connected = false;
    boolean scanning = false;
    int bondStep = 0;
    int connectStep = 0;
    int peerKind = 0;
    String enteredName = null;
    String enteredId = null;
    int pairMode = 0;
    boolean isBleEnabled = false;
    boolean peerBonded = false;
    boolean peerConnected = false;
    int bleStep = 0;
    int lastDeviceIndex = -1;
    int bondIndex = 1;
    int selectedPeerIndex = -1;
    int pairMethod = 0;
    boolean deleteFlag = false;
    boolean pairActive = false;
    long lastPairTapTime = 0L;
    final int pairTimeout;
    boolean busy;
    boolean bonding;
    boolean isTimedOut;
    int bleState;
    boolean isWaitingResponse;
    ArrayList peripheralItems;
    ArrayList discoveredPeers;
    boolean isListReady;
    final int stateBonded;
    final int stateConnected;
    final int stateError;
    Timer refreshTimer;
    pairing.PairedDevice selectedDevice;
    final int retryLimit;
    final int flagMask;
    final int stateIdle;
    private final Handler uiHandler;
    int connectAttempts;
    boolean isListVisible;
    int carPairCode;
    DsDialog alertDialog;
    String deviceName;
    String deviceAddress;
    String deviceKey;
    long lastCommandTime;
    long endTime;
    Vector packetTimes;
    DsDialog infoDialog;
    boolean bleBondPending;
    int responseCode;
    DsDialog deleteDialog;
    DsDialog passwordInfoDialog;
    private final BroadcastReceiver bleReceiver;
    ServiceConnection bleConnection;
    DsDialog deletePeerDialog;
    DsDialog editPeerDialog;
    DsDialog bondDialog;
    DsDialog unpairDialog;
    DsDialog messageDialog;
    long lastScanTime;
    int scanCount;
    long lastConnectTime;
    int connectCount;
    long lastUnpairTime;
    int unpairCount;

    public static void showCarActionConfirm(int action)
    {
        try
        {
            String s = MainActivity.instance.getResources().getString(com.obtera.ds.ds700app.R.string.STR_CAR_EDIT_ADD_CAR_CANCEL_CONFIRM);
            DsDialog confirmDialog = new DsDialog(MainActivity.instance, true);
            confirmDialog.setMessage(s);
            confirmDialog.setPositiveButton(android.R.string.ok, new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    switch (action)
                    {
                        case 1:
                        {
                            // Every confirmed action first drops the new car's pairing and stops
                            // siren and sound, and only then navigates. An unknown action closes
                            // the dialog without doing anything.
                            unpairIfPaired();
                            AppSettings.stopSirenAndSound(MainActivity.instance);
                            AppNavigator.openCarsList(MainActivity.instance, false, false);
                        }
                        break;
                        case 2:
                        {
                            unpairIfPaired();
                            AppSettings.stopSirenAndSound(MainActivity.instance);
                            AppNavigator.openCarSettings(MainActivity.instance);
                        }
                        break;
                        case 3:
                        {
                            unpairIfPaired();
                            AppSettings.stopSirenAndSound(MainActivity.instance);
                            AppNavigator.openHome(MainActivity.instance);
                        }
                        break;
                    }
                }
            });
            // Cancel dismisses the dialog with no side effects.
            confirmDialog.setNegativeButton(android.R.string.cancel, null);
            confirmDialog.showDialog();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public static boolean isAddedCarPaired()
    {
        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment isAddedCarPaired()");
        // Always false in edit mode. In add mode it is true only if a paired device carries the id
        // reserved for the new car.
        if (!isAddMode)
            return false;

        if (MainActivity.pairedBleDevices.size() > 0)
        {
            for (int i = 0; i < MainActivity.pairedBleDevices.size(); i++)
            {
                pairing.PairedDevice device = (pairing.PairedDevice) MainActivity.pairedBleDevices.get(i);
                if (device.carId == MainActivity.lastCarIndex)
                    return true;
            }

            return false;
        }
        else
            return false;
    }

    public static boolean isBleDisconnected()
    {
        // A live central connection counts as connected even when the service reports otherwise.
        boolean status = !bleService.isConnected();

        if (com.obtera.ds.ble.BleState.centralConnected)
            status = false;

        return status;
    }

    public static boolean isEditCarDisplayed()
    {
        try
        {
            Fragment carList = MainActivity.instance.U().h0(EditCarFragment.class.getName());

            // Counts as displayed only when the fragment is found by its class-name tag and is
            // currently visible.
            if (carList != null && carList.L0())
            {
                Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment isEditCarFragmentDisplayed() TRUE");
                return true;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment isEditCarFragmentDisplayed() Exception: " + ex);
        }

        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment isEditCarFragmentDisplayed() FALSE");
        return false;
    }

    private static IntentFilter createGattFilter()
    {
        IntentFilter filter = new IntentFilter();
        // These four actions are matched by exact string, so they must match what
        // BluetoothLeService broadcasts.
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");

        return filter;
    }

    public static void unpairIfPaired()
    {
        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment unpairIfPaired()");

        // In edit mode an existing car's pairing is never touched here.
        if (!isAddMode)        // allowed to delete paired device on add mode only!
            return;

        // Only the first device paired to lastCarIndex is unbonded and removed. The break stops
        // the loop right after remove(i), so shifted indices are never visited.
        if (MainActivity.pairedBleDevices.size() > 0)
        {
            for (int i = 0; i < MainActivity.pairedBleDevices.size(); i++)
            {
                pairing.PairedDevice device = (pairing.PairedDevice) MainActivity.pairedBleDevices.get(i);
                if (device.carId == MainActivity.lastCarIndex)
                {
                    Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment unpairIfPaired() remove paired BLE device name: " + device.deviceName + "  carID: " + MainActivity.lastCarIndex);
                    com.obtera.ds.ble.BleManager.removeBond(device.deviceAddress);

                    Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment vPairedBLEDevices.remove");
                    MainActivity.pairedBleDevices.remove(i);        // remove from the list
                    // save immediately
                    AppSettings.saveSettings(MainActivity.instance);

                    // Resetting lastCarIndex keeps a repeated call from matching the same car
                    // again.
                    MainActivity.lastCarIndex = -1;
                    break;
                }
            }
        }
    }

    pairing.PairedDevice findThisPhoneDevice()
    {
        try
        {
            int carId = MainActivity.getActiveCarId();
            // Returns the first paired device bound to the active car, or null if none is bound or
            // an exception occurs.
            if (MainActivity.pairedBleDevices.size() > 0)
            {
                for (Object item : MainActivity.pairedBleDevices)
                {
                    pairing.PairedDevice device = (pairing.PairedDevice) item;
                    if (device.carId == carId)
                    {
                        return device;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment isThisPhoneOnPeripheralsList Exception: " + ex);
        }
        return null;
    }

    void sendPeripheralReset()
    {
        // The queue is emptied first, so the reset is not sent behind commands that are still
        // waiting.
        com.obtera.ds.ble.BleManager.clearCommandQueue();

        int carId = MainActivity.getActiveCarId();

        com.obtera.ds.ble.BleManager.sendReset(MainActivity.instance, carId);
    }

    String getFirmwareVersionText()
    {
        String version = "";
        // Returns an empty string when no version is known, so callers can show nothing rather
        // than a bare label.
        if (AppSettings.settingsStore.btFirmwareVersion != null && AppSettings.settingsStore.btFirmwareVersion.length() > 0)
        {
            version = MainActivity.instance.getString(com.obtera.ds.ds700app.R.string.STR_DS700_BT_FW_VERSION) + " " + AppSettings.settingsStore.btFirmwareVersion;
        }
        return version;
    }

    void sendGetConfigCommand()
    {
        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment sendCommandToModule_BTC_GetConfig()");

        int carId = MainActivity.getActiveCarId();

        com.obtera.ds.ble.BleManager.sendGetConfig(carId);
    }

    @Override
    public void onPeripheralConnected(int peerKind)
    {
        Logger.logInfo(MainActivity.LOG_TAG, "EditFragment onPeripheralConnected() peerKind:" + peerKind);

        peerConnected = true;

        int carId = MainActivity.getActiveCarId();

        // peerConnected is set before the module is told, so state checks made during the send
        // already see the connection.
        com.obtera.ds.ble.BleManager.sendPeerConnected(MainActivity.instance, carId);
    }

    int voltageToPercent(int vModulePower)
    {
        // Convert voltage to percent power
        int level = vModulePower * 1705 / 3000;

        // Maps the scaled value to a percentage in three linear bands: 1136 to 1360 gives 0 to 4,
        // 1360 to 1584 gives 4 to 28, and 1584 to 1705 gives 28 to 100. Anything above 1705 is
        // capped at 100, and anything at or below 1136 is 0.
        if (level > 1705)
            level = 100;
        else if (level > 1584)
            level = 28 + (((level - 1584) << 16) / 121 * 72 >> 16);
        else if (level > 1360)
            level = 4 + (((level - 1360) << 16) / 224 * 24 >> 16);
        else if (level > 1136)
            level = ((level - 1136) << 16) / 224 * 4 >> 16;
        else
            level = 0;

        return level;
    }

    void sendQueryCommand()
    {
        // The queue is emptied first, so the query goes out ahead of stale commands.
        com.obtera.ds.ble.BleManager.clearCommandQueue();

        int carId = MainActivity.getActiveCarId();

        com.obtera.ds.ble.BleManager.sendQuery(carId);
    }

    String hexToBleId(String hex)
    {
        String id = "";
        try
        {
            // Parses the trimmed text as hexadecimal and adds a fixed offset. "1A" becomes
            // "220000000026". Text that is not valid hex yields an empty string.
            Long cardId = Long.parseLong(hex.trim(), 16);
            cardId += 220000000000L;
            id = "" + cardId;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return id;
    }

    void sendUnpairDeviceCommand(int idxBonded)
    {
        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment sendCommandToModule_BTC_UnpairDeviceAtIndex() idxBonded:" + idxBonded);

        int carId = MainActivity.getActiveCarId();

        com.obtera.ds.ble.BleManager.sendUnpairDeviceAtIndex(MainActivity.instance, carId, idxBonded);
    }

    String toHexBytes(int macId)
    {
        String s = "";
        // Emits the low three bytes in little-endian order. 0x123456 gives "563412", and the top
        // byte of macId is ignored.
        s = s + String.format("%02X", 0xff & (macId));            // LSB
        s = s + String.format("%02X", 0xff & (macId >> 8));        // 2nd LSB
        s = s + String.format("%02X", 0xff & (macId >> 16));    // 3rd LSB
        return s;
    }

    void sendPairJokerCommand()
    {
        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment sendCommandToPeripheral_PairJoker()");

        try
        {
            if (bleService.isConnected())
                bleService.sendCommandToPeripheral(JokerControlActivity.CMD_BOND);
            else
                Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment sendCommandToPeripheral_PairJoker() mBluetoothLeService not connected, not send...");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment sendCommandToPeripheral_PairJoker() Exception:" + ex);
        }
    }

    @Override
    public void onSensorNameEntered(String strName)
    {
        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onSensorKaipuleNameEntered() strName: " + strName);

        try
        {
            byte id[] = com.obtera.ds.ble.BleManager.hexToBytes(enteredId);
            // The payload is 19 bytes: bytes 0 to 11 hold the name, bytes 12 to 17 hold id bytes 1
            // to 6, and byte 18 holds a code picked from id byte 7.
            byte cmdContent[] = new byte[0x13];
            int i = 0;
            byte nameBuf[] = strName.getBytes();
            // name padded with spaces to 12 bytes
            for (; i < 12; i++)
            {
                // A name longer than 12 bytes is cut at 12. A shorter one is padded with spaces,
                // so "AB" fills bytes 2 to 11 with 0x20.
                if (i < nameBuf.length)
                    cmdContent[i] = nameBuf[i];
                else
                    cmdContent[i] = 0x20;
            }

            // enteredName is stored only after the name bytes are copied. A null strName throws
            // before this line, so the previous name is kept.
            enteredName = strName;

            // enteredId must decode to at least 8 bytes. A shorter or invalid id throws inside the
            // try block, and nothing is sent.
            for (i = 0; i < 6; i++)
                cmdContent[i + 12] = id[i + 1];

            if (id[7] == 0x02)
                cmdContent[18] = 0x09;
            else if (id[7] == 0x36)
                cmdContent[18] = 0x08;
            else if (id[7] == 0x39)
                cmdContent[18] = 0x07;
            else if (id[7] == 0x42)
                cmdContent[18] = 0x09;
            else if (id[7] == 0x45)
                cmdContent[18] = 0x0b;
            else
                cmdContent[18] = 0x00;

            int carId = MainActivity.getActiveCarId();

            com.obtera.ds.ble.BleManager.sendSensorName(MainActivity.instance, carId, cmdContent);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onSensorKaipuleNameEntered() Exception(): " + ex);
        }
    }

    void hideBLEPairProgressBar()
    {
        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment hideBLEPairProgressBar()");

        try
        {
            if (MainActivity.instance != null)
            {
                MainActivity.instance.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The null check is made on the UI thread, so it sees the value the
                        // earlier end action left.
                        if (progressView != null)
                        {
                            progressView.setAlpha(1f);

                            // Fades the bar out over 300 ms, then detaches it from its parent.
                            progressView.animate().
                                    alpha(0f)
                                    .setDuration(300)
                                    .withEndAction(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            try
                                            {
                                                // remove progress bar
                                                ViewGroup parent = (ViewGroup) progressView.getParent();
                                                parent.removeView(progressView);
                                                // Setting progressView to null makes a second call a
                                                // no-op once the removal has finished.
                                                progressView = null;

                                            }
                                            catch (Exception ex)
                                            {
                                                ex.printStackTrace();
                                                Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment hideBLEPairProgressBar animation Exception:" + ex.toString());
                                            }
                                        }
                                    });
                        }
                    }                    // END run
                });
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment hideBLEPairProgressBar Exception:" + ex.toString());
        }
    }

    void sendPendingCommand()
    {
        try
        {
            // The selected flag makes the pending command one-shot. Later calls send nothing until
            // a new PairInfo is assigned.
            if (pendingCommand != null && pendingCommand.selected == false)
            {
                pendingCommand.selected = true;
                com.obtera.ds.ble.BleManager.sendCommand(MainActivity.instance, pendingCommand.arg1, pendingCommand.arg2, pendingCommand.name);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment sendPendingCommand Exception: " + ex);
        }
    }

    void hideKeyboard()
    {
        try
        {
            // Check if no view has focus:
            View view = MainActivity.instance.getCurrentFocus();
            // When nothing has focus, a detached view is used so the call still has a view to
            // pass. Its window token is null.
            if (view == null)
                view = new View(MainActivity.instance);

            InputMethodManager imm = (InputMethodManager) MainActivity.instance.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment hideKeyboard() Exception: " + ex);
        }
    }

    @Override
    public void onValue(int pairindex)
    {
        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment doPair()");

        // Sets the bond time 15 seconds in the future before the pairing flow starts. A pairindex
        // other than 1 or 2 only sets this time and resets pairMode.
        com.obtera.ds.ble.BleManager.lastBondTime = System.currentTimeMillis() + 15000L;

        pairMode = 0;

        switch (pairindex)
        {
            case 1:
            {
                startJokerPairing(MainActivity.instance);
            }
            break;
            case 2:
            {
                showProgrammerPairDialog();
            }
            break;
        }
    }

    void initFragment()
    {
        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment init()");

        // Runs in this order: in add mode a new car id is reserved before initUI, so the UI is
        // built around that id. BLE is then disabled for the active car.
        editMode = 1;

        if (isAddMode)
        {
            MainActivity.lastCarIndex = AppSettings.getNextCarID();

            Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onActivityCreated() addMode MainActivity.carIDAdded: " + MainActivity.lastCarIndex);
        }

        initUI();

        if (isAddMode)
        {
            bleConnectionEnabled = false;
            com.obtera.ds.ble.BleManager.setBleConnectionEnabled(MainActivity.getActiveCarId(), bleConnectionEnabled);
        }

        exitConfirmed = false;
        // Clearing the stored version makes getFirmwareVersionText return an empty string until
        // the module reports a version again.
        AppSettings.settingsStore.btFirmwareVersion = null;
    }

    void showUnpairPeripheralDialog(final int index)
    {
        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment showAlert_BTC_UnpairPeripheralInModule()");

        try
        {
            deleteDialog = new DsDialog(MainActivity.instance, true);
            String s;
            int numPair = peripheralItems.size();

            if (numPair > 0)
            {
                // Nothing is shown when the list is empty or the index is past its end.
                if (index < peripheralItems.size())
                {
                    RawRecord record = (RawRecord) peripheralItems.get(index);

                    pairing.PairedDevice thisPhone = findThisPhoneDevice();
                    // Decides which message is shown. It is captured as final so the long-press
                    // handler can record it in deleteFlag.
                    final boolean isThisPhone = isThisPhoneOnPeripheralsList(index);

                    if (isThisPhone)
                    {
                        s = q0().
                                getString(com.obtera.ds.ds700app.R.string.STR_BTC_DELETE_PERIPHERAL_THIS_PHONE_CONFIRM);
                        s = s.replaceAll("#deviceName#", record.code);
                        s = s.replaceAll("#moduleName#", thisPhone.deviceName);
                        s = s.replaceAll("#vehicleName#", MainActivity.getActiveCarName());
                    }
                    else
                    {
                        s = q0().getString(com.obtera.ds.ds700app.R.string.STR_BTC_DELETE_PERIPHERAL_CONFIRM);
                        s = s.replace("#deviceName#", record.code);
                    }

                    deleteDialog.setMessage(s);

                    // Confirming requires a long press on OK. A short tap does nothing.
                    deleteDialog.setPositiveLongButton(MainActivity.instance, com.obtera.ds.ds700app.R.string.STR_OK, new View.OnLongClickListener()
                    {

                        @Override
                        public boolean onLongClick(View v)
                        {
                            // The deleting flag chooses between deleting the peer and unpairing
                            // the module slot at this index.
                            if (deleting)
                                sendDeletePeer(index);
                            else
                                sendUnpairDeviceCommand(index);

                            deleteFlag = isThisPhone;

                            return true;
                        }
                    });

                    deleteDialog.setNegativeButton(android.R.string.no, new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                        }
                    });
                    // Tapping outside or pressing No dismisses the dialog without sending
                    // anything.
                    deleteDialog.setCanceledOnTouchOutside(true);
                    deleteDialog.showDialog();
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment showAlert_BTC_UnpairPeripheralInModule() Exception: " + ex);
        }
    }

    void initBLEServiceConnection()
    {
        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment initBLEServiceConnection()");

        final EditCarFragment fragment = this;

        bleConnection = new ServiceConnection()
        {
            @Override
            public void onBindingDied(ComponentName name)
            {
                Logger.logInfo(MainActivity.LOG_TAG, " - - - EditCarFragment ServiceConnection onBindingDied()");
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                Logger.logInfo(MainActivity.LOG_TAG, " - - - EditCarFragment ServiceConnection onServiceConnected()");

                try
                {
                    bleService = ((BluetoothLeService.LocalBinder) service).getService();
                    if (!bleService.initialize())
                    {
                        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment Unable to initialize BluetoothLeService");
                    }

                    // The scan starts even when initialize() reports failure. The listener is
                    // attached only after scanLeDevice returns.
                    bleService.scanLeDevice(true);
                    bleService.scanListener = fragment;
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment ServiceConnection onServiceConnected() Exception: " + ex);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                Logger.logInfo(MainActivity.LOG_TAG, " - - - EditCarFragment ServiceConnection onServiceDisconnected()");

                // bleService is static, so this clears it for every user of the class, not just
                // this fragment.
                bleService = null;
            }
        };
    }

    void showDeletePeerNotFoundDialog()
    {
        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment showBLEDeletePeerWithBondIDNotFoundDialog()");

        try
        {
            if (MainActivity.instance == null)
                return;

            MainActivity.instance.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    String notFoundMsg = MainActivity.instance.getResources().getString(com.obtera.ds.ds700app.R.string.STR_BLE_VEHICLE_EDIT_DELETE_PAIRED_DEVICE_ERROR_NOT_FOUND);
                    // deletedDeviceName must be set before this runs, because it is read when the
                    // runnable executes, not when it is posted.
                    notFoundMsg = notFoundMsg.replace("#deletedDeviceName#", deletedDeviceName);
                    final DsDialog dialog = new DsDialog(MainActivity.instance, true);
                    dialog.setMessage(notFoundMsg);
                    dialog.setPositiveButton(android.R.string.ok, new View.OnClickListener()
                    {

                        @Override
                        public void onClick(View v)
                        {

                        }
                    });
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.showDialog();
                }
            });
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment showBLEDeletePeerWithBondIDNotFoundDialog() Exception: " + ex);
        }
    }

    @Override
    public void onError(String strID)
    {
        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onEnterSensorKaipuleID() strID: " + strID);

        // The id is stored before the name dialog opens, because onSensorNameEntered reads
        // enteredId to build the payload.
        enteredId = strID;

        // The dialog is skipped when there is no activity instance. The id stays stored.
        if (MainActivity.instance != null)
        {
            MainActivity.instance.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    showSensorNameDialog();
                }
            });
        }
    }
}
