/*
 * Backs the screen that adds a new vehicle or edits an existing one, together with the Bluetooth
 * LE pairing of its module and the list of peripherals bonded to that module. initUI binds the
 * views and switches, and onClickSave stores the edited car; in add mode, a successful bond lets
 * addFinish append the new car to MainActivity.cars. Pairing runs on worker threads (startBlePair,
 * blePairWithProgrammerStart) that resend bond requests until BleController reports through
 * onModuleEvent or a 31 s timeout passes. Module replies reach onDataReceived, which dispatches on
 * the first byte to parsers that fill peripheralItems, the device info fields and the stored
 * password. A Timer started in onResume ticks every 500 ms and drives commState, through
 * ds700TimerTaskBle in edit mode and updateCommStateOnChange in add mode, so the parsers mostly
 * set commState and counters for the next tick to act on.
 */
package com.obtera.ds.tytanbt;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import blecallbacks.BleScanListener;
import common.BleDeviceEntry;
import common.BleResponseListener;
import common.BleStateListener;
import com.obtera.ds.ble.BLEConnectService;
import com.obtera.ds.ble.BleController;
import com.obtera.ds.ds700app.R;
import com.obtera.ds.jokercontrol.BluetoothLeService;
import com.obtera.ds.jokercontrol.JokerControlActivity;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Fragment for adding or editing a car entry; handles BLE pairing, sensor discovery and the
 * non-BLE save path, and receives callbacks from dialogs, the keyboard layout and BLE scanning.
 *
 * Fragment for editing a vehicle's settings and its Bluetooth LE pairing. It also parses the
 * response packets from the central device and reflects them in the views. Many parsers run off
 * the UI thread, so every view update is posted through MainActivity.instance.runOnUiThread.
 */
public class EditCarFragment extends Fragment implements View.OnClickListener, ValueCallback, ValetCallback, DeviceSelectListener, SensorNameCallback, DsDialogListener, BleResponseListener, BleStateListener, BleScanListener
{
    /**
     * Holds a queued rename request: targetCarId is the active car id and peerBondId is the bond id parsed from
     * hex.
     */
    class PeerRenameRequest
    {
        /**
         * New peer name as typed in the rename layout; onSensorNameChanged fills it and
         * sendPendingCommand passes it unchanged to sendChangePeerName.
         */
        String name;
        /**
         * False for every freshly built request. sendPendingCommand flips it before sending, so a
         * queued rename rides on exactly one connected-peers reply (-43), however many of those
         * replies follow.
         */
        boolean sent = false;
        int targetCarId = 0;
        int peerBondId = 0;
    }

    /**
     * Static guard against several sensor-detected dialogs at once, since the scan callback fires
     * for every matching advertisement. initFragment, startAddSensor, backPressed and both dialog
     * buttons reset it to false.
     */
    public static boolean sensorDetectedDialogOpen;
    /**
     * Both values are written by startBlePair at the start of each pairing: lastBleName from the
     * name input and lastPassword from the registration-number input.
     */
    public static String lastPassword = "";
    public static String lastBleName = "";
    static int selectedIndex = -1;      //- Position of the peripheral list item whose extra options are shown
    static int editMode = 1;

    /**
     * Cleared by initFragment in add mode and reported through BleController.notifyJokerEnabled.
     * onDestroy restores it to true and reports again, so the joker connection for the active car
     * stays off only while a new car is being added.
     */
    public static boolean bleConnectionEnabled = true;

    public static boolean isAddMode = true;    // False for edit car

    /**
     * The pairing overlay that showBLEPairProgressBar adds over the activity content. Non-null
     * means the overlay is up: a second overlay is refused and backPressed cancels pairing instead
     * of leaving. It is static, so it outlives a fragment instance, and hideBLEPairProgressBar
     * nulls it only after its fade-out ends.
     */
    public static View progressView;

    /**
     * Static handle to the bound BluetoothLeService. onServiceConnected sets it, and
     * onServiceDisconnected and onDestroy clear it. isBleDisconnected, sendPairJokerCommand and
     * centralEndScan read it, so callers of isBleDisconnected need the service to be bound first.
     */
    static BluetoothLeService bleService;
    TextView btInfoTitle;
    TextView pairedStatusText;
    LinearLayout btInfoLayout;
    CheckBox pilotFunctionCheck;
    TextView btInfoRows;
    CheckBox jokerMovingCheck;
    TextView btInfoRowTitles;
    CheckBox jokerFunctionCheck;
    TextView fwVersionText;
    CheckBox jokerManualAuthCheck;

    /**
     * Holds only the newest rename, because onSensorNameChanged replaces it each time. It goes out
     * from onDataReceived after the next connected-peers reply has been parsed.
     */
    PeerRenameRequest pendingCommand;

    AppDialog confirmDialog;
    AppDialog sensorsListFullDialog;
    AppDialog errorDialog;
    ScrollView listScroll;
    /**
     * Adapter over peripheralItems. parseBondedListData, parseConnectedPeers and
     * parseBatteryAndRssi change the list and then call notifyDataSetChanged on the UI thread.
     */
    PeripheralAdapter peripheralAdapter;
    /**
     * Name from the most recent name packet (type 1) of the bonded list; the next detail packet
     * (type 2) creates its row with this name.
     */
    String lastPeerName;
    ListView peripheralList;
    /**
     * Time of the previous bonded-list packet. Each new packet stores the gap since it in
     * packetTimes and then moves this forward.
     */
    long startTime;
    TextView peripheralsTitleText;
    int errorCode;
    ProgressBar pairProgress;
    Button pairButton;
    ActivityResultLauncher<Intent> activityLauncher;
    /**
     * These three keep the arguments of the last onResult call, so that restartPair can replay
     * them. Both keyboard entry methods clear bondId and centralId before a new entry.
     */
    String bondId;
    String centralId;
    String centralMac;
    String deletedDeviceName;
    TextView menuTitleText;
    ScrollView deviceScroll;
    EditText idInput;
    EditText nameInput;
    Button cancelButton;
    Button saveButton;
    Button changePasswordButton;
    RelativeLayout deleteVehicleLayout;
    RelativeLayout passwordLayout;
    EditText passwordEdit;
    ImageView showPasswordIcon;
    ImageView passwordInfoIcon;
    RelativeLayout bleLayout;
    Button enablePairButton;
    Button deleteButton;
    boolean isConnected = false;
    boolean deleting = false;
    boolean connected = false;
    boolean scanning = false;
    int bondStep = 0;
    int connectStep = 0;
    int peerKind = 0;
    String enteredName = null;
    String enteredId = null;
    int pairMode = 0;
    /**
     * Set by a successful bond (BLE_BOND_STATUS_OK). In add mode it turns the save button from
     * starting a pairing into finishing the add through addFinish.
     */
    boolean isBleEnabled = false;
    boolean peerBonded = false;
    /**
     * Menu choice stored by onDeviceSelected (100 to 103). parseCentralBondStart uses it to decide
     * which started dialog and which follow-up state come after the bond-start reply.
     */
    int selectedDeviceType = -1;
    int selectedPeerIndex = -1;
    int pairMethod = 0;
    /**
     * Set by the delete dialog when the row being deleted is this phone's own bond.
     * unbondAtIndexFinish then deletes the whole car instead of reloading the list, and the
     * delete-wait ticks clear it.
     */
    boolean deleteFlag = false;
    long lastPairTapTime = 0L;
    int pairTimeout;
    /**
     * Re-entry guard for onClickBlePair. setBusy(false) on the get-host reply clears it, as do
     * resetBleState, the early returns of onClickBlePair and clearBusyDelayed after an edit-mode
     * save.
     */
    boolean busy;
    boolean bonding;
    boolean isTimedOut;
    int pairTapStreak;
    boolean isWaitingResponse;
    /**
     * peripheralItems backs the visible list. discoveredPeers collects rows packet by packet
     * during a bonded-list read and is copied into peripheralItems only when the final packet
     * arrives, so the screen never shows a half-read list.
     */
    ArrayList peripheralItems = new ArrayList();
    ArrayList discoveredPeers = new ArrayList();
    boolean isListReady;
    int stateBonded;
    int stateConnected;
    int stateError;
    /**
     * Created in onResume and cancelled in onPause and onDestroy; it runs PollTimerTask every 500
     * ms.
     */
    Timer refreshTimer;
    BleDeviceEntry selectedDevice;
    int retryLimit;
    int flagMask;
    int stateIdle;
    private Handler uiHandler;
    int fwVersionTapStreak;
    boolean isListVisible;
    /**
     * Written into connectionTypeCode by onClickSave and addFinish. initUI sets it to 100 for a
     * new car, or copies it from the stored car in edit mode.
     */
    int carPairCode;
    AppDialog alertDialog;
    /**
     * deviceName and deviceAddress come from parseConfigPacket, and deviceKey from
     * parseConfigPacket through hexToBleId. The device info block is shown only once deviceName is
     * non-empty, and deviceKey is shown only with showExtraInfo.
     */
    String deviceName;
    String deviceAddress;
    String deviceKey;
    long endTime;
    /**
     * Gaps between bonded-list packets in milliseconds, averaged and logged when the final packet
     * arrives. Nothing here clears it, so the average covers every read since the fragment was
     * created.
     */
    Vector packetTimes = new Vector();
    AppDialog infoDialog;
    int responseCode;
    AppDialog deleteDialog;
    AppDialog passwordInfoDialog;
    /**
     * Forwards GATT broadcasts to onBleBroadcast. onResume and startPairJokerAndOthers register
     * it; onPause and centralEndScan unregister it, and each unregister is wrapped because it
     * throws when the receiver is not registered.
     */
    private final BroadcastReceiver bleReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            onBleBroadcast(context, intent);
        }
    };
    /**
     * A new connection is built by initBLEServiceConnection for each joker pairing and bound in
     * startPairJokerAndOthers.
     */
    ServiceConnection bleConnection;
    AppDialog deletePeerDialog;
    AppDialog editPeerDialog;
    AppDialog unpairDialog;
    AppDialog messageDialog;
    int scanCount;
    long lastConnectTime;
    int connectCount;
    long lastUnpairTime;
    int unpairCount;

    /**
     * Static so callers without a fragment instance can use it; every resource and view comes from
     * MainActivity.instance. OK with action 1, 2 or 3 first drops any pairing made for the car
     * being added and stops siren and sound, then goes home, to the cars list or to the more
     * screen. Any other action gives an OK that only closes the dialog, and cancel always just
     * closes it.
     */
    public static void showCarActionConfirm(int action)
    {
        try
        {
            String s = MainActivity.instance.getResources().getString(com.obtera.ds.ds700app.R.string.STR_CAR_EDIT_ADD_CAR_CANCEL_CONFIRM);
            AppDialog confirmDialog = new AppDialog(MainActivity.instance, true);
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
                            unpairIfPaired();
                            AppSettings.stopSirenAndSound(MainActivity.instance);
                            FragmentNavigator.showHome(MainActivity.instance, false, false);
                        }
                        break;
                        case 2:
                        {
                            unpairIfPaired();
                            AppSettings.stopSirenAndSound(MainActivity.instance);
                            FragmentNavigator.showCars(MainActivity.instance);
                        }
                        break;
                        case 3:
                        {
                            unpairIfPaired();
                            AppSettings.stopSirenAndSound(MainActivity.instance);
                            FragmentNavigator.showMore(MainActivity.instance);
                        }
                        break;
                    }
                }
            });
            confirmDialog.setNegativeButton(android.R.string.cancel, null);
            confirmDialog.showOverlay();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * True only in add mode, and only when some paired BLE device already carries
     * MainActivity.addedCarId. startPairing and backPressed use it to ask before a pairing made
     * for an unfinished car is left behind. Outside add mode it is always false.
     */
    public static boolean isAddedCarPaired()
    {
        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment isAddedCarPaired()");
        if (!isAddMode)
            return false;

        if (MainActivity.pairedBleDevices.size() > 0)
        {
            for (int i = 0; i < MainActivity.pairedBleDevices.size(); i++)
            {
                BleDeviceEntry device = MainActivity.pairedBleDevices.get(i);
                if (device.carId == MainActivity.addedCarId)
                    return true;
            }

            return false;
        }
        else
            return false;
    }

    /**
     * Reports the service link as down, unless BlePeripheral.centralConnected is set, in which
     * case the result is forced to false. bleService must be bound when this is called.
     */
    public static boolean isBleDisconnected()
    {
        boolean status = !bleService.isConnected();

        if (com.obtera.ds.ble.BlePeripheral.centralConnected)
            status = false;

        return status;
    }

    /**
     * Finds the fragment by its class name used as the tag, so only instances added under that tag
     * are seen. An exception from the fragment manager is logged and counts as not displayed.
     */
    public static boolean isEditCarDisplayed()
    {
        try
        {
            Fragment fragment = MainActivity.instance.getSupportFragmentManager().findFragmentByTag(EditCarFragment.class.getName());

            if (fragment != null && fragment.isVisible())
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

    /**
     * Builds a new filter with the four GATT actions handled by onBleBroadcast; each registration
     * of bleReceiver gets its own filter instance.
     */
    private static IntentFilter createGattFilter()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");

        return filter;
    }

    /**
     * Undoes a pairing made while adding a car: the device is unbonded in the system, removed from
     * MainActivity.pairedBleDevices and the settings are saved at once. Called before leaving the
     * add screen through showCarActionConfirm.
     */
    public static void unpairIfPaired()
    {
        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment unpairIfPaired()");

        if (!isAddMode)        // allowed to delete paired device on add mode only!
            return;

        // Only the first device paired to addedCarId is unbonded and removed. The break stops
        // the loop right after remove(i), so shifted indices are never visited.
        if (MainActivity.pairedBleDevices.size() > 0)
        {
            for (int i = 0; i < MainActivity.pairedBleDevices.size(); i++)
            {
                BleDeviceEntry device = MainActivity.pairedBleDevices.get(i);
                if (device.carId == MainActivity.addedCarId)
                {
                    Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment unpairIfPaired() remove paired BLE device name: " + device.name + "  carID: " + MainActivity.addedCarId);
                    BleController.unpairBleDeviceInSystem(device.address);

                    Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment vPairedBLEDevices.remove");
                    MainActivity.pairedBleDevices.remove(i);        // remove from the list
                    // save immediately
                    AppSettings.saveSettings(MainActivity.instance);

                    // Resetting addedCarId keeps a repeated call from matching the same car
                    // again.
                    MainActivity.addedCarId = -1;
                    break;
                }
            }
        }
    }

    /**
     * Returns the first paired BLE entry whose carId equals the active car id, or null when none
     * matches or an exception occurs. isThisPhoneOnPeripheralsList and the delete dialog compare
     * its bondId and read its name.
     */
    BleDeviceEntry findThisPhoneDevice()
    {
        try
        {
            int carId = MainActivity.getActiveCarId();
            if (MainActivity.pairedBleDevices.size() > 0)
            {
                for (Object item : MainActivity.pairedBleDevices)
                {
                    BleDeviceEntry device = (BleDeviceEntry) item;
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

    /**
     * Clears the controller's command state and then asks the module for the next bonded-list
     * packet for the active car. parseBondedListData calls it after each non-final packet, and
     * parseConfigPacket calls it when the config read ends, so the list is pulled one packet per
     * reply.
     */
    void sendPeripheralReset()
    {
        BleController.clearCommandState();

        int carId = MainActivity.getActiveCarId();

        BleController.sendGetBondedNextPacket(MainActivity.instance, carId);
    }

    /**
     * Returns the localized label plus the version, or an empty string. initFragment clears the
     * version to null, so the text stays empty until packet 0 of the next bonded-list read sets
     * it.
     */
    String getFirmwareVersionText()
    {
        String version = "";
        if (AppSettings.moduleStatus.btFirmwareVersion != null && AppSettings.moduleStatus.btFirmwareVersion.length() > 0)
        {
            version = MainActivity.instance.getString(com.obtera.ds.ds700app.R.string.STR_DS700_BT_FW_VERSION) + " " + AppSettings.moduleStatus.btFirmwareVersion;
        }
        return version;
    }

    /**
     * Starts the config read. parseBondedListData calls it after packet 0 when the module firmware
     * major version is 2 or more, and parseConfigPacket then pulls the remaining packets.
     */
    void sendGetConfigCommand()
    {
        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment sendCommandToModule_BTC_GetConfig()");

        int carId = MainActivity.getActiveCarId();

        BleController.sendGetConfig(carId);
    }

    /**
     * The peerKind argument only appears in the log. jokerConnected is one of the two flags the
     * PAIR_JOKER tick waits for; the other, bondStartConfirmed, comes from the bond-start reply.
     */
    @Override
    public void onPeripheralConnected(int peerKind)
    {
        Logger.logInfo(MainActivity.LOG_TAG, "EditFragment onPeripheralConnected() peerKind:" + peerKind);

        jokerConnected = true;

        int carId = MainActivity.getActiveCarId();

        // jokerConnected is set before the module is told, so state checks made during the send
        // already see the connection.
        BleController.sendStartBond(MainActivity.instance, carId);
    }

    /**
     * Maps a raw voltage reading to 0..100 in four linear pieces. The value is first scaled by
     * 1705/3000, and each piece uses 16.16 fixed point: shift left 16, divide by the piece width,
     * multiply by the piece height, shift right 16. Example: 3000 scales to 1705, lands in the
     * 1584..1705 piece and gives 28 + 72 = 100. 2500 scales to 1420 and gives 4 + 6 = 10, and
     * anything scaling to 1136 or less gives 0.
     */
    int voltageToPercent(int vModulePower)
    {
        // Convert voltage to percent power
        int level = vModulePower * 1705 / 3000;

        // Pieces after scaling: above 1705 gives 100, 1585..1705 gives 28..100, 1361..1584 gives
        // 4..28, and 1137..1360 gives 0..4.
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

    /**
     * Same pattern as sendPeripheralReset, but it requests the next config packet instead of the
     * next bonded-list packet.
     */
    void sendQueryCommand()
    {
        BleController.clearCommandState();

        int carId = MainActivity.getActiveCarId();

        BleController.sendGetConfigNextPacket(carId);
    }

    /**
     * Parses the hex string as a long and adds 220000000000, returning the sum in decimal.
     * Example: "0000000A" gives "220000000010". A null or non-hex input is caught and gives an
     * empty string.
     */
    String hexToBleId(String hex)
    {
        String id = "";
        try
        {
            Long idNumber = Long.parseLong(hex.trim(), 16);
            idNumber += 220000000000L;
            id = "" + idNumber;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return id;
    }

    /**
     * The index refers to the module's bonded list, in the same order as peripheralItems. The
     * module answers with opcode 122, which onDataReceived passes to unbondAtIndexFinish.
     */
    void sendUnpairDeviceCommand(int idxBonded)
    {
        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment sendCommandToModule_BTC_UnpairDeviceAtIndex() idxBonded:" + idxBonded);

        int carId = MainActivity.getActiveCarId();

        BleController.sendBondDeleteAtIndex(MainActivity.instance, carId, idxBonded);
    }

    /**
     * The module answers with opcode -40, which is handled by parseDeletePeerWithBondId. An index
     * past the list or a label that is not hex is caught here, and nothing is sent.
     */
    void sendDeletePeer(int index)
    {
        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment sendCommandToModule_BTC_DeletePeer() index:" + index);

        try
        {
            // The item label holds the bond id in hexadecimal, as for a rename.
            int bondId = Integer.parseInt(((RawRecord) peripheralItems.get(index)).label, 16);

            BleController.sendDeletePeerWithBondId(MainActivity.instance, MainActivity.getActiveCarId(), bondId);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment sendCommandToModule_BTC_DeletePeer() Exception: " + ex);
        }
    }

    /**
     * Formats the low three bytes, lowest first, as six hex digits; the top byte is dropped.
     * Example: 0x123456 gives "563412". showPasswordChangedDialog uses it for
     * BleController.bleCommandIndex.
     */
    String toHexBytes(int macId)
    {
        String s = "";
        s = s + String.format("%02X", 0xff & (macId));            // LSB
        s = s + String.format("%02X", 0xff & (macId >> 8));        // 2nd LSB
        s = s + String.format("%02X", 0xff & (macId >> 16));    // 3rd LSB
        return s;
    }

    /**
     * Sends the bond command straight to the peripheral through BluetoothLeService, not through
     * the module. The PAIR_JOKER tick calls it 1.5 s after both jokerConnected and
     * bondStartConfirmed are seen; without a link the command is only logged.
     */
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

    /**
     * Builds the 19-byte add-sensor payload: bytes 0-11 hold the name padded with spaces, bytes
     * 12-17 hold ID bytes 1-6, and byte 18 holds a code chosen from the kind in ID byte 7.
     * enteredId must be the 8-byte ID (16 hex digits) from onError or showSensorScannedDialog; a
     * shorter ID throws and nothing is sent. Names over 12 bytes are cut in the payload, but
     * enteredName keeps the full text for the success dialog.
     */
    @Override
    public void onSensorNameEntered(String strName)
    {
        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onSensorKaipuleNameEntered() strName: " + strName);

        try
        {
            byte id[] = BleController.hexStringToBytesStrict(enteredId);
            byte cmdContent[] = new byte[0x13];
            int i = 0;
            byte nameBuf[] = strName.getBytes();
            // name padded with spaces to 12 bytes
            for (; i < 12; i++)
            {
                if (i < nameBuf.length)
                    cmdContent[i] = nameBuf[i];
                else
                    cmdContent[i] = 0x20;
            }

            enteredName = strName;

            for (i = 0; i < 6; i++)
                cmdContent[i + 12] = id[i + 1];

            // Both kind 0x02 and kind 0x42 (66) map to 9, matching the pair of cases 2 and 66 used
            // for the PIR label elsewhere. Example: kind 0x36 (54) sends 8, and any unlisted kind
            // sends 0.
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

            BleController.sendAddSensorKaipule(MainActivity.instance, carId, cmdContent);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onSensorKaipuleNameEntered() Exception(): " + ex);
        }
    }

    /**
     * Can be called from the pair threads, because all of the work is posted to the UI thread. The
     * overlay fades out over 300 ms and is detached only in the end action, so progressView stays
     * set during the fade and showBLEPairProgressBar still refuses a new overlay until then.
     */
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
                        if (progressView != null)
                        {
                            progressView.setAlpha(1f);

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

    /**
     * Called from onDataReceived right after a connected-peers reply (-43) is parsed, so a rename
     * queued by onSensorNameChanged goes out with the next poll reply rather than from the name
     * layout itself.
     */
    void sendPendingCommand()
    {
        try
        {
            // The sent flag makes the pending command one-shot. Later calls send nothing until
            // a new PeerRenameRequest is assigned.
            if (pendingCommand != null && pendingCommand.sent == false)
            {
                pendingCommand.sent = true;
                BleController.sendChangePeerName(MainActivity.instance, pendingCommand.targetCarId, pendingCommand.peerBondId, pendingCommand.name);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment sendPendingCommand Exception: " + ex);
        }
    }

    /**
     * When nothing has focus, a throwaway View stands in so that there is still a view to ask for
     * a window token.
     */
    void hideKeyboard()
    {
        try
        {
            // Check if no view has focus:
            View view = MainActivity.instance.getCurrentFocus();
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

    /**
     * Receives the pair-method choice: 1 opens the serial-number keyboard and 2 opens the
     * programmer info dialog; other values only reset pairMode. BleController.lastBondTime is set
     * 15 s into the future before either path starts.
     */
    @Override
    public void onValue(int pairindex)
    {
        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment doPair()");

        BleController.lastBondTime = System.currentTimeMillis() + 15000L;

        pairMode = 0;

        switch (pairindex)
        {
            case 1:
            {
                showPairEnterModuleSn(MainActivity.instance);
            }
            break;
            case 2:
            {
                showPairProgrammerInfoDialog();
            }
            break;
        }
    }

    /**
     * Runs from onViewCreated. In add mode the next car id is reserved before initUI, because
     * initUI reads the switch flags by addedCarId. The joker connection of the active car is then
     * switched off for the time the new car is being set up, and the old firmware version is
     * cleared so it is not shown for this module.
     */
    void initFragment()
    {
        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment init()");

        editMode = 1;

        if (isAddMode)
        {
            MainActivity.addedCarId = AppSettings.getNextCarID();

            Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onActivityCreated() addMode MainActivity.carIDAdded: " + MainActivity.addedCarId);
        }

        initUI();

        if (isAddMode)
        {
            bleConnectionEnabled = false;
            BleController.notifyJokerEnabled(MainActivity.getActiveCarId(), bleConnectionEnabled);
        }

        sensorDetectedDialogOpen = false;
        AppSettings.moduleStatus.btFirmwareVersion = null;
    }

    /**
     * Builds the delete confirmation for one row; with an empty list or an index past the end,
     * nothing is shown. The message for this phone's own bond also names the module and the
     * vehicle, and thisPhone is read only in that branch, where the match already proved it
     * non-null.
     */
    void showUnpairPeripheralDialog(final int index)
    {
        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment showAlert_BTC_UnpairPeripheralInModule()");

        try
        {
            deleteDialog = new AppDialog(MainActivity.instance, true);
            String s;
            int numPair = peripheralItems.size();

            if (numPair > 0)
            {
                if (index < peripheralItems.size())
                {
                    RawRecord record = (RawRecord) peripheralItems.get(index);

                    BleDeviceEntry thisPhone = findThisPhoneDevice();
                    final boolean isThisPhone = isThisPhoneOnPeripheralsList(index);

                    if (isThisPhone)
                    {
                        s = getResources().
                                getString(com.obtera.ds.ds700app.R.string.STR_BTC_DELETE_PERIPHERAL_THIS_PHONE_CONFIRM);
                        s = s.replace("#deviceName#", record.code);
                        s = s.replace("#moduleName#", thisPhone.name);
                        s = s.replace("#vehicleName#", MainActivity.getActiveCarName());
                    }
                    else
                    {
                        s = getResources().getString(com.obtera.ds.ds700app.R.string.STR_BTC_DELETE_PERIPHERAL_CONFIRM);
                        s = s.replace("#deviceName#", record.code);
                    }

                    deleteDialog.setMessage(s);

                    deleteDialog.setPositiveLongButton(MainActivity.instance, com.obtera.ds.ds700app.R.string.STR_OK, new View.OnLongClickListener()
                    {

                        @Override
                        public boolean onLongClick(View v)
                        {
                            if (deleting)
                                sendDeletePeer(index);
                            else
                                sendUnpairDeviceCommand(index);

                            // Recorded after the send; unbondAtIndexFinish reads it when the
                            // module's reply arrives and deletes the whole car if the removed bond
                            // was this phone.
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
                    deleteDialog.setCanceledOnTouchOutside(true);
                    deleteDialog.showOverlay();
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment showAlert_BTC_UnpairPeripheralInModule() Exception: " + ex);
        }
    }

    /**
     * Builds a new ServiceConnection on each call. Once bound, it initializes the service, starts
     * an LE scan and registers this fragment as the scan listener, so that onScanResult starts
     * receiving advertisements.
     */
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
                    // The binder is cast to the service's LocalBinder, so this connection only
                    // works with a BluetoothLeService bound in the same process.
                    bleService = ((BluetoothLeService.LocalBinder) service).getService();
                    if (!bleService.initialize())
                    {
                        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment Unable to initialize BluetoothLeService");
                    }

                    bleService.scanLeDevice(true);
                    bleService.bleScanListener = fragment;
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

                bleService = null;
            }
        };
    }

    /**
     * Shown when the module answers a delete-by-bond-id with status 1 (bond id not found). The
     * work is posted to the UI thread, since the reply arrives on the BLE callback thread.
     */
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
                    notFoundMsg = notFoundMsg.replace("#deletedDeviceName#", deletedDeviceName);
                    final AppDialog dialog = new AppDialog(MainActivity.instance, true);
                    dialog.setMessage(notFoundMsg);
                    dialog.setPositiveButton(android.R.string.ok, new View.OnClickListener()
                    {

                        @Override
                        public void onClick(View v)
                        {

                        }
                    });
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.showOverlay();
                }
            });
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment showBLEDeletePeerWithBondIDNotFoundDialog() Exception: " + ex);
        }
    }

    /**
     * Receives a sensor ID as a hex string, either typed on the keyboard or built by the yes
     * button of showSensorDetectedDialog. It keeps the ID in enteredId for onSensorNameEntered and
     * opens the name entry on the UI thread.
     */
    @Override
    public void onError(String strID)
    {
        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onEnterSensorKaipuleID() strID: " + strID);

        enteredId = strID;

        if (MainActivity.instance != null)
        {
            MainActivity.instance.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    showSensorEnterName();
                }
            });
        }
    }

		/**
		 * Result codes passed to onModuleEvent; any other value skips the switch and only triggers
		 * the final control refresh.
		 */
		static final int BLE_BOND_STATUS_OK = 1;
		static final int BLE_BOND_STATUS_LIST_FULL = 2;
		static final int BLE_BOND_STATUS_ERROR = 3;
		static final int BLE_BOND_STATUS_ALREADY_BONDED = 4;
		/**
		 * Device types from the pair menu that take the joker-style flow through
		 * startPairJokerAndOthers. Types 100 and 103 are handled directly in onDeviceSelected.
		 */
		static final int PAIR_MODE_JOKER_BT_PAIR = 101;
		static final int PAIR_MODE_HORN_BT_PAIR = 102;
	
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onActivityCreated()");
		}
	
		/**
		 * Looks up every view through MainActivity.instance rather than the fragment's own view.
		 * It also makes this fragment BleController.stateListener; onDestroy undoes that only if
		 * the listener is still this instance.
		 */
		void initUI() {
			Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment initUI()");
			BleController.stateListener = this;
			Activity a = MainActivity.instance;
			menuTitleText = (TextView) a.findViewById(R.id.textView_add_edit_menu_title);

			deviceScroll = (ScrollView) a.findViewById(R.id.scrollView_edit_device);
			
			nameInput = (EditText) a.findViewById(R.id.editText_car_name);
			idInput = (EditText) a.findViewById(R.id.editText_car_registr_number);
		
			
			saveButton = (Button) a.findViewById(R.id.button_save_or_next);
			cancelButton = (Button) a.findViewById(R.id.button_cancel);
		
			deleteButton = (Button) a.findViewById(R.id.button_edit_car_delete_vehicle);
			deleteVehicleLayout = (RelativeLayout) a.findViewById(R.id.relativeLayout_edit_car_delete_vehicle);
			
			// In edit mode nothing is lost by leaving, so cancel is relabeled as back.
			if (isAddMode == false)  cancelButton.setText(R.string.STR_BACK);
		
			
			pilotFunctionCheck = (CheckBox) a .findViewById(R.id.checkBox_edit_car_ble_use_lock_unlock);
			
			bleLayout = (RelativeLayout) a.findViewById(R.id.rl_ble);
			pairButton = (Button) a.findViewById(R.id.button_edit_car_ble_pair_unpair);
			pairedStatusText = (TextView) a.findViewById(R.id.textView_edit_car_ble_paired_with); 
			jokerFunctionCheck = (CheckBox) a.findViewById(R.id.checkBox_edit_car_ble_joker_function);
			jokerMovingCheck = (CheckBox) a.findViewById(R.id.checkBox_edit_car_ble_joker_moving);
			jokerManualAuthCheck = (CheckBox) a.findViewById(R.id.checkBox_edit_car_ble_joker_manual_auth);

			listScroll = (ScrollView) a.findViewById(R.id.scrollView_edit_vehicle_ds700_paired_list);
			
			peripheralsTitleText = (TextView) a.findViewById(R.id.textView_btc_peripherals_list_title);
			// Hidden gesture: two quick taps followed by a long press toggle showExtraInfo.
			// Example: taps at 0 and 300 ms leave hiddenTapCount at 1, and a long press then
			// toggles; a long press after a single tap finds 0 and only resets the count.
			peripheralsTitleText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					updateHiddenTapStreak();
					
				}
			});
			
			peripheralsTitleText.setOnLongClickListener(new View.OnLongClickListener() {
				
	
				@Override
				public boolean onLongClick(View v) {
					checkHiddenToggle();
					return false;
				}
			});
			
			pairProgress = (ProgressBar) a.findViewById(R.id.progressBar_edit_vehicle_wait_for_date);
			
			peripheralList = (ListView) a .findViewById(R.id.listView_btc_module_peripherals);
			peripheralAdapter = new PeripheralAdapter(MainActivity.instance , 0, peripheralItems);
		
		
			peripheralList.setAdapter(peripheralAdapter);
			peripheralList.setFocusable(false);
		
			enablePairButton = (Button) a.findViewById(R.id.button_edit_car_enable_pair_in_central);
			

			if(isAddMode)   enablePairButton.setVisibility(View.GONE);
			else
			enablePairButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onClickAddBLEDevice();
					
				}
			});

			try {
				menuTitleText.setText(isAddMode ? R.string.STR_CAR_EDIT_MENU_TITLE_ADD : R.string.STR_CAR_EDIT_MENU_TITLE_EDIT);
			} catch (Exception e) {
				e.printStackTrace();
			}

			btInfoTitle = (TextView) a.findViewById(R.id.textView_edit_car_bt_info_title);
			btInfoLayout = (LinearLayout) a.findViewById(R.id.linearLayout_edit_car_bt_info);
			btInfoRowTitles = (TextView) a.findViewById(R.id.textView_edit_car_bt_info_rows_titles);
			btInfoRows = (TextView) a.findViewById(R.id.textView_edit_car_bt_info_rows);
			// Same gesture as on the peripherals title, counted in pairTapStreak: two quick taps
			// and then a long press open the DFU entry dialog.
			btInfoTitle.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					updatePairTapStreak();
				}
			});
			
			btInfoTitle.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					
					checkDfuTapStreak();
					return false;
				}
			});
			
			fwVersionText = (TextView) a.findViewById(R.id.textView_edit_car_bt_fw_version);
			// Same gesture again, counted in fwVersionTapStreak; the long press goes to
			// onMultiTapCheck.
			fwVersionText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					updateFwVersionTapStreak();
				}
			});
			fwVersionText.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View arg0) {
					onMultiTapCheck();
					return false;
				}
			});

			
			passwordLayout = (RelativeLayout) a.findViewById(R.id.rl_edit_car_ds700_password);
		
			// In add mode the password views are never looked up, so passwordEdit,
			// showPasswordIcon, passwordInfoIcon and changePasswordButton stay null; code that uses them
			// must check isAddMode first.
			if(isAddMode) {
				passwordLayout.setVisibility(View.GONE);
				fwVersionText.setVisibility(View.GONE);
			}else {
			passwordEdit = (EditText) a.findViewById(R.id.editText_edit_car_ds700_password);
			showPasswordIcon = (ImageView) a.findViewById(R.id.imageView_edit_car_ds700_password_show);
			passwordInfoIcon = (ImageView) a.findViewById(R.id.imageView_edit_car_ds700_password_info);
			changePasswordButton = (Button) a.findViewById(R.id.button_edit_car_ds700_password_change);
			passwordEdit.setText("");
			showPasswordIcon.setClickable(true);
			passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			passwordEdit.setEnabled(false);
			// the password stays visible only while the icon is held down
			showPasswordIcon.setOnTouchListener(new View.OnTouchListener() {

			
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					try {
						int action = event.getAction();
						String password = MainActivity.getActiveCar().ds700Password; 
						switch (action) {
						case MotionEvent.ACTION_DOWN:
							Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment ivDS700PasswordShow() ACTION_DOWN password: " + (password != null ? "***" : null));
							passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT);
							updatePasswordUi();
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment ivDS700PasswordShow() ACTION_UP password: " + (password != null ? "***" : null));
							passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT
									| InputType.TYPE_TEXT_VARIATION_PASSWORD);
							updatePasswordUi();
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
						Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment ivDS700PasswordShow() Exception: " + e);
					}
					// Returning true keeps the icon the target of the whole gesture, so it also
					// receives the UP or CANCEL event that masks the password again.
					return true;
				}
			});
		
			changePasswordButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onClickChangePassword();
					
				}
			});
			
			passwordInfoIcon.setOnClickListener(new View.OnClickListener() {
				
		
				@Override
				public void onClick(View v) {
					showPasswordInfoDialog();
					
				}
			});
			
			fwVersionText.setText(getFirmwareVersionText());
			}

			try {
				pairButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startPairing();
						
					}
				} );
			
									
				pilotFunctionCheck.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						onClickBLEPilotFunction(pilotFunctionCheck.isChecked());
					}
				});
				
				jokerFunctionCheck.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onClickBLEJokerFunctionUse(jokerFunctionCheck.isChecked());
					}
				});
				
				jokerMovingCheck.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onClickBLEJokerMoving(jokerMovingCheck.isChecked());
					}
				});
				
			
				jokerManualAuthCheck.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onClickBLEJokerManualAuth(jokerManualAuthCheck.isChecked());
					}
				});
	
				
				// Add mode reads the flags for the vehicle at addedCarId, while edit mode reads
				// the current vehicle's flags through the parameterless getters.
				if (isAddMode) {
					pilotFunctionCheck.setChecked(BleController.isVehiclePilotFunctionEnabled(MainActivity.addedCarId));
					jokerFunctionCheck.setChecked(BleController.isVehicleBleUseEnabled(MainActivity.addedCarId));
					
					jokerMovingCheck.setChecked(BleController.isVehicleJokerMoving(MainActivity.addedCarId));
					jokerManualAuthCheck.setChecked(BleController.isVehicleJokerManConfirmed(MainActivity.addedCarId));
			
				} else {				
				
					pilotFunctionCheck.setChecked(BleController.isPilotFunctionEnabled());
					jokerFunctionCheck.setChecked(BleController.isBleUseEnabled());
					
					jokerMovingCheck.setChecked(BleController.isJokerMoving());
					jokerManualAuthCheck.setChecked(BleController.isJokerManConfirmed());
					
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment initUI() BLE UI Exception: " + e);
			}
	
			try {
				saveButton.setTag(Integer.valueOf(KEYCODE_SET));
				cancelButton.setTag(Integer.valueOf(KEYCODE_CLEAR));

				saveButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onClickSave();
					}
				});
				
				// This listener replaces the one set just above, so clicks go to this fragment's
				// onClick, which tells the two buttons apart by the KEYCODE_SET and KEYCODE_CLEAR
				// tags.
				saveButton.setOnClickListener(this);
				cancelButton.setOnClickListener(this);
				deleteButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						deleteVehicle();
						
					}
				});

				if (isAddMode) {

					nameInput.setText("");
					idInput.setText("");

					// 100 is the pair code a new vehicle starts with; in edit mode the code is
					// taken from the stored vehicle's connectionTypeCode.
					carPairCode = 100;
				
					saveButton.setText(R.string.STR_NEXT);
					bleLayout.setVisibility(View.GONE);
					deleteVehicleLayout.setVisibility(View.GONE);
					
					// The name was just cleared, so this leaves the pair button disabled with grey
					// text.
					refreshPairButtonEnabled();
					
				} else {

					bleLayout.setVisibility(View.VISIBLE);
				
					// activeCarIndex must point at an existing car; an out-of-range index throws
					// into the catch below, leaving the inputs empty and carPairCode at 0.
					ButtonInfo car = MainActivity.cars.get(MainActivity.activeCarIndex);
					
					Logger.logDebug(MainActivity.LOG_TAG, "edited car DSPIN:" + (car.pinCode != null ? "***" : null));

					nameInput.setText(car.name);
					idInput.setText(car.plateNumber);
				

					carPairCode = car.connectionTypeCode;

					saveButton.setText(R.string.STR_ACCEPT);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.logWarning(MainActivity.LOG_TAG, "EditCarFragment initUI() Exception: " + e);
			}

			// These refreshes run even when the blocks above threw. updateBleSwitches and
			// updatePasswordUi post their work to the UI thread, so they run after initUI returns.
			updateBleSwitches();
			updateControlsForBleHostType();
			updateUI_BTC_PeripheralsList();
			updatePasswordUi();
		}

		/**
		 * The settings button lets the user remove the system bond by hand; the hide button only
		 * closes the dialog. The name may be null, and the placeholder is then left in the text.
		 */
		void showBLEPairAlreadyPairedPopup(final String bleName) {
			Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment showBLEPairAlreadyPairedPopup()");
			try {
				if (MainActivity.instance != null) {
					MainActivity.instance.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Resources res = MainActivity.instance.getResources();
							String text = res .getString(R.string.STR_BLE_VEHICLE_EDIT_PAIR_ERROR_ALREADY_BONDED);
							if (bleName != null)
								text = text.replace("#bleDeviceName#", bleName);

							AppDialog dialog = new AppDialog(MainActivity.instance, true);
							dialog.setMessage(text);

							dialog.setNegativeButton(R.string.STR_OPEN_BT_SETTINGS, new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									openBluetoothSettings();
								}
							});

							dialog.setPositiveButton(R.string.STR_DISPLAY_HIDE, new View.OnClickListener() {

								@Override
								public void onClick(View v) {
								}
							});
							dialog.showOverlay();
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment showBLEPairAlreadyPairedPopup() Exception: " + e);
			}
		}
	
		/**
		 * Result of a bond attempt from BleController; bondRequested is cleared first for every
		 * code. LIST_FULL and ERROR close the overlay, show a popup and beep, while OK ends both
		 * pair loops through their flags, sets isBleEnabled and moves on through pairFinish. Every
		 * path except ALREADY_BONDED, including unknown codes, ends in the block below, which
		 * refocuses the pair button and refreshes the switches.
		 */
		@Override
		public void onModuleEvent(final int resultCode, String strBLEDeviceName, String strBLEDeviceAddress) {
			 BleController.bondRequested = false;
			try {
				switch (resultCode) {
			
				case BLE_BOND_STATUS_LIST_FULL:
					Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment blePairFinish() BLE_BOND_STATUS_LIST_FULL");

					hideBLEPairProgressBar();
					showBLEPairListFullPopup();
					AppSettings.playCommandFailBeep(MainActivity.instance);
					break;
				case BLE_BOND_STATUS_ERROR:
					Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment blePairFinish() BLE_BOND_STATUS_ERROR");

					hideBLEPairProgressBar();

					MainActivity.instance.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showPairTimeoutInfo();
						}
					});

					AppSettings.playCommandFailBeep(MainActivity.instance);
					break;
					
				case BLE_BOND_STATUS_ALREADY_BONDED:
					Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment blePairFinish() BLE_BOND_STATUS_ALREADY_BONDED restartPairCounter: "+ pairRestartCount
							+ "   strBLEDeviceAddress: " + strBLEDeviceAddress + "   strCentralMACLast: " + centralMac);
					// pairRestartCount only ever grows here and in restartPair, so within one
					// fragment instance only the first ALREADY_BONDED removes the system bond,
					// resets BLE, resyncs vehicles and pairs again. Every later one shows the
					// popup. The popup names the device as name followed by the address in
					// brackets, and a null part is left out.
					if (pairRestartCount == 0) {
						Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment blePairFinish() BLE_BOND_STATUS_ALREADY_BONDED TRY UNPAIR: " + strBLEDeviceAddress);
						BleController.unpairBleDeviceInSystem(strBLEDeviceAddress);
						BleController.fullBleReset();
						MainActivity.synchronizeVehiclesAndBleDevices(MainActivity.instance);
						restartPair();
					} else {
						hideBLEPairProgressBar();
						String name = "";
						if (strBLEDeviceName != null) {
							name += strBLEDeviceName;
						}
						if (strBLEDeviceAddress != null) {
							name += " (" + strBLEDeviceAddress + ")";
						}
						showBLEPairAlreadyPairedPopup(name);
					}
					// the controls are refreshed by the restarted pairing or the popup
					return;

				case BLE_BOND_STATUS_OK:
					Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment blePairFinish() BLE_BOND_STATUS_OK");
					hideBLEPairProgressBar();
					BleController.pairLoopRunning = BleController.isBLEInPairMode = false;  // ends the pair loop
					isBleEnabled = true;
					pairFinish();
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment blePairFinish() Exception: " + e);
			}
			
			try {
				if (MainActivity.instance != null) {
					MainActivity.instance.runOnUiThread(new Runnable() {
						
		
						@Override
						public void run() {
							pairButton.requestFocus();
							try {
								// In add mode the vehicle does not exist yet, so its flag is read
								// by addedCarId; in edit mode the active vehicle's flag is read.
								if(isAddMode) jokerFunctionCheck.setChecked(BleController.isVehicleBleUseEnabled(MainActivity.addedCarId));
								else jokerFunctionCheck.setChecked(BleController.isBleUseEnabled());
							} catch (Exception e) {
								e.printStackTrace();
							}
							updateBleSwitches();
						}
					});
				}
			} catch (Exception e) {
				e.toString();
			}
		}

		/**
		 * The message names the vehicle from the current text of the name input, so it is read on
		 * the UI thread inside the posted runnable.
		 */
		void showBLEPairListFullPopup() {
			try {
				if (MainActivity.instance != null) {
					MainActivity.instance.runOnUiThread(new Runnable() {

						@Override
						public void run() {

							Resources res = MainActivity.instance.getResources();
							String text = res .getString(R.string.STR_BLE_VEHICLE_EDIT_PAIR_ERROR_LIST_FULL);
							text = text.replace("#vehicleName#", nameInput.getText().toString());

							listFullDialog = new AppDialog(MainActivity.instance, true);
							listFullDialog.setMessage(text);
							listFullDialog.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
								}
							});
							listFullDialog.setCanceledOnTouchOutside(false);
							listFullDialog.showOverlay();
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * The text is chosen by device type, and other types give an empty message. The dialog
		 * counts down 30 s, cannot be closed by touching outside, and refreshes the peripheral
		 * list once it is shown.
		 */
		void showBLEPairStartedPopup(final int pairType) {
			try {
				if (MainActivity.instance != null) {
					MainActivity.instance.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							String text = "";
							switch (pairType) {
							case PAIR_MODE_JOKER_BT_PAIR:
								text = MainActivity.instance.getResources().getString(R.string.STR_VEHICLE_EDIT_JOKER_PAIR_STARTED); 
								break;
							case PAIR_MODE_HORN_BT_PAIR:
								text = MainActivity.instance.getResources().getString(R.string.STR_VEHICLE_EDIT_HORN_BT_PAIR_STARTED); 
								break;
							default:
								break;
							}
							
							text = text.replace("#vehicleName#", nameInput.getText().toString());
				
							confirmDialog = new AppDialog(MainActivity.instance, false);
							confirmDialog.setMessage(text);

							confirmDialog.setProgressbarTimeout(30000);
							confirmDialog.setTimeoutVisibility(true, true);
							confirmDialog.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									confirmDialog = null;
								}
							});
							confirmDialog.setCanceledOnTouchOutside(false);
							confirmDialog.showOverlay();
							updateUI_BTC_PeripheralsList();
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		AppDialog listFullDialog;
		
		/**
		 * The pairMethod argument is only logged. The overlay fills the window, takes every touch
		 * so the screen below cannot be used, and its cancel button runs resetBleState; it fades
		 * in over 300 ms from progress 0.
		 */
		void showBLEPairProgressBar(int pairMethod) {
			Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment showBLEPairProgressBar() pairMethod:" + pairMethod);
			if (progressView != null) {
				return;
			}
			try {

				LinearLayout linearLayout = new LinearLayout(MainActivity.instance);
				LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				// With a root given, inflate attaches the layout to linearLayout and returns
				// linearLayout itself, so progressView is that wrapper and later findViewById
				// calls search inside it.
				progressView = View.inflate(MainActivity.instance, R.layout.ble_pair_progressbar, linearLayout);
				progressView.setLayoutParams(lp1);
				// swallow touches so the screen below stays blocked while pairing
				progressView.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});
				progressView.setEnabled(true);
				MainActivity.instance.addContentView(progressView, lp1);
				
				Button backButton = (Button) progressView.findViewById(R.id.button_ble_pair_cancel);
				backButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						resetBleState();
					}
				});
				
				TextView info = (TextView) progressView.findViewById(R.id.textView_ble_pair_info);
				String text = MainActivity.instance.getResources().getString(R.string.STR_CAR_EDIT_BLE_PAIR_SNPASSWORD_INFO_USER);
				text = text.replace("#vehicleName#", nameInput.getText().toString());
				info.setText(text);

				updatePairProgress(0);

				progressView.setAlpha(0);
	

				progressView.animate().alpha(1).setDuration(300);
			} catch (Exception e) {
				e.printStackTrace();
				Logger.logWarning(MainActivity.LOG_TAG, "EditCarFragment showBLEPairProgressBar() EXCEPTION:" + e.toString());
			}
		}
	
		/**
		 * A name made only of spaces is invalid. Any exception, for example before nameInput is
		 * bound, also gives false.
		 */
		boolean isCarNameValid() {
			try {
				String name = nameInput.getText().toString();
				String trimmedName = name.trim();
				if (trimmedName.trim().length() > 0)
					return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		/**
		 * maxBondedNumber is byte 1 of the bond-start reply read as unsigned;
		 * parseCentralBondStart passes it when that byte is non-zero.
		 */
		void showBondListFullPopup(final int maxBondedNumber) {
			try {
				if (MainActivity.instance != null) {
					MainActivity.instance.runOnUiThread(new Runnable() {
		
						@Override
						public void run() {
							String text = MainActivity.instance.getResources().getString(
									R.string.STR_MODULEBT_BOND_LIST_FULL);
							text = text.replace("#maxBondedNumber#", "" + maxBondedNumber);
							text = text.replace("#vehicleName#", "" + nameInput.getText().toString());
							alertDialog = new AppDialog(MainActivity.instance, true);
							alertDialog.setMessage(text);

							alertDialog.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
								}
							});
							alertDialog.setCanceledOnTouchOutside(false);
							alertDialog.showOverlay();
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	int pendingIndex = -1;
	// сколько раз перезапускали процесс спаривания
	int pairRestartCount = 0;
	long lastEventTime;
	long lastActionTime;

	/**
	 * Tag values put on the save and cancel buttons by initUI and matched in onClick.
	 */
	private final static int KEYCODE_SET = 200;
	private final static int KEYCODE_CLEAR = 201;

    public static String password = "";
    /**
     * Chooses what restartPair does after its 1 s wait: 1 replays the last onResult arguments, 2
     * restarts the programmer pairing, and 0 does nothing. Static, and it starts at 1.
     */
    static int restartStep = 1;

    AppDialog pairDialog;

    boolean deviceFlag = false;

    AppDialog jokerPairDialog;
    AppDialog passwordDialog;
    AppDialog sensorAddedDialog;
    AppDialog dfuDialog;

    long lastHiddenTapTime;
    int hiddenTapCount;

    /**
     * Compares the row's label, which holds a bond id in hex, with this phone's stored bondId,
     * ignoring case. A missing device or a bad position throws inside and gives false.
     */
    boolean isThisPhoneOnPeripheralsList(int position)
    {
        try {
            if (((RawRecord) peripheralItems.get(position)).label.equalsIgnoreCase(findThisPhoneDevice().bondId)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment isThisPhoneOnPeripheralsList Exception: " + e);
        }
        return false;
    }

    /**
     * Posted to the UI thread because pairFinish reaches it from the BLE callback; the text names
     * the vehicle from the name input.
     */
    void showPairSuccessDialog()
    {
        try {
            Activity activity = MainActivity.instance;
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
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
                        dialog.showOverlay();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads nameInput, so the worker threads post this to the UI thread before calling it.
     */
    public void showPairTimeoutInfo()
    {
        AppSettings.showMessageDialog(MainActivity.instance.getResources().getString(R.string.STR_CAR_EDIT_BLE_PAIR_TIMEOUT_INFO)
                .replace("#vehicleName#", nameInput.getText().toString()));
    }

    //- EditCarFragment (function)
    public void startPairing()
    {
        // In add mode, a car that already has a pairing is not paired twice; the user is asked
        // whether to go to the cars list (action 2), which also drops that pairing.
        if (isAddMode && isAddedCarPaired()) {
            showCarActionConfirm(2);
            return;
        }
        onClickBlePair();
    }

    /**
     * Shown when the module confirms a bond start for ordinary devices; it counts down 60 s, and
     * its OK only drops the reference.
     */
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
                        EditCarFragment.this.pairDialog.setProgressbarTimeout(60000);
                        EditCarFragment.this.pairDialog.setTimeoutVisibility(true, true);
                        EditCarFragment.this.pairDialog.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                EditCarFragment.this.pairDialog = null;
                            }
                        });
                        EditCarFragment.this.pairDialog.setCanceledOnTouchOutside(false);
                        EditCarFragment.this.pairDialog.showOverlay();
                        EditCarFragment.this.updateUI_BTC_PeripheralsList();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * MainActivity handles the actual deletion; no view is passed.
     */
    void deleteVehicle()
    {
        Logger.logWarning(MainActivity.LOG_TAG, "EditCarFragment onClickDeleteVehicle()");
        MainActivity.instance.onClickDeleteCar(null);
    }

    /**
     * OK needs a long press, so a stray tap cannot change the module password. Cancel drops the
     * reference.
     */
    void showChangePasswordDialog()
    {
        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment showChangePasswordDialog()");
        passwordDialog = new AppDialog(MainActivity.instance, true);
        String message = getString(R.string.STR_VEHICLE_EDIT_CHANGE_PASSWORD_INFO);
        passwordDialog.setMessage(message);
        passwordDialog.setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditCarFragment.this.passwordDialog = null;
            }
        });
        passwordDialog.setPositiveLongButton(MainActivity.instance, android.R.string.ok, new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                EditCarFragment.this.changeDs700Password();
                return false;
            }
        });
        passwordDialog.setCanceledOnTouchOutside(false);
        passwordDialog.showOverlay();
    }

    //- A double tap toggles the flag and refreshes the view
    void checkHiddenToggle()
    {
        // hiddenTapCount is reset on every long press, so each toggle needs a fresh pair of quick
        // taps.
        if (hiddenTapCount == 1) {
            showExtraInfo ^= true;
            updateUI_BTC_PeripheralsList();
        }
        hiddenTapCount = 0;
    }

    /**
     * YES needs a long press before deleteAllFilesInFlash runs, and that method also deletes the
     * active car.
     */
    void showDeleteAllFilesInFlashDialog()
    {
        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment showDeleteAllFilesInFlashDialog()");
        try {
            AppDialog dialog = new AppDialog(MainActivity.instance, true);
            dialog.setMessage(getString(R.string.STR_VEHICLE_EDIT_DELETE_BT_ALL_FILER_IN_FLASH_INFO));
            dialog.setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View view) {}
            });
            dialog.setPositiveLongButton(MainActivity.instance, R.string.STR_YES, new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    EditCarFragment.this.deleteAllFilesInFlash();
                    return false;
                }
            });
            dialog.setCanceledOnTouchOutside(false);
            dialog.showOverlay();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //- OnCreate (overridden)
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The result launcher is registered here because registration must happen before the
        // fragment is started. Results go on to onActivityResult with request code 12347.
        super.onCreate(savedInstanceState);
        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onCreate()");
        this.activityLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                EditCarFragment.this.onActivityResult(12347, result.getResultCode(), result.getData());
            }
        });
    }

    /**
     * Edit-mode entry point of the add-device button. It returns silently when the BLE permissions
     * are missing or checkBtAdapterOn reports the adapter off; otherwise it opens the device-type
     * menu.
     */
    void onClickAddBLEDevice()
    {
        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onClick_AddBLEDevice()");
        if (!MainActivity.checkBleRequiredPermissions()) {
            return;
        }
        if (!BleController.checkBtAdapterOn(MainActivity.instance, true)) {
            Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onClick_AddBLEDevice() BT off, return");
            return;
        }
        showMenuPairDeviceSelect(MainActivity.instance);
    }

    /**
     * Posted because the confirmation arrives from the BLE callback. The dialog counts down 180 s
     * and has this fragment as listener, so onTimeout drops the reference when time runs out.
     */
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
                    EditCarFragment.this.dfuDialog.setProgressbarTimeout(180000);
                    EditCarFragment.this.dfuDialog.setTimeoutVisibility(true, true);
                    EditCarFragment.this.dfuDialog.setCanceledOnTouchOutside(false);
                    EditCarFragment.this.dfuDialog.setDSDialogListener(listener);
                    EditCarFragment.this.dfuDialog.showOverlay();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //- EditCarFragment (function)
    void onClickBLEJokerFunctionUse(boolean toggled)
    {
        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onClick_BLEJokerFunctionUse() isChecked:" + toggled);

        if (toggled) {   //- Option was enabled
            BleController.checkBtAdapterOn(MainActivity.instance, true);    //- Ensure Bluetooth is on
        }

        if (toggled) AppSettings.checkBatteryOptimizationsBLE();    //- Ask user for battery optimizations

        // Two storage paths are used. In add mode, settings are keyed by addedCarId (the new car)
        // and saved explicitly. When editing they are keyed by the active car id, and the moving
        // service is updated instead of saving.
        if (isAddMode) {
            BleController.setVehicleJokerFunction(MainActivity.instance, toggled, MainActivity.addedCarId);   //- Set the boolean flag
            if (toggled) BleController.setVehicleBleUse(MainActivity.instance, true, MainActivity.addedCarId);  //- If Joker was enabled, enable the generic BLE function

            AppSettings.saveSettings(MainActivity.instance);    //- Save settings to app memory

            Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onClick_BLEJokerFunctionUse() getJokerFunctionEnabled:" + BleController.isVehicleJokerEnabled(MainActivity.addedCarId));
        } else {
            // The edit path stores the flag for the active car, re-initializes the BLE service,
            // forces BLE use on when the function is switched on, and then updates the moving
            // service for the new flags.
            BleController.updateEditedActiveVehicleFlagJokerFunction(MainActivity.instance, toggled);

            resetBleService();

            if (toggled) BleController.setBleUseForVehicle(MainActivity.instance, true, MainActivity.getActiveCarId());

            BleController.updateJokerMovingService(MainActivity.instance, MainActivity.getActiveCarId());
        }

        updateBleSwitches();
    }

    /**
     * A long press on OK sends sendCfd8Command for the active car. Opcode 121 or a DFU packet in
     * reply opens showEnterDfuConfirmDialog.
     */
    void showEnterDfuDialog()
    {
        try {
            AppDialog dialog = new AppDialog(MainActivity.instance, true);
            dialog.setMessage(getString(R.string.STR_VEHICLE_EDIT_ENTER_DFU_INFO));
            dialog.setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View view) {}
            });
            dialog.setPositiveLongButton(MainActivity.instance, android.R.string.ok, new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    BleController.sendCfd8Command(MainActivity.instance, MainActivity.getActiveCarId());
                    return false;
                }
            });
            dialog.setCanceledOnTouchOutside(false);
            dialog.showOverlay();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //- EditCarFragment (function)
    void onClickBLEJokerManualAuth(boolean toggled)
    {
        // Manual confirm and auto-start while moving exclude each other: switching one on clears
        // the other for the same vehicle, while switching it off leaves the other as it was.
        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onClick_BLEJokerManualAuth()");

        if (isAddMode) {
            //- Set the boolean flag in config
            BleController.setVehicleJokerManConfirm(toggled, MainActivity.addedCarId);

            //- In case it was toggled on, turn off joker auto-auth
            if (toggled) BleController.setVehicleJokerMovingWithoutSave(MainActivity.instance, false, MainActivity.addedCarId);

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

    /**
     * Types other than 101 and 102 give an empty message. parseCentralBondStart hides this dialog
     * once the module replies; cancel stops the scan and service and goes back to reading the
     * bonded list, scrolled into view.
     */
    void showJokerAndOthersPairDialog(int deviceType)
    {
        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment showJokerAndOthersPairDialog()");
        jokerPairDialog = new AppDialog(MainActivity.instance, true);
        String message;
        if (deviceType == PAIR_MODE_JOKER_BT_PAIR) {
            message = getString(R.string.STR_VEHICLE_EDIT_PAIR_JOKER_INFO);
        } else if (deviceType == PAIR_MODE_HORN_BT_PAIR) {
            message = getString(R.string.STR_VEHICLE_EDIT_PAIR_HORNBT_INFO);
        } else {
            message = "";
        }
        jokerPairDialog.setMessage(message);
        jokerPairDialog.setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment showJokerPairDialog() setNegativeButton onClick()");
                EditCarFragment.this.centralEndScan();
                EditCarFragment.this.jokerPairDialog = null;
                EditCarFragment.this.startGetBondedList(true);
            }
        });
        jokerPairDialog.setCanceledOnTouchOutside(false);
        jokerPairDialog.showOverlay();
    }

    //- EditCarFragment (function)
    void onClickBLEJokerMoving(boolean toggled)
    {
        // Mirror of onClickBLEJokerManualAuth: add mode stores by addedCarId and saves, and edit
        // mode stores for the active car and refreshes the moving service.
        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onClick_BLEJokerMoving()");

        if (isAddMode) {
            //- Set the boolean flag in config
            BleController.setVehicleJokerMovingWithoutSave(MainActivity.instance, toggled, MainActivity.addedCarId);

            //- In case Joker Auto-start was enabled, turn off joker manual auth
            if (toggled) BleController.setVehicleJokerManConfirm(false, MainActivity.addedCarId);

            AppSettings.saveSettings(MainActivity.instance);
        } else {
            BleController.setVehicleJokerMoving(MainActivity.instance, toggled, MainActivity.getActiveCarId());

            //- In case Joker Auto-start was enabled, turn off joker manual auth
            if (toggled) BleController.setJokerManConfirmed(false, MainActivity.getActiveCarId());

            BleController.updateJokerMovingService(MainActivity.instance, MainActivity.getActiveCarId());
        }

        updateBleSwitches();
    }

    /**
     * Reuses the shared PinKeyboardView singleton and adds it to the activity content only on
     * first creation; the mode is set to 4 on every call, so an existing keyboard switches to
     * sensor entry.
     */
    void showKeyboardAddKaipuleSensor(Activity activity)
    {
        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment showKeyboard_AddKaipuleSensor()");
        try {
            bondId = null;
            centralId = null;
            if (PinKeyboardView.instance == null) {
                PinKeyboardView.instance = new PinKeyboardView(activity, this, 4);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                MainActivity.instance.addContentView(PinKeyboardView.instance, params);
            }
            PinKeyboardView keyboard = PinKeyboardView.instance;
            keyboard.mode = 4;
            keyboard.showAnimated();
        } catch (Exception e) {
            Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment showKeyboard_AddKaipuleSensor() Exception: " + e);
            e.printStackTrace();
        }
    }

    //- OnCreateView (overridden)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // If inflation fails, null is returned; the fragment then has no view, and onViewCreated,
        // and with it initFragment, does not run.
        View fragView = null;
        try {
            fragView = inflater.inflate(R.layout.fragment_edit_car, container, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fragView;
    }

    /**
     * Clearing both flags lets either pair thread leave its loop on its next 260 ms tick;
     * updateBleSwitches then shows the pair button again for an unpaired car.
     */
    void cancelPairing()
    {
        BleController.isBLEInPairMode = false;
        BleController.pairLoopRunning = false;
        BleController.cancelBonding();
        updateBleSwitches();
    }

    public void showMenuPairDeviceSelect(Activity activity)
    {
        // isFwV202 is passed only when the menu singleton is created; a menu that already exists
        // is shown as it is.
        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment showMenuPairDeviceSelect()");
        try {
            // The sensor entry is offered from module firmware 2.0.2, read with the bonded list.
            if (PairDeviceSelectMenu.sInstance == null) {
                PairDeviceSelectMenu.sInstance = new PairDeviceSelectMenu(activity, this, isFwV202);
            }
            PairDeviceSelectMenu.sInstance.showOverlay();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment showMenuPairDeviceSelect EXCEPTION:" + e.toString());
        }
    }

    //- OnDestroy (fragment destroyed)
    @Override
    public void onDestroy()
    {
        // Cancels the poll timer, unhooks this fragment from BleController if it is still the
        // listener, restores the joker connection turned off for add mode, and shuts down the BLE
        // service instance. bleService is static, so clearing it here affects every reader of the
        // field.
        Logger.logWarning(MainActivity.LOG_TAG, "EditCarFragment onDestroy()");

        if (refreshTimer != null)
        {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        super.onDestroy();
        if (BleController.stateListener == this) BleController.stateListener = null;

        if (!bleConnectionEnabled) {
            bleConnectionEnabled = true;
            BleController.notifyJokerEnabled(MainActivity.getActiveCarId(), bleConnectionEnabled);
        }

        try {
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
        // Switching the function on needs Bluetooth; when checkBtAdapterOn reports it off, nothing
        // is stored and the switches are not refreshed. Add mode stores by addedCarId and saves,
        // while edit mode stores for the active car and updates the moving service.
        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onClick_BLEPilotFunction() isChecked:" + toggled);

        //- If Pilot function is newly enabled, make sure the Bluetooth is on
        if (toggled) if (!BleController.checkBtAdapterOn(MainActivity.instance, true)) return;

        if (isAddMode) {
            BleController.setVehiclePilotFunctionWithoutSave(MainActivity.instance, toggled, MainActivity.addedCarId);   //- Set the boolean flag
            AppSettings.saveSettings(MainActivity.instance);    //- Save settings to app memory
        } else {
            BleController.setVehiclePilotFunction(MainActivity.instance, toggled, MainActivity.getActiveCarId());

            BleController.updateJokerMovingService(MainActivity.instance, MainActivity.getActiveCarId());
        }

        updateBleSwitches();
    }

    /**
     * OK starts blePairWithProgrammerStart; cancel only closes the dialog.
     */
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
                                EditCarFragment.this.blePairWithProgrammerStart();
                            }
                        });
                        dialog.setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {}
                        });
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.showOverlay();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void onClickBTC_MoreOnPeripheralsListItem(int position)
    {
        // Tapping a different row opens its extra options, and tapping the same row again toggles
        // them. Example: taps on rows 2, 2 and 5 give open, closed, open. selectedIndex is static,
        // so the choice survives a new fragment instance.
        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onClick_BTC_MoreOnPeripheralsListItem() position: " + position);
        if (selectedIndex != position) {
            isListVisible = true;
        } else {
            isListVisible ^= true;
        }
        selectedIndex = position;
        updateUI_BTC_PeripheralsList();
    }

    /**
     * The message ends with toHexBytes(BleController.bleCommandIndex). OK restarts the bonded-list
     * read, and packet 0 of that read brings the new password into the stored car.
     */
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
                                    + EditCarFragment.this.toHexBytes(BleController.bleCommandIndex);
                            EditCarFragment.this.passwordDialog.setMessage(message);
                            EditCarFragment.this.passwordDialog.setNegativeButton(android.R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    EditCarFragment.this.passwordDialog = null;
                                    EditCarFragment.this.startGetBondedList(false);
                                }
                            });
                            EditCarFragment.this.passwordDialog.setCanceledOnTouchOutside(false);
                            EditCarFragment.this.passwordDialog.showOverlay();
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
        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onClick_BTC_UnpairPeripheralInModule() position: " + position);
        showUnpairPeripheralDialog(position);
    }

    void showPasswordInfoDialog()
    {
        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment showPasswordInfoDialog()");
        // Opened from the info icon next to the password; OK only drops the reference.
        passwordInfoDialog = new AppDialog(MainActivity.instance, true);
        String message = getString(R.string.STR_VEHICLE_EDIT_SN_PASSWORD_INFO);
        passwordInfoDialog.setMessage(message);
        passwordInfoDialog.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditCarFragment.this.passwordInfoDialog = null;
            }
        });
        passwordInfoDialog.showOverlay();
    }

    @Override
    public void onTimeout()
    {
        // Countdown callback of the dialogs that have this fragment as listener; only the DFU
        // dialog reference is dropped here.
        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment onProgressBarTimeout()");
        dfuDialog = null;
    }

    //- Counts taps that follow each other within 500 ms
    void updatePairTapStreak() {
        long now = System.currentTimeMillis();
        long delta = now - lastPairTapTime;
        lastPairTapTime = now;

        // Example: taps at 0, 300 and 700 ms give 0, 1 and 2, and a tap 600 ms after the previous
        // one resets to 0. The first tap always finds a large gap, since lastPairTapTime starts at
        // 0.
        pairTapStreak = (delta <= 500L) ? pairTapStreak + 1 : 0;
    }

    void showSensorAddedDialog(String sensorName)
    {
        try {
            EditCarFragment listener = this;
            MainActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EditCarFragment.this.sensorAddedDialog = new AppDialog(MainActivity.instance, true);
                    String message = EditCarFragment.this.getString(R.string.STR_BLE_ADD_SENSOR_KAIPULE_SUCCESS)
                            .replace("#deviceName#", sensorName);
                    EditCarFragment.this.sensorAddedDialog.setMessage(message);
                    EditCarFragment.this.sensorAddedDialog.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {}
                    });
                    EditCarFragment.this.sensorAddedDialog.setCanceledOnTouchOutside(false);
                    EditCarFragment.this.sensorAddedDialog.setDSDialogListener(listener);
                    EditCarFragment.this.sensorAddedDialog.showOverlay();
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

        // Same counting as updatePairTapStreak, kept in a separate field so the gestures on
        // different views do not mix.
        hiddenTapCount = (delta <= 500L) ? hiddenTapCount + 1 : 0;
    }

    public static boolean isBleMode = true;
    String pendingText;
    int batteryTimeoutCounter = 0;
    boolean isNewBtFirmware = false;
    boolean pairDone = false;
    int carType;
    long connectStartMs;

    /**
     * Shows a yes/cancel dialog for a sensor seen in advertising. Both buttons clear sensorDetectedDialogOpen
     * again; if sensorKind is not one of the listed kinds, no dialog appears and the flag stays
     * set only until the kind is checked.
     */
    void showSensorDetectedDialog(int sensorKind, String strMAC) {
        // Called from the scan callback for every matching advertisement, so the flag check keeps
        // a second dialog from opening while one is up.
        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment showSensorKaipuleDetectedDialog() sensorKind: " + sensorKind + "  MAC:" + strMAC);
        if (sensorDetectedDialogOpen) {
            Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment showSensorKaipuleDetectedDialog() isSensorKaipuleDetectedDialogVisible, return ... ");
            return;
        }
        sensorDetectedDialogOpen = true;
        try {
            String strSensorKindValue = null;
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
            sensorDetectedDialogOpen = strSensorKindValue != null && MainActivity.instance != null;  // cleared when no dialog follows
            if (strSensorKindValue != null && MainActivity.instance != null) {
                final String strMessage = MainActivity.instance.getString(R.string.STR_BLE_ADD_SENSOR_KAIPULE_SENSOR_DETECTED).replace("#sensorKind#", strSensorKindValue).replace("#MAC#", strMAC);
                final int sensorKindToTransmit = sensorKind;
                final String strMACToTransmit = strMAC;
                MainActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppDialog sensorDetectedDialog = new AppDialog(MainActivity.instance, true);
                        sensorDetectedDialog.setMessage(strMessage);
                        sensorDetectedDialog.setPositiveButton(android.R.string.yes, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // Builds the ID as "01", then the MAC without colons, then the
                                    // kind as two hex digits: 16 hex digits, the 8-byte form that
                                    // onSensorNameEntered expects with the kind in the last byte.
                                    // Example: kind 54 ends the ID in "36".
                                    String strID = "01" + strMACToTransmit.trim().replace(":", "") + String.format("%02X", sensorKindToTransmit);
                                    Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment showSensorKaipuleDetectedDialog() strID: " + strID);
                                    centralEndScan();
                                    PinKeyboardView keyboard = PinKeyboardView.instance;
                                    if (keyboard != null) {
                                        keyboard.hideAnimated();
                                    }
                                    onError(strID);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment showSensorKaipuleDetectedDialog() Exception: " + e);
                                }
                                sensorDetectedDialogOpen = false;
                            }
                        });
                        sensorDetectedDialog.setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment onClick() NegativeButton");
                                sensorDetectedDialogOpen = false;
                            }
                        });
                        sensorDetectedDialog.setCanceledOnTouchOutside(false);
                        sensorDetectedDialog.showOverlay();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment showSensorKaipuleDetectedDialog() Exception: " + e);
        }
    }

    void onClickPasswordInfo() {
        showPasswordInfoDialog();
    }

    void showSensorsListFullDialog(final int maxSensorKaipuleCount) {
        try {
            MainActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The maximum count and the vehicle name are filled into the message on the UI
                    // thread.
                    sensorsListFullDialog = new AppDialog(MainActivity.instance, true);
                    String message = getString(R.string.STR_MODULEBT_SENSORS_LIST_FULL).replace("#maxSensorsNumber#", maxSensorKaipuleCount + "").replace("#vehicleName#", nameInput.getText().toString() + "");
                    sensorsListFullDialog.setMessage(message);
                    sensorsListFullDialog.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                    sensorsListFullDialog.setCanceledOnTouchOutside(false);
                    sensorsListFullDialog.showOverlay();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSensorNameChanged(String strName) {
        // Works on the row at the static selectedIndex, not on a position passed in, so the row
        // whose options were opened must still be at that index. The request only waits in
        // pendingCommand, replacing any older one; a bad index throws here and is logged.
        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onChangePeerName() strName: " + strName);
        try {
            RawRecord sensor = (RawRecord) peripheralItems.get(selectedIndex);
            Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onChangePeerName() sensor.strBondID: " + sensor.label);
            int bondId = Integer.parseInt(((RawRecord) peripheralItems.get(selectedIndex)).label, 16);
            pendingCommand = new PeerRenameRequest();
            pendingCommand.targetCarId = MainActivity.getActiveCarId();
            pendingCommand.peerBondId = bondId;
            pendingCommand.name = strName;
            pendingCommand.sent = false;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onChangePeerName() Exception: " + e);
        }
    }

    // Counts taps that follow each other within 500 ms
    void updateFwVersionTapStreak() {
        long now = System.currentTimeMillis();
        // connectStartMs also serves as the last-tap time, and parseConfigPacket writes it when a
        // config read ends, so that moment counts as a tap time as well.
        long diff = now - connectStartMs;
        connectStartMs = now;

        if (diff <= 500) fwVersionTapStreak++;
        else fwVersionTapStreak = 0;
    }

    void showSensorScannedDialog(byte[] txData) {
        // txData holds the 8 bytes after the -41 opcode: bytes 1-6 are shown as the MAC and byte 7
        // is the kind. All 8 bytes become enteredId as 16 hex digits. The state goes back to idle
        // right after the dialog is posted, so the scanned-sensor polling stops while the user
        // decides.
        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment showSensorKaipuleScannedDialog()" + BleController.bytesToHexSpaced(txData));
        try {
            if (txData.length < 8) {
                Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment showSensorKaipuleScannedDialog(), data.length < 8, return...");
                return;
            }
            String strSensorKind = null;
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
            enteredId = scanData.replaceAll(" ", "").trim();
            final String message = getString(R.string.STR_BLE_ADD_SENSOR_KAIPULE_SENSOR_DETECTED)
                    .replace("#sensorKind#", strSensorKind)
                    .replace("#MAC#", String.format("%02X:%02X:%02X:%02X:%02X:%02X",
                            txData[1], txData[2], txData[3], txData[4], txData[5], txData[6]));

            final EditCarFragment self = this;
            MainActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialogSensorDetected = new AppDialog(MainActivity.instance, false);
                    dialogSensorDetected.setMessage(message);
                    dialogSensorDetected.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogSensorDetected = null;
                            addSensorKaipuleFromScannedData();
                        }
                    });
                    dialogSensorDetected.setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancel waits in BOND_START for three ticks (about 1.5 s), after
                            // which the tick sets ADD_SENSORS_KAIPULE again and polling of scanned
                            // sensors resumes.
                            commState = COMM_STATE_ADD_SENSORS_KAIPULE_BOND_START;
                            waitCounter = 3;
                        }
                    });
                    dialogSensorDetected.setCanceledOnTouchOutside(false);
                    dialogSensorDetected.setDSDialogListener(self);
                    dialogSensorDetected.showOverlay();
                }
            });
            enterGetConnectedPeersState();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment showSensorKaipuleScannedDialog() Exception: " + e);
        }
    }

    /**
     * In add mode a valid name either finishes the add (if already paired) or starts pairing.
     * In edit mode the car record is overwritten in place at activeCarIndex. An invalid name falls
     * through to the fill-all-fields toast.
     */
    public void onClickSave() {
        if (isAddMode) {
            if (isCarNameValid()) {
                if (isBleEnabled) {
                    addFinish();
                } else {
                    onClickBlePair();
                }
                return;
            }
        } else {
            // The edit path builds a new ButtonInfo and puts it in place of the stored one, so
            // only the fields set here are present on the saved car.
            ButtonInfo car = new ButtonInfo();
            try {
                car.deviceTypeCode = 512;
            } catch (Exception e) {
                e.printStackTrace();
            }
            car.name = nameInput.getText().toString().trim();
            if (car.name.length() < 1) {
                car.name = "";
            }
            car.plateNumber = idInput.getText().toString().trim();
            if (car.plateNumber.length() < 1) {
                car.plateNumber = "";
            }
            car.connectionTypeCode = carPairCode;
            if (isCarNameValid()) {
                car.carId = MainActivity.getActiveCarId();
                // Replaces the entry at activeCarIndex; the index must already exist in cars, or
                // set throws.
                MainActivity.cars.set(MainActivity.activeCarIndex, car);
                Toast.makeText(MainActivity.instance, R.string.STR_CAR_SAVED, Toast.LENGTH_SHORT).show();
                AppSettings.saveSettings(MainActivity.instance);
                // Releases the pair-button guard 500 ms after the save, on a separate thread.
                clearBusyDelayed();
                try {
                    MainActivity.instance.refreshCarsList();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
        }
        Toast.makeText(MainActivity.instance, R.string.STR_CAR_EDIT_PLEASE_FILL_ALL_FIELDS, Toast.LENGTH_SHORT).show();
    }

    void showPairEnterModuleSn(Activity target) {
        // Clears the previous serial and password, then shows the shared keyboard in mode 1,
        // creating it and adding it to the content on first use only.
        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment show_PairEnterModuleSN()");
        try {
            bondId = null;
            centralId = null;
            if (PinKeyboardView.instance == null) {
                PinKeyboardView.instance = new PinKeyboardView(target, this, 1);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                MainActivity.instance.addContentView(PinKeyboardView.instance, params);
            }
            PinKeyboardView keyboard = PinKeyboardView.instance;
            keyboard.mode = 1;
            keyboard.showAnimated();
        } catch (Exception e) {
            Logger.logInfo(MainActivity.LOG_TAG, "BTCActivity showLayout_BTC_ModuleAddEnterModuleSN() Exception: " + e);
            e.printStackTrace();
        }
    }

    void onClickSensorChangeName(int position) {
        // Opens the name layout preset with the row's current name. onSensorNameChanged later
        // finds the row through selectedIndex, not through this position.
        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onClick_SensorKaipuleChangeName() position: " + position);
        try {
            if (EnterSensorNameLayout.current == null) {
                EnterSensorNameLayout.current = new EnterSensorNameLayout(MainActivity.instance, this, 101);
            }
            RawRecord sensor = (RawRecord) peripheralItems.get(position);
            EnterSensorNameLayout dialog = EnterSensorNameLayout.current;
            dialog.sensorName = sensor.code;
            dialog.showOverlay();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onClick_SensorKaipuleChangeName() Exception: " + e);
        }
    }

    void showPairMethodSelect(final Activity target) {
        // The overlay singleton is created and added to the activity content once, and then only
        // shown again on later calls.
        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment show_PairMethodSelect()");
        try {
            if (PairMethodLayout.current == null) {
                PairMethodLayout.current = new PairMethodLayout(target, this);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                MainActivity.instance.addContentView(PairMethodLayout.current, params);
            }

            PairMethodLayout.current.showOverlay();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment show_PairMethodSelect() Exception: " + e);
        }
    }

    @Override
    public void onScanResult(byte[] am, int rssi, String mac) {
        // Only very close devices are examined: an RSSI above -43 dBm. The 8-byte prefix is
        // compared from byte 5 of the advertisement, and on a match byte 19 is taken as the sensor
        // kind. Records too short for these reads throw inside and are ignored.
        if (rssi > -43) {
            try {
                // advertised name "iSensor " starts at byte 5
                byte[] sensorNamePrefix = new byte[]{0x69, 0x53, 0x65, 0x6E, 0x73, 0x6F, 0x72, 0x20};
                boolean bFound = true;
                for (int i = 0; i < 8; i++) {
                    if (am[i + 5] != sensorNamePrefix[i]) {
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

        // Needs Bluetooth on, because the change is sent to the module; with the adapter off, it
        // returns before the dialog opens.
        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment onClick_changeDS700Password()");
        if (!BleController.checkBtAdapterOn(MainActivity.instance, true)) {
            Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onClick_changeDS700Password() BT off, return");
            return;
        }
        showChangePasswordDialog();
    }

    public void showSensorEnterName() {
        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment show_SensorKaipuleEnterName()");
        try {
            // Proposes a default name: a prefix chosen by the kind in the last ID byte, then ID
            // bytes 5 and 6 as four hex digits. Example: bytes 5, 6 and 7 of 0x12, 0x34 and 0x36
            // give "butRB50_1234". An unknown kind keeps the generic prefix, and an ID shorter
            // than 7 bytes throws before the layout opens.
            byte[] sensorIdBytes = BleController.hexStringToBytesStrict(enteredId);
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
                enteredName = enteredName + String.format("%02X%02X", sensorIdBytes[5] & 0xff, sensorIdBytes[6] & 0xff);
            }
            if (EnterSensorNameLayout.current == null) {
                EnterSensorNameLayout.current = new EnterSensorNameLayout(MainActivity.instance, this, 100);
            }
            Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment show_SensorKaipuleEnterName() strSensorKaipuleName:" + enteredName);
            EnterSensorNameLayout dialog = EnterSensorNameLayout.current;
            dialog.sensorName = enteredName;
            dialog.showOverlay();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onEnterSensorKaipuleID() Exception: " + e);
        }
    }

    @Override
    public void onCancelled() {
        // The ID entry was cancelled, so the scan started for the sensor flow is ended.
        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onEnterSensorKaipuleIDCancelled()");
        centralEndScan();
    }

    /**
     * Acts only on the second quick tap, counted by pairTapStreak.
     */
    void checkDfuTapStreak() {
        if (pairTapStreak == 1) {
            showEnterDfuDialog();
        }
    }

    void startAddSensor() {
        // ADD_SENSORS_KAIPULE makes every edit-mode tick ask the module for scanned sensors; the
        // -41 replies go to parseGetScannedSensors.
        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment startAddKaipuleSensor()");
        sensorDetectedDialogOpen = false;
        showKeyboardAddKaipuleSensor(MainActivity.instance);
        commState = COMM_STATE_ADD_SENSORS_KAIPULE;
    }

    @Override
    public void onPause() {
        // Undoes onResume: the poll timer stops, the pair-method overlay is hidden and bleReceiver
        // is unregistered. An unregister without a registration throws, and the catch absorbs
        // that.
        super.onPause();
        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onPause()");
        try {
            refreshTimer.cancel();
            refreshTimer = null;
        } catch (Exception e) {
        }
        try {
            PairMethodLayout layout = PairMethodLayout.current;
            if (layout != null) {
                layout.hideOverlay();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            BroadcastReceiver receiver = bleReceiver;
            if (receiver != null) {
                MainActivity.instance.unregisterReceiver(receiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void onMultiTapCheck() {
        // Two quick taps and a long press on the firmware text: with isNewBtFirmware set it offers
        // the flash deletion, otherwise a toast asks for a firmware update.
        if (fwVersionTapStreak == 1) {
            if (isNewBtFirmware) {
                showDeleteAllFilesInFlashDialog();
            } else {
                Toast.makeText(MainActivity.instance, R.string.STR_UPDATE_BT_FW, Toast.LENGTH_SHORT).show();
            }
        }
    }

    void onClickBlePair() {
        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onClick_BLEPair()");
        // busy is set here and cleared again on the early returns below, so a refused attempt
        // does not leave the pair button dead; a started pairing clears it on the host response
        // or in resetBleState.
        if (busy) return;
        busy = true;
        hideKeyboard();
        resetBleService();
        if (!BleController.checkBtAdapterOn(MainActivity.instance, true)) { busy = false; return; }
        int pairedDeviceCount = MainActivity.pairedBleDevices.size();
        // At most 10 paired devices are allowed; when 10 are already stored, the attempt is
        // refused with a dialog.
        if (pairedDeviceCount >= 10) {
            busy = false;
            AppSettings.showMessageDialog(MainActivity.instance.getResources().getString(R.string.STR_BLE_CANT_PAIR_LIST_PAIRED_FULL));
            return;
        }
        // A debug setting decides whether the user first picks between serial-number pairing and
        // programmer pairing; otherwise the programmer flow starts at once.
        if (AppSettings.debugUsePairWithSnAndPassword) {
            showPairMethodSelect(MainActivity.instance);
        } else {
            blePairWithProgrammerStart();
        }
    }

    @Override
    public void onConnected() {

    }

    void openBluetoothSettings() {
        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment openBluetoothSettings()");
        // Opens the system Bluetooth settings so a stale bond can be removed by hand; a failure to
        // start the activity is only logged.
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivity(intent);
        } catch (Exception e) {
            Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment openBluetoothSettings() Exception: " + e);
            e.printStackTrace();
        }
    }

    void startGetBatteryAndRssi() {
        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment startGetBatteryAndRSSI()");
        // Switches the state machine to the battery and RSSI query; batteryTimeoutCounter 10 is the
        // number of timer ticks it waits before giving up.
        commState = COMM_STATE_GET_BATTERY_AND_RSSI;

        lastCommState = -1;
        batteryInProgress = true;
        batteryTimeoutCounter = 10;
    }

    void pairFinish() {
        // In add mode, GET_HOST_AFTER_BOND is run by updateCommStateOnChange, which sends the host
        // request on the third 500 ms tick. The BLE layout becomes visible and the success dialog
        // is shown on the UI thread.
        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment pairFinish()");
        commState = COMM_STATE_GET_HOST_AFTER_BOND;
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

    void startGetBondedList(final boolean scrollToList) {
        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment startGetBondedList()");
        if (scrollToList) {
            try {
                // Posted so the scroll runs after layout, when enablePairButton.getBottom() has its
                // real value.
                deviceScroll.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment startGetBondedList() scrollTo getTop: " + peripheralsTitleText.getTop());
                            deviceScroll.smoothScrollTo(0, enablePairButton.getBottom());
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
        // Resetting lastCommState to -1 makes the next tick treat GET_BONDED_DEVICES as newly
        // entered even when it already was the state, so the read restarts from the beginning.
        commState = COMM_STATE_GET_BONDED_DEVICES;
        lastCommState = -1;
        bondedListStartTime = System.currentTimeMillis();
    }

    @Override
    public void onDisconnected() {
        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onAppCodeChanged()");
    }

    public void activityResult(int requestCode, int resultCode, Intent data) {
        // Only logs; results from activityLauncher arrive through onActivityResult with request
        // code 12347.
        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment activityResult() requestCode:" + requestCode + "   resultCode:" + resultCode);
    }

    void parseCentralBondStart(final byte[] baData) {
        try {
            // A non-zero byte 1 means the module's bond list is full and carries its maximum; the
            // joker dialog closes, the full popup shows and scanning stops, and the
            // persistent-connection stop below is skipped.
            if (baData[1] != 0) {
                Activity activity = MainActivity.instance;
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (jokerPairDialog != null) {
                                    Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment startparseCentralData_BondStartConfirm() dialogJokerPairStartInfo.hide();");
                                    jokerPairDialog.hideOverlay();
                                    jokerPairDialog = null;
                                }
                                Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment startparseCentralData_BondStartConfirm() showBLEPairStartListFullDialog()");
                                showBondListFullPopup(baData[1] & 0xFF);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                centralEndScan();
                return;
            }
            // Device types 101 and 102 take their own started popup and set bondStartConfirmed; every
            // other device enters state 5.
            if (selectedDeviceType != PAIR_MODE_JOKER_BT_PAIR && selectedDeviceType != PAIR_MODE_HORN_BT_PAIR) {
                commState = COMM_STATE_WAIT_AFTER_DELETE_FILES_IN_FLASH;
                showPairStartedDialog();
            } else {
                Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment startparseCentralData_BondStartConfirm() JOKER_PAIR or PAIR_DEVICE_HORN_BT");
                bondStartConfirmed = true;
                try {
                    if (jokerPairDialog != null) {
                        Activity activity = MainActivity.instance;
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    jokerPairDialog.hideOverlay();
                                    jokerPairDialog = null;
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                showBLEPairStartedPopup(selectedDeviceType);
            }
            // Reached for every accepted bond start: the module is told to stop its persistent
            // connection for the active car.
            BleController.sendPersistConnStop(MainActivity.instance, MainActivity.getActiveCarId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    AppDialog confirmDialog2;
    EditText codeInput;
    boolean isFwV200 = false;
    boolean isFwV202 = false;
    boolean isFwV205 = false;
    BleDeviceEntry addedDevice;
    int pairAttemptId;
    AppDialog dialogSensorDetected;
    long lastUpdateTime;
    int retryCount;

    void startPairJokerAndOthers(int dialogType) {
        // Enters PAIR_JOKER, shows the info dialog, starts BluetoothLeService if it is not running
        // and binds it with a new connection, then registers bleReceiver again. The bond command
        // follows from the PAIR_JOKER tick once onPeripheralConnected and the bond-start reply
        // have both arrived.
        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment startPairJokerAndOthers()");
        commState = COMM_STATE_PAIR_JOKER;
        peerKind = 45;
        showJokerAndOthersPairDialog(dialogType);
        initBLEServiceConnection();

        if (!BluetoothLeService.serviceRunning)
            MainActivity.instance.startService(new Intent(MainActivity.instance, BluetoothLeService.class));

        Intent bleServiceIntent = new Intent(MainActivity.instance, BluetoothLeService.class);
        MainActivity.instance.bindService(bleServiceIntent, bleConnection, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);

        try { MainActivity.instance.unregisterReceiver(bleReceiver); } catch (Exception e) { }  // onResume may have registered it
        MainActivity.instance.registerReceiver(bleReceiver, createGattFilter());
    }

    void addFinish() {
        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment addFinish()");

        // The last entry of pairedBleDevices is taken, so this throws if the list is empty.
        addedDevice = MainActivity.pairedBleDevices.get(MainActivity.pairedBleDevices.size() - 1);
        // currentIndex is the car that was active before the new one is appended; its persistent
        // connection is stopped below.
        int currentIndex = MainActivity.activeCarIndex;

        ButtonInfo car = new ButtonInfo();
        car.deviceTypeCode = 512;
        car.name = nameInput.getText().toString().trim();
        car.plateNumber = idInput.getText().toString().trim();
        car.connectionTypeCode = carPairCode;
        car.carId = MainActivity.addedCarId;
        MainActivity.cars.add(car);

        // The new car becomes the active one before the connect call. getActiveCarId in the
        // thread below then refers to it.
        MainActivity.activeCarIndex = MainActivity.cars.size() - 1;
        BleController.updateBleStateForVehicleId(MainActivity.instance, MainActivity.addedCarId, true);

        if (currentIndex >= 0) {
            BleController.sendPersistConnStop(MainActivity.instance, MainActivity.getCarIdByIndex(currentIndex));
            BleController.clearCommandState();
        }

        // After 1 s this thread drops the active connection and clears the controller flags. It
        // waits 0.5 s and reconnects only if BLE use and the joker or pilot function are on for
        // the active car, as CarsFragment does after a car switch.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try { Thread.sleep(1000); } catch(InterruptedException e) { Logger.logWarning(MainActivity.LOG_TAG, "EditCarFragment addFinish() InterruptedException 1"); }
                BleController.sendPersistConnStop(MainActivity.instance, MainActivity.getActiveCarId());
                BleController.commandSent = false ;
                BleController.connected = false ;
                BleController.advertising = false ;

                try { Thread.sleep(500); } catch(InterruptedException e) { Logger.logWarning(MainActivity.LOG_TAG, "EditCarFragment addFinish() InterruptedException 3"); }

                if(BleController.isBleUseEnabled() && (BleController.isJokerEnabled() || BleController.isPilotFunctionEnabled()) )
                    BleController.updateBleStateForVehicleId(MainActivity.instance, MainActivity.getActiveCarId(), true);
            }
        });
        thread.start();

        Toast.makeText(MainActivity.instance, R.string.STR_CAR_ADDED, Toast.LENGTH_SHORT).show();
        // The save runs on the calling thread while the reconnect thread is still in its first
        // sleep.
        AppSettings.saveSettings(MainActivity.instance);
        closeEditor();
    }

    // Packet 0 carries the module firmware and password, the following packets carry
    // peripheral names and details, packet 0xFF ends the list.
    void parseBondedListData(byte[] data) {
        try {
            // Only opcode 124 is handled; data[1] is the packet number, with 0 first and -1 (0xFF)
            // last.
            if (data[0] != 124) return;

            try {
                long time_ms = System.currentTimeMillis();
                long dt = time_ms - startTime;
                packetTimes.add((int) dt);
                startTime = time_ms;
                Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment parseCentralData_BondedList() data "+ String.format("%02d", data[1] & 0xFF) + ": " + BleController.bytesToHex(data) + "   dt:" + dt + " [ms]");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            if (data[1] == 0) {
                bondedListStartTime = System.currentTimeMillis();

                // The three version bytes are printed as signed numbers. Example: 2, 0, 5 give
                // "2.0.5" and set all three flags, while 2, 0, 3 set isFwV200 and isFwV202 but not
                // isFwV205.
                AppSettings.moduleStatus.btFirmwareVersion = data[2]+"."+data[3]+"."+data[4];
                isFwV200 = data[2] >=2;
                isFwV202 = data[2] >  2 || (data[2]==2 && data[3] > 0) || (data[2]==2 && data[3]==0 && data[4]>=2);
                isFwV205 = data[2] >  2 || (data[2]==2 && data[3] > 0) || (data[2]==2 && data[3]==0 && data[4]>=5);
                Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment parseCentralData_BondedList()  strBTFWVersion: "+ AppSettings.moduleStatus.btFirmwareVersion +  "   isModuleBLEFWv200: "+ isFwV200 +  "   isModuleBLEFWv202: "+ isFwV202 +  "   isModuleBLEFWv205: "+ isFwV205);

                try {
                    String strPasswd = "" + String.format("%02X", (0xFF & data[14])) + String.format("%02X", (0xFF & data[15])) + String.format("%02X", (0xFF & data[16]));
                    Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment parseCentralData_BondedList()  strPasswd received");
                    ButtonInfo car = MainActivity.getActiveCar();

                    // Password changed
                    if (strPasswd.length() > 0 && !strPasswd.equalsIgnoreCase(car.ds700Password)) {
                        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment parseCentralData_BondedList()  password changed, save new");
                        car.ds700Password = new String(strPasswd);
                        MainActivity.cars.set(MainActivity.activeCarIndex, car);
                        AppSettings.saveSettings(MainActivity.instance);
                    }
                    updatePasswordUi();
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment parseCentralData_BondedList()  Exception: " + e);
                }

                discoveredPeers.clear();

                // Firmware with major version 2 or more reads the config packets first and resumes
                // the list only when they end; older firmware goes straight to the next list
                // packet.
                if(isFwV200)
                    sendGetConfigCommand();
                else
                    sendPeripheralReset();

            } else {
                // Type 1 is a name packet whose name sits in bytes 3-14 with spaces trimmed; type
                // 2 is the detail packet for that name.
                if (data[2] == 1) {
                    byte temp[] = new byte[12];
                    for (int i = 0; i < 12; i++)
                        temp[i] = data[i + 3];
                    lastPeerName = new String(temp);
                    lastPeerName = lastPeerName.trim();
                } else if (data[2] == 2) {
                    int packetType = data[3] & 0xFF;
                    int paired   = data[4] & 0xFF;
                    boolean mainRole = data[5] > 0;
                    // The bond id is bytes 6-9, little-endian, printed as 8 hex digits. Example:
                    // 0x78, 0x56, 0x34, 0x12 give "12345678".
                    int labelint    = data[6]&0xFF;
                    labelint       += (data[7]<<8)&0xFF00;
                    labelint       += (data[8]<<16)&0xFF0000;
                    labelint       += (data[9]<<24)&0xFF000000;
                    String label = String.format("%08X", labelint);
                    // Bytes 10..11 form a little-endian 16-bit voltage. 65535 (FF FF) is treated
                    // below as "no value" and gives batteryLevel -1.
                    int voltage = data[10]&0xFF;
                    voltage += (data[11]<<8)&0xFF00;

                    int auxValue = data[13];
                    int h = data[14] & 0xFF;
                    int j = data[15] & 0xFF;
                    int l = data[16] & 0xFF;

                    // Labels already collected in this read are skipped, so the first detail
                    // packet for a bond id wins.
                    boolean addNew = true;
                    try {
                        if (discoveredPeers.size() > 0)
                            for (Iterator it = discoveredPeers.iterator(); it.hasNext(); ) {
                                if (label.equalsIgnoreCase(((RawRecord) it.next()).label)) {
                                    addNew = false;
                                    break;
                                }
                            }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        Logger.logInfo(MainActivity.LOG_TAG, "BTCActivity parseCentralData_BondedList() Exception:" + exception);
                    }

                    if (addNew) {
                        // lastPeerName comes from the most recent data[2]==1 packet, so a name
                        // packet must arrive before the detail packet it belongs to.
                        RawRecord item = new RawRecord(lastPeerName);
                        item.typeId = packetType;
                        item.statusId = paired;
                        item.enabled  = mainRole;
                        item.label = label;

                        // Types 5 and 6 carry a percentage in byte 14, and flags is set to -1.
                        // Other types keep the raw voltage in flags: before firmware 2.0.5 it is
                        // turned into a percentage by voltageToPercent, and from 2.0.5 byte 14 is
                        // used. A value of 255 in byte 14 means unknown (-1).
                        if (packetType == 5 || packetType == 6) {
                            item.flags = -1;
                            item.batteryLevel = h;
                            if (h == 255) item.batteryLevel = -1;
                        } else {
                            item.flags = voltage;
                            if (voltage == 65535) item.batteryLevel = -1;
                            else if (!isFwV205) item.batteryLevel = voltageToPercent(voltage);
                            else {
                                item.batteryLevel = h;
                                if (h == 255) item.batteryLevel = -1;
                            }
                        }
                        item.valueI = auxValue;
                        // Types 2 to 6 split byte 15 into two nibbles and take byte 16 whole.
                        // Example: 0x3A gives valueJ 3 and valueK 10. Other types get zeros.
                        if ((packetType == 3) || (packetType == 2) || (packetType == 4) || (packetType == 5) || (packetType == 6)) {
                            item.valueJ = (j >> 4) & 0x0F;
                            item.valueK = j & 0x0F;
                            item.valueL = l;
                        }
                        else {
                            item.valueJ = 0;
                            item.valueK = 0;
                            item.valueL = 0;
                        }
                        discoveredPeers.add(item);
                    }
                }

                // This check runs for every packet number other than 0, whatever its type byte;
                // only the final packet swaps the collected rows into the visible list and ends
                // bondedInProgress.
                if (data[1] == -1) {
                    bondedInProgress = false;
                    peripheralItems.clear();
                    peripheralItems.addAll(discoveredPeers);
                    updateUI_BTC_PeripheralsList();
                    int avgPacketTime = 0;
                    try {
                        for (Iterator it = packetTimes.iterator(); it.hasNext(); )
                            avgPacketTime += (int) it.next();
                        avgPacketTime /= packetTimes.size();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment parseCentralData_BondedList() listPeripherals.size(): "+peripheralItems.size()+"   averagePacketTime: "+avgPacketTime+" [ms]");
                    long getListTime = System.currentTimeMillis() - bondedListStartTime;
                    Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment parseCentralData_BondedList()  getListTime: " + getListTime + " [ms]");
                } else {
                    // Every non-final packet asks for the next one from a short-lived thread after
                    // 1 ms, so the send does not run inside this callback.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException e) {
                                Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment parseCentralData_BondedList()  InterruptedException:" + e);
                            }

                            sendPeripheralReset();
                        }
                    }).start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment parseCentralData_BondedList()  Exception:" + e);
        }
    }

    void clearBusyDelayed() {
        // busy is cleared only if the 500 ms sleep finishes without interruption.
        Thread thread = new Thread(new Runnable() {
                public void run() {

                    try { Thread.sleep(500); busy = false;    } catch (InterruptedException ex) { ex.printStackTrace(); }
                }
            });
        thread.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logWarning(MainActivity.LOG_TAG, "EditCarFragment onResume()");
        // A new Timer is created on every resume, and onPause cancels it; the first tick comes
        // after 100 ms and then one every 500 ms.
        refreshTimer = new Timer();
        // schedule the periodic poll task
        refreshTimer.schedule(new PollTimerTask(), 100, 500);

        try {
            MainActivity.instance.registerReceiver(bleReceiver, createGattFilter());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void addSensorKaipuleFromScannedData() {
        // Used by the OK button of showSensorScannedDialog, after enteredId has been filled from
        // the scanned bytes; the keyboard is hidden first so the name layout is not covered.
        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment addSensorKaipuleFromScannedData()");
        try {
            if (PinKeyboardView.instance != null)
                PinKeyboardView.instance.hideAnimated();

            showSensorEnterName();

        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment addSensorKaipuleFromScannedData() Exception: " + e);
        }
    }

    void parseDeletePeerWithBondId(byte[] data) {
        try {
            // Status 1 means the module did not find the bond id; any other status is handled as a
            // completed delete.
            if (data[0] == -40) {
                if (data[1] == 1) showDeletePeerNotFoundDialog();
                else unbondAtIndexFinish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment parseCentralData_DeletePeerWithBondID() Exception: " + e);
        }
    }

    void unbondAtIndexFinish() {
        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment unbondAtIndexFinish()");
        try {
            // When the removed bond was this phone's, the BLE connection is stopped and the whole
            // active car is deleted on the UI thread. Otherwise the list is reloaded on the fourth
            // tick of the delete-wait state, about 2 s later.
            if (deleteFlag) {
                deleteFlag = false;
                try {
                    MainActivity.instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try { BLEConnectService.stopBLEConnect(MainActivity.instance);     MainActivity.instance.deleteActiveCar();  }
                            catch (Exception e) { e.printStackTrace();    }
                        }
                    });
                } catch (Exception e) { e.printStackTrace();  }
            } else {
                commState = COMM_STATE_WAIT_AFTER_DELETE_PERIPHERAL;
                deleteWaitCounter = 4;

                try {
                    MainActivity.instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppDialog dialog = new AppDialog(MainActivity.instance, true);
                            dialog.setMessage(getString(R.string.STR_CAR_EDIT_BLE_DELETED_AT_INDEX));
                            dialog.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            });
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.showOverlay();
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment unbondAtIndexFinish() Exception1: " + e);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment unbondAtIndexFinish() Exception: " + e);
        }
    }

    @Override
    public void onDataReceived(byte[] data) {
        // Replies are routed by the opcode in byte 0. Bytes are signed, so opcodes above 127
        // appear negative; for example, -47 is 0xD1. A connected-peers reply (-43) also sends a
        // queued rename. Opcodes that match nothing here and are not a DFU confirmation are
        // ignored.
        if (data[0] == 124) {
            parseBondedListData(data);
        } else if (data[0] == 114) {
            parseConfigPacket(data);
        } else if (data[0] == -41) {
            parseGetScannedSensors(data);
        } else if (data[0] == -47) {
            Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment bleParseCentralResponse()  COMMAND_PHONE_PANEL_CONFIRM_GET_HOST");
            Logger.logWarning(MainActivity.LOG_TAG, "EditCarFragment bleParseCentralResponse() COMMAND_PHONE_PANEL_CONFIRM_GET_HOST");
            updateControlsForBleHostType();
            setBusy(false);
        } else if (data[0] == -45) { // START_BOND
            Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment bleParseCentralResponse() COMMAND_PHONE_PANEL_CONFIRM_START_BOND");
            parseCentralBondStart(data);
        } else if (data[0] == 122) {
            Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment bleParseCentralResponse() COMMAND_PHONE_PANEL_CONFIRM_UNBOND_AT_INDEX");
            unbondAtIndexFinish();
        } else if (data[0] == -40) {
            Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment bleParseCentralResponse() COMMAND_PHONE_PANEL_CONFIRM_DELETE_PEER_WITH_BOND_ID");
            parseDeletePeerWithBondId(data);
        } else if (data[0] == 126) {
            Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment bleParseCentralResponse() COMMAND_PHONE_PANEL_CONFIRM_PASSWORD_CHANGE");
            showPasswordChangedDialog();
        } else if (data[0] == 121) {
            Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment bleParseCentralResponse() COMMAND_PHONE_PANEL_CONFIRM_DFU");
            showEnterDfuConfirmDialog();
        } else if (data[0] == -44) {
            Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment bleParseCentralResponse() COMMAND_PHONE_PANEL_CONFIRM_ADD_SENSOR_KAIPULE");
            parseAddPeerResult(data);
        } else if (data[0] == -115) {
            parseBatteryAndRssi(data);
        } else if (data[0] == -43) {
            parseConnectedPeers(data);
            sendPendingCommand();
        } else if (data[0] == -42) {
            Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment bleParseCentralResponse() COMMAND_PHONE_PANEL_CONFIRM_CHANGE_PEER_NAME");
            parseChangePeerName(data);
        } else if (BleController.isDfuConfirm(data)) {
            Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment bleParseCentralResponse() STR_COMMAND_CODE_DFU");
            showEnterDfuConfirmDialog();
        }
    }

    public void backPressed() {
        // The topmost open layer is closed first and the method returns; only when no dialog,
        // menu, keyboard or layout is open does back cancel pairing or leave the screen. Open
        // delete and confirm dialogs swallow back without closing, and leaving add mode with a
        // fresh pairing asks first.
        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment backPressed()");
        try {
            if (dialogSensorDetected != null) {
                Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment backPressed() dialogSensorDetected != null");
                dialogSensorDetected.hideOverlay();
                dialogSensorDetected = null;
                commState = COMM_STATE_ADD_SENSORS_KAIPULE_BOND_START;
                waitCounter = 3;
                return;
            }
            if (sensorDetectedDialogOpen) {
                sensorDetectedDialogOpen = false;
            }
            EnterSensorNameLayout nameLayout = EnterSensorNameLayout.current;
            if (nameLayout != null) {
                nameLayout.hideOverlay();
                return;
            }
            if (deleteDialog != null && deleteDialog.shown) {
                return;
            }
            if (confirmDialog2 != null && confirmDialog2.shown) {
                return;
            }
            PairDeviceSelectMenu selectMenu = PairDeviceSelectMenu.sInstance;
            if (selectMenu != null) {
                selectMenu.hideOverlay();
                return;
            }
            // commState 6 is set by startPairJokerAndOthers. Leaving that flow stops the scan and
            // marks the fragment busy.
            if (commState == COMM_STATE_PAIR_JOKER)
            {
                centralEndScan();
                setBusy(true);
            }

            if (PinKeyboardView.instance != null) {
                Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment backPressed() Keyboard.instance != null");
                centralEndScan();
                PinKeyboardView.instance.hideAnimated();
                setBusy(false);
                enterGetConnectedPeersState();
                return;
            }
            PairMethodLayout methodLayout = PairMethodLayout.current;
            if (methodLayout != null) {
                methodLayout.hideOverlay();
                setBusy(false);
                return;
            }
            if (progressView != null) {
                resetBleState();
            } else {
                if (isAddMode && isAddedCarPaired()) {
                    showCarActionConfirm(2);
                    return;
                }
                FragmentNavigator.navigateBack(MainActivity.instance);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void parseGetScannedSensors(byte[] data) {
        try {
            // Byte 1 non-zero with at least 9 bytes means a sensor was found; bytes 1-8 become the
            // sensor data. Byte 1 lands at index 0 of that data, which showSensorScannedDialog
            // does not read.
            if (data[0] != -41) return;

            if (data[1] != 0 && data.length >= 9) {
                byte[] sensorData = new byte[8];
                for (int i = 0; i < 8; i++) sensorData[i] = data[i + 1];
                showSensorScannedDialog(sensorData);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment parseCentralData_GetScannedSensors() Exception: " + e);
        }
    }

    @Override
    public void onScanPeripheralBond(String strDsSerialization) {
        // The serialization argument is only logged. State 5 reloads the bonded list once the
        // module is seen again after a tick without it.
        Logger.logInfo(MainActivity.LOG_TAG, "EditVehicleFragment onScanPeripheralBond() strDsSerialization:" + strDsSerialization);
        try {

            centralEndScan();

            BleController.sendStartBond(MainActivity.instance,MainActivity.getActiveCarId());
            commState = COMM_STATE_WAIT_AFTER_DELETE_FILES_IN_FLASH;
        } catch (Exception e) {
            Logger.logInfo(MainActivity.LOG_TAG, "EditVehicleFragment onScanPeripheralBond() Exception:" + e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onStart()");
    }

    void blePairWithProgrammerStart() {// Start Pair process
        // isBLEInPairMode lets only one programmer-pairing thread start. The thread stops the
        // persistent connection, resets BLE and then ticks every 260 ms: it advances the progress
        // bar over 31 s and, while the link is not ready, sends a bond request for the new car
        // every 6 s unless a BLE command is already running. A newer pairAttemptId ends the loop.
        if (!BleController.isBLEInPairMode) {
            BleController.isBLEInPairMode = true;
            BleController.bleReady = false;
            showBLEPairProgressBar(2);
            pairAttemptId++;
            final int attemptId = pairAttemptId;

            Thread pairThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment blePairWithProgrammerStart() start pair process ID:" + pairAttemptId);
                    BleController.sendPersistConnStop(MainActivity.instance, MainActivity.getActiveCarId());
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    final int currentID = attemptId;
                    updatePairProgress(2);

                    BleController.clearCommandState();
                    BleController.resetBle();

                    // Both clocks start shifted: startTime 1 s back, so the bar opens near 4 %,
                    // and last_bc_time about 7 s back, so the first bond request goes out on the
                    // first pass.
                    long startTime = System.currentTimeMillis()-1000;
                    long last_bc_time = System.currentTimeMillis()-7045;
                    long current_time = 0;

                    while (BleController.isBLEInPairMode) {
                        try {
                            Thread.sleep(260);
                            if (!BleController.isBLEInPairMode) {
                                Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment blePairWithProgrammerStart() !BLE.isBLEInPairMode, break");
                                break;
                            }
                            if (currentID != pairAttemptId) {
                                Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment blePairWithProgrammerStart() threadID != pairProgressBarsID,  break");
                                break;
                            }
                            current_time = System.currentTimeMillis() - startTime;
                            // pairing gives up after 31 s
                            if (current_time > 31000) {
                                Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment blePairWithProgrammerStart() BLE_PAIR_TIMEOUT_MS");
                                resetBleState();
                                MainActivity.instance.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showPairTimeoutInfo();
                                    }
                                });
                                AppSettings.playCommandFailBeep(MainActivity.instance);
                                break;
                            }

                            int progress = (int) (current_time * 100) / 31000;
                            updatePairProgress(progress);

                            current_time = System.currentTimeMillis() - last_bc_time;
                            // Example: with bleReady false, requests go out at roughly 0, 6 and 12
                            // s into the loop; a running BLE command skips the send but still
                            // restarts the 6 s wait.
                            if (!BleController.bleReady) {
                                if ( current_time > 6000 ) {
                                    if (!BleController.isBLECommandStarted)
                                        BleController.sendBond( MainActivity.instance, MainActivity.addedCarId );
                                    else Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment blePairWithProgrammerStart() thread - BLE.isBLECommandStarted:" + BleController.isBLECommandStarted);
                                    last_bc_time = System.currentTimeMillis();
                                }
                            } else Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment blePairWithProgrammerStart() BLE.isBLEInPairModeConnected, not call sendBLE_Bond()");
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            Logger.logWarning(MainActivity.LOG_TAG, "EditCarFragment blePairWithProgrammerStart() thread Exception:" + exception);
                        }
                    }
                }
            });
            pairThread.start();
        }
    }

    long bondId2;
    boolean deviceFlagPrimary=false;
    boolean deviceFlagSecondary=false;

    void parseAddPeerResult(byte[] data) {
        // Byte 1 is the result code: 0 shows success with enteredName, and any other value shows
        // the code as an unsigned number.
        if (data[0] != -44) {
            return;
        }
        try {
            byte result = data[1];
            if (result == 0) {
                showSensorAddedDialog(enteredName);
                // commState and deleteWaitCounter both move to step 4 only on success.
                commState = COMM_STATE_WAIT_AFTER_DELETE_PERIPHERAL;
                deleteWaitCounter = 4;
            } else {
                showKaipuleSensorAddFailErrorDialog(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void updateControlsForBleHostType() {
        // Hides the pilot and joker-function boxes in every case. It runs at setup and on every
        // get-host reply (-47).
        Logger.logWarning(MainActivity.LOG_TAG, "EditCarFragment updateControlsDueToBLEHostType()");
        try {
            pilotFunctionCheck.setVisibility(View.GONE);
            jokerFunctionCheck.setVisibility(View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
            Logger.logWarning(MainActivity.LOG_TAG, "EditCarFragment updateControlsDueToBLEHostType() Exception: " + e);
        }
    }

    void onBleBroadcast(Context context, Intent intent) {
        final String action = intent.getAction();
        // Only the data action reads anything, namely the text extra; the other three actions are
        // only logged.
        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment BroadcastReceiver onReceive() action:" + action);
        if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
        } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
        } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
        } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
            String strExtra = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
            Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment broadcast_onReceive() ACTION_DATA_AVAILABLE strExtra: " + strExtra);
            if (strExtra != null) {
                strExtra.equalsIgnoreCase("commandPersistentConnection");
            }
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle bundle) {
        super.onViewCreated(view, bundle);
        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment onViewCreated()");
        // initFragment needs the views, so it runs here, once the fragment view exists.
        this.initFragment();
    }

    @Override
    public void onDeviceSelected(final int n) {
        // 100 asks the module to start bonding directly, 101 and 102 go through the joker flow,
        // and 103 starts adding a sensor; other values only reset the fields. Both device flags
        // are cleared on every choice.
        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onClick() selectedDevice: " + n);
        this.selectedDeviceType = n;
        this.deviceFlagPrimary = false;
        this.deviceFlagSecondary = false;
        switch (n) {
            case 100:
                BleController.sendStartBond(MainActivity.instance, MainActivity.getActiveCarId());
                break;
            case 102:
                this.startPairJokerAndOthers(n);
                break;
            case 103:
                this.startAddSensor();
                break;
            case 101:{
                this.startPairJokerAndOthers(n);
            }
        }
    }

    void parseChangePeerName(final byte[] data) {
        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment parseCentraldata_ChangePeerName()");
        try {
            Activity instance = MainActivity.instance;
            if (instance != null) {
                instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AppDialog dialog;
                            // Byte 1 is the status; on 0, the rest of the packet is the new name,
                            // trimmed. setWaitingState(false) runs at once on the calling thread,
                            // while the dialog is built later on the UI thread.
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
                            dialog.showOverlay();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment parseCentraldata_ChangePeerName() Exception1: " + e);
                        }
                    }
                });
            }
            setWaitingState(false);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment parseCentraldata_ChangePeerName() Exception: " + e);
        }
    }

    void updateBleSwitches() {
        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment updateBLESwitches()");
        // Recomputes every BLE control from the stored flags, keyed by addedCarId in add mode and
        // by the active car otherwise. A paired vehicle (index >= 0) gets the pair button hidden
        // and the boxes enabled; an unpaired one gets every box cleared and disabled and the pair
        // button shown. The status text is filled but stays hidden in all four branches.
        Activity instance = MainActivity.instance;
        if (instance != null) {
            instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int vehicleID;
                        // In add mode the vehicle is identified by MainActivity.addedCarId,
                        // otherwise by the active car id.
                        if (isAddMode) {
                            vehicleID = MainActivity.addedCarId;
                        } else {
                            vehicleID = MainActivity.getActiveCarId();
                        }
                        int hostPairedIndex = BleController.getPairedIndexForVehicleId(MainActivity.instance, vehicleID);
                        String strTmp = "";
                        if (isAddMode) {
                            if (hostPairedIndex >= 0) {
                                pairButton.setVisibility(View.GONE);
                                String pairedBleName = BleController.getVehicleName(MainActivity.addedCarId);
                                pilotFunctionCheck.setEnabled(true);
                                pilotFunctionCheck.setChecked(BleController.isVehiclePilotFunctionEnabled(MainActivity.addedCarId));
                                Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment updateBLESwitches() getJokerFunctionEnabled: " + BleController.isVehicleJokerEnabled(MainActivity.addedCarId));
                                jokerFunctionCheck.setEnabled(true);
                                jokerFunctionCheck.setChecked(BleController.isVehicleJokerEnabled(MainActivity.addedCarId));
                                // The manual-auth and moving boxes are enabled only when the
                                // joker-function box is checked. They can only be checked while it is
                                // checked, too.
                                jokerManualAuthCheck.setEnabled(jokerFunctionCheck.isChecked());
                                jokerManualAuthCheck.setChecked(jokerFunctionCheck.isChecked() && BleController.isVehicleJokerManConfirmed(MainActivity.addedCarId));
                                jokerMovingCheck.setEnabled(jokerFunctionCheck.isChecked());
                                jokerMovingCheck.setChecked(jokerFunctionCheck.isChecked()&&BleController.isVehicleJokerMoving(MainActivity.addedCarId));


                                strTmp = MainActivity.instance.getResources().getString(R.string.STR_BLE_VEHICLE_EDIT_PAIRED_WITH).replace("#bleName#", pairedBleName);
                                pairedStatusText.setText(strTmp);
                                pairedStatusText.setVisibility(View.GONE);
                            } else {
                                String pairedBleName = BleController.getVehicleName(MainActivity.addedCarId);
                                String strPair = getString(R.string.STR_BLE_BUTTON_PAIR);
                                pairButton.setVisibility(View.VISIBLE);
                                pairButton.setText(strPair);
                                pilotFunctionCheck.setChecked(false);
                                pilotFunctionCheck.setEnabled(false);
                                jokerFunctionCheck.setChecked(false);
                                jokerFunctionCheck.setEnabled(false);
                                jokerMovingCheck.setChecked(false);
                                jokerMovingCheck.setEnabled(false);
                                jokerManualAuthCheck.setChecked(false);
                                jokerManualAuthCheck.setEnabled(false);

                                strTmp = MainActivity.instance.getResources().getString(R.string.STR_BLE_VEHICLE_EDIT_NOT_PAIRED_MESSAGE).replace("#vehicleName#", MainActivity.getActiveCarName());
                                Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment updateBLESwitches() NOT paired strTmp: " + strTmp);
                                pairedStatusText.setText(strTmp);
                                pairedStatusText.setVisibility(View.GONE);
                            }
                        } else {
                            String name = MainActivity.getActiveCarName();
                            if (hostPairedIndex >= 0) {
                                pairButton.setVisibility(View.GONE);
                                String pairedBleName = BleController.getVehicleName(MainActivity.getActiveCarId());
                                pilotFunctionCheck.setEnabled(true);
                                pilotFunctionCheck.setChecked(BleController.isPilotFunctionEnabled());
                                jokerFunctionCheck.setEnabled(true);
                                jokerFunctionCheck.setChecked(BleController.isJokerEnabled());
                                jokerManualAuthCheck.setEnabled(jokerFunctionCheck.isChecked());
                                jokerManualAuthCheck.setChecked(jokerFunctionCheck.isChecked()&&BleController.isJokerManConfirmed());
                                jokerMovingCheck.setEnabled(jokerFunctionCheck.isChecked());
                                jokerMovingCheck.setChecked(jokerFunctionCheck.isChecked()&&BleController.isJokerMoving());

                                strTmp = MainActivity.instance.getResources().getString(R.string.STR_BLE_VEHICLE_EDIT_PAIRED_WITH).replace("#bleName#", pairedBleName);
                                pairedStatusText.setText(strTmp);
                                pairedStatusText.setVisibility(View.GONE);
                            } else {
                                String strPair = getString(R.string.STR_BLE_BUTTON_PAIR);
                                pairButton.setVisibility(View.VISIBLE);
                                pairButton.setText(strPair);
                                pilotFunctionCheck.setChecked(false);
                                pilotFunctionCheck.setEnabled(false);
                                jokerFunctionCheck.setChecked(false);
                                jokerFunctionCheck.setEnabled(false);
                                jokerMovingCheck.setChecked(false);
                                jokerMovingCheck.setEnabled(false);
                                jokerManualAuthCheck.setChecked(false);
                                jokerManualAuthCheck.setEnabled(false);

                                strTmp = MainActivity.instance.getResources().getString(R.string.STR_BLE_VEHICLE_EDIT_NOT_PAIRED_MESSAGE).replace("#vehicleName#", MainActivity.getActiveCarName());
                                Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment updateBLESwitches() NOT paired strTmp: " + strTmp);
                                pairedStatusText.setText(strTmp);
                                pairedStatusText.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.logWarning(MainActivity.LOG_TAG, "EditCarFragment updateBLESwitches() Exception:" + e.toString());
                    }
                }
            });
        }
    }

    void parseBatteryAndRssi(byte[] data) {
        try {
            // Reply to a battery and RSSI request; with an empty list nothing is done, not even
            // the request for the next packet, so the state's countdown ends the read.
            if (data[0] != -115) {
                return;
            }
            Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment parseCentraldata_GetBatteryAndRSSI() data: " + BleController.bytesToHex(data));
            if (peripheralItems.size() > 0) {
                // data[2] selects which value the packet carries, data[3] is the index of its first peripheral
                int valueType = data[2] & 0xff;
                int startIndex = data[3] & 0xff;
                // Each packet covers up to 16 rows from startIndex. Type 1 sets the battery
                // percentage, with 255 meaning -1; type 2 sets a signed RSSI; type 3 sets a 16-bit
                // value per row for 8 rows. Example: startIndex 16 with type 1 puts data[4] into
                // row 16, and rows past the list end are skipped.
                if (valueType == 1) {
                    for (int i = 0; i < 16; i++) {
                        int index = startIndex + i;
                        if (index < peripheralItems.size()) {
                            RawRecord item = (RawRecord) peripheralItems.get(index);
                            item.batteryLevel = data[i + 4] & 0xff;
                            if (item.batteryLevel == 255) {
                                item.batteryLevel = -1;
                            }
                            peripheralItems.set(index, item);
                        }
                    }
                } else if (valueType == 2) {
                    for (int i = 0; i < 16; i++) {
                        int index = startIndex + i;
                        if (index < peripheralItems.size()) {
                            RawRecord item = (RawRecord) peripheralItems.get(index);
                            item.rssi = data[i + 4];
                            peripheralItems.set(index, item);
                        }
                    }
                } else if (valueType == 3) {
                    // This packet type carries 8 two-byte values at data[4..19]. Each item takes
                    // the little-endian pair at offset i * 2 + 4.
                    for (int i = 0; i < 8; i++) {
                        int index = startIndex + i;
                        if (index < peripheralItems.size()) {
                            RawRecord item = (RawRecord) peripheralItems.get(index);
                            int offset = i * 2 + 4;
                            item.batteryLevel = (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
                            peripheralItems.set(index, item);
                        }
                    }
                }
                // 255 in data[1] marks the last packet
                if ((data[1] & 0xff) == 255) {
                    Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment parseCentraldata_GetConnectedPeers() last packet, refreshUI");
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
                                        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment parseCentraldata_GetConnectedPeers() call updateUI_PeripheralsList()");
                                        updateUI_BTC_PeripheralsList();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    // After the last packet the poll flag and the timeout counter are reset before
                    // the completion callback runs.
                    batteryInProgress = false;
                    batteryTimeoutCounter = 0;
                    enterGetConnectedPeersState();
                } else {
                    // Not the final packet, so the next one is requested for the active car.
                    BleController.sendGetBatteryAndRssi(MainActivity.instance, MainActivity.getActiveCarId());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment parseCentraldata_GetBatteryAndRSSI() Exception: " + e);
        }
    }

    void centralEndScan() {
        // Unregisters bleReceiver, tries to abort the current broadcast and calls onDestroy on the
        // BLE service. Each step has its own catch, so a failure in one, such as a receiver that
        // is not registered or a null service, does not skip the others.
        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment centralEndScan()");
        try {
            if (MainActivity.instance != null) {
                MainActivity.instance.unregisterReceiver(this.bleReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment centralEndScan() Exception1: " + e);
        }
        try {
            this.bleReceiver.abortBroadcast();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment centralEndScan() Exception2: " + e);
        }
        try {
            EditCarFragment.bleService.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment centralEndScan() Exception3: " + e);
        }
    }

    void parseConfigPacket(byte[] data) {
        try {
            if (data[0] != 114) {
                return;
            }
            boolean requestNext = false;
            // Config replies come one per request: packet 1 holds a 12-byte name, and packet 3
            // holds the MAC in bytes 2-7, printed from byte 7 down, plus a 4-byte id in bytes
            // 12-15 turned into a decimal id by hexToBleId. Packet -1 ends the read and resumes
            // the bonded list; every other packet, including 0 and unknown types, only asks for
            // the next one.
            byte packetType = data[1];
            if (packetType == 0) {
                requestNext = true;
            } else if (packetType == 1) {
                byte[] nameBytes = new byte[12];
                for (int i = 0; i < 12; i++) {
                    nameBytes[i] = data[i + 2];
                }
                deviceName = new String(nameBytes).trim();
                requestNext = true;
            } else if (packetType == 3) {
                deviceAddress = String.format("%02X:%02X:%02X:%02X:%02X:%02X", Byte.valueOf(data[7]), Byte.valueOf(data[6]),
                        Byte.valueOf(data[5]), Byte.valueOf(data[4]), Byte.valueOf(data[3]), Byte.valueOf(data[2]));
                try {
                    deviceKey = hexToBleId(String.format("%02X%02X%02X%02X", Byte.valueOf(data[12]), Byte.valueOf(data[13]),
                            Byte.valueOf(data[14]), Byte.valueOf(data[15])));
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment parseCentraldata_GetConfig()  Exception: " + e);
                }
                requestNext = true;
            } else if (packetType == -1) {
                Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment parseCentraldata_GetConfig() COMMAND_PHONE_PANEL_CONFIRM_GETCONFIG  Name: "
                        + deviceName + "  ID: " + deviceKey + "  MAC: " + deviceAddress);
                // End of config: after 1 ms the next bonded-list packet is requested, and
                // connectStartMs is set to that moment.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException e) {
                            Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment parseCentralData_BondedList()  InterruptedException:" + e);
                        }
                        sendPeripheralReset();
                        connectStartMs = System.currentTimeMillis();
                    }
                }).start();
            } else {
                requestNext = true;
            }
            if (requestNext) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException e) {
                            Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment parseCentralData_BondedList()  InterruptedException:" + e);
                        }
                        BleController.sendGetConfigNextPacket(MainActivity.getActiveCarId());
                    }
                }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment parseCentraldata_GetConfig()  Exception:" + e);
        }
    }

    void resetBleService() {
        // Re-initializes the controller's BLE service; onClickBlePair calls it before every
        // pairing, and the joker-function toggle calls it in edit mode.
        BleController.initBleService(MainActivity.instance);
    }

    @Override
    public void onResult(final String bondId, final String centralId, final String centralMac) {
        // Receives the three strings entered for serial-number pairing and keeps them for
        // restartPair, then shows the overlay and starts the pair loop.
        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment doPair() strCentralMAC: " + centralMac);
        this.bondId = bondId;
        this.centralId = centralId;
        this.centralMac = centralMac;
        this.showBLEPairProgressBar(1);
        this.startBlePair(bondId, centralId, this.centralMac);
    }

    void startBlePair(final String centralSn, final String centralPassword, final String centralMAC) {
        // pairLoopRunning lets only one pair process start at a time. The loop below runs until
        // that flag is cleared, the attempt is replaced or the timeout passes.
        if (!BleController.pairLoopRunning) {
            BleController.pairLoopRunning = true;
            BleController.bleReady = false;
            try {
                // The current name and plate inputs are copied on the calling thread before the
                // worker starts.
                lastBleName = this.nameInput.getText().toString();
                lastPassword = this.idInput.getText().toString();
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment blePairStart() Exception1: " + e);
            }
            ++this.pairAttemptId;
            // The worker stops the persistent connection, waits 0.5 s, cancels any bond in
            // progress and marks the controller busy for the whole loop. It then sends a bond
            // request with the serial, password and MAC every 6 s while the link is not ready and
            // advertising has not started.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment blePairStart() start pair process ID:" + pairAttemptId);

                    BleController.sendPersistConnStop(MainActivity.instance, MainActivity.getActiveCarId());
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ie2) {
                        ie2.printStackTrace();
                    }
                    int id = pairAttemptId;
                    updatePairProgress(2);

                    BleController.clearCommandState();
                    BleController.cancelBonding();
                    // The start times are shifted: pairStartMs 1 s back, so the bar opens near 4
                    // %, and lastBondSendMs 2 s back, so the first request goes out about 4 s into
                    // the loop.
                    long pairStartMs = System.currentTimeMillis() - 1000;
                    long lastBondSendMs = System.currentTimeMillis() - 2000;
                    BleController.commandBusy = true;

                    // resend the pair request every 6 s until it is confirmed or the 31 s timeout passes
                    while (BleController.pairLoopRunning) {
                        try {
                            Thread.sleep(260);
                            if (BleController.pairLoopRunning) {
                                if (id != pairAttemptId) {
                                    Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment blePairStart() threadID != pairProgressBarsID --> break");
                                    break;
                                }
                                long elapsedMs = System.currentTimeMillis() - pairStartMs;
                                if (elapsedMs >31000L) {
                                    Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment blePairStart() BLE_PAIR_TIMEOUT_MS");
                                    resetBleState();
                                    MainActivity.instance.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showPairTimeoutInfo();
                                        }
                                    });
                                    AppSettings.playCommandFailBeep(MainActivity.instance);
                                    BleController.commandBusy = false;
                                    break;
                                }
                                updatePairProgress((int) (elapsedMs * 100L) / 31000);
                                long sinceBondSendMs = System.currentTimeMillis() - lastBondSendMs;
                                if (!BleController.bleReady && sinceBondSendMs > 6000L) {
                                    if (!BleController.advertisingStarted) {
                                        BleController.sendBondNew(MainActivity.instance, centralSn, centralPassword, centralMAC);
                                    } else {
                                        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment blePairStart() thread - BLE.isBLECommandStarted:" + BleController.advertisingStarted);
                                    }
                                    lastBondSendMs = System.currentTimeMillis();
                                }
                            } else {
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.logWarning(MainActivity.LOG_TAG, "EditCarFragment blePairStart() thread Exception:" + e);
                        }
                    }
                }
            }).start();
        }
    }

    void updatePairProgress(final int n) {
        try {
            // Takes a percentage from 0 to 100 and scales it to the bar's maximum; example: a
            // maximum of 1000 and 40 give 400. Callable from the pair threads, since the work is
            // posted; once progressView is gone, the update is skipped.
            Activity instance = MainActivity.instance;
            if (instance != null) {
                instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressView != null) {
                            final ProgressBar progressBar = (ProgressBar) progressView.findViewById(R.id.progressBar_ble_pair);
                            final int maxProgress = progressBar.getMax();
                            // The animated setProgress overload exists only from API 24 (N); older
                            // systems set the value without animation.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                progressBar.setProgress(n * maxProgress / 100, true);
                            } else {
                                progressBar.setProgress(n * maxProgress / 100);
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Values of restartStep, read by restartPair after its 1 s wait.
     */
    static final int RESTART_STATE_GET_BONDED_LIST = 1;
    static final int RESTART_STATE_HOST_PAIR = 2;
    static final int RESTART_STATE_IDLE = 0;
    /**
     * Values of commState, acted on by the 500 ms poll. Go by what each case does: state 5 is
     * entered when a bond starts and reloads the bonded list once the module reappears, and state
     * 4 counts deleteWaitCounter ticks down before reloading the list.
     */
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

    /**
     * Toggled by the hidden gesture on the peripherals title; it switches the info rows to the
     * longer titles and adds deviceKey.
     */
    boolean showExtraInfo = false;

    int waitCounter = 0; // по истечении переходим в COMM_STATE_ADD_SENSORS_KAIPULE
    boolean analysisAllowed = false;
    boolean lastConnected;
    int retryCounter;

    /**
     * Checksums from the previous connected-peers reply, bytes 1 and 18. A value of 0 means none
     * has been seen yet, so the first reply only records them.
     */
    int lastPairedCrc = 0;

    int lastRssiBattCrc = 0;
    long lastPollTime;
    boolean bondedRequested;
    boolean hostRequested;

    /**
     * With the >= 1 test, every idle tick sends a connected-peers request.
     */
    int pollCounter = 0;

    boolean sirenRestartRequested = false;
    boolean batteryInProgress = false;// опрос батареи начат
    /**
     * Both must be true before the PAIR_JOKER tick sends the bond command; the sending thread
     * clears them afterwards.
     */
    boolean jokerConnected = false;
    boolean bondStartConfirmed = false;
    /**
     * When positive, the PAIR_JOKER tick counts it down and reloads the bonded list at zero.
     */
    int rebootCounter = 0;
    /**
     * Starts in GET_BONDED_DEVICES, so the first edit-mode tick reads the bonded list.
     */
    int commState = COMM_STATE_GET_BONDED_DEVICES;
    /**
     * -1 marks the next tick as the first one in its state, which triggers the entry work of that
     * state.
     */
    int lastCommState = -1;
    /**
     * Set when the bonded list is requested and cleared by the final packet or after the third
     * timeout; while it is set, the GET_BONDED_DEVICES state does not fall back to idle.
     */
    boolean bondedInProgress = false;
    long bondedListStartTime;
    long bondedStartTime;
    long lastStateTime;
    /**
     * Ticks left in the delete-wait state (4) before the bonded list is reloaded.
     */
    int deleteWaitCounter = 0;
    int bondedRetryCount;
    /**
     * Set after three unanswered bonded-list requests; the list area then shows the timeout title
     * until the next read starts.
     */
    boolean bondedTimedOut = false;

    void clearAllFocus() {
        try {
            nameInput.clearFocus();
            idInput.clearFocus();
            peripheralList.clearFocus();
            passwordEdit.clearFocus();
            enablePairButton.clearFocus();
            fwVersionText.clearFocus();
            changePasswordButton.clearFocus();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment clearFocus()");
        }
    }

    void parseConnectedPeers(byte[] data) {
        try {
            // Byte 19 holds the module's peripheral count; the connection bits are applied only
            // when it matches the local list, so a list that is out of date is not mislabelled.
            if ((data[19] & 0xFF) != peripheralItems.size()) {
                Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment parseCentraldata_GetConnectedPeers() data[19] != " + "listPeripherals" + ".size()" + "   data[19]: " + (data[19] & 0xFF) + "   " + "listPeripherals" + ".size(): " + peripheralItems.size());
            }
            if ((data[19] & 0xFF) == peripheralItems.size() && peripheralItems.size() > 0) {

                // битовая маска подключенных устройств начинается со 2-го байта
                for (int i = 0; i < peripheralItems.size(); i++) {
                    boolean enabled;
                    // Bit i % 8 of byte 2 + i / 8 marks row i as connected. Example: row 10 reads
                    // bit 2 of byte 3.
                    int ind = i / 8;
                    int bit = 1 << (i % 8);
                    enabled = (data[ind + 2] & bit) > 0;
                    RawRecord sens = (RawRecord) peripheralItems.get(i);
                    sens.enabled = enabled;
                    peripheralItems.set(i, sens);
                }
                if (MainActivity.instance != null) {
                    MainActivity.instance.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                if (peripheralAdapter != null) {
                                    peripheralAdapter.notifyDataSetChanged();
                                }
                                if (peripheralList != null) {
                                    if (peripheralList.getVisibility() != View.VISIBLE) {
                                        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment parseCentraldata_GetConnectedPeers() call updateUI_PeripheralsList()");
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
            // Byte 1 is a checksum over the bonded list and byte 18 one over RSSI and battery. A
            // change in the first reloads the whole list; only when the first is unchanged does a
            // change in the second reload battery and RSSI.
            if (lastPairedCrc != 0 && lastPairedCrc != data[1]) {
                Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment parseCentraldata_GetConnectedPeers() startGetBondedList() pairedBLEDevicesCRC changed: " + String.format("0x%02X", data[1]) + ", startGetBondedList");
                startGetBondedList(false);
            } else if (lastRssiBattCrc != 0 && lastRssiBattCrc != data[18]) {
                Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment parseCentraldata_GetConnectedPeers() crcRSSIBatt changed: " + String.format("0x%02X", data[18]) + ", crcRSSIBatt " + lastRssiBattCrc);
                startGetBatteryAndRssi();
            }
            lastRssiBattCrc = data[18];
            lastPairedCrc = data[1];
        } catch (Exception e2) {
            e2.printStackTrace();
            Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment parseCentraldata_GetConnectedPeers() Exception: " + e2);
        }
    }

    void updatePasswordUi() {
        // Shows the active car's stored password in the field; parsers call it from the BLE
        // thread, hence the post.
        if (MainActivity.instance != null) {
            MainActivity.instance.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        String storedPassword = MainActivity.getActiveCar().ds700Password;
                        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment updatePasswordUI()");
                        passwordEdit.setText(storedPassword);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment updatePasswordUI()  storedPassword Exception: " + e);
                    }
                }
            });
        }
    }

    void releaseResources() {
        try {
            AppSettings.stopSirenAndSound(MainActivity.instance);
            FragmentNavigator.backPressCount = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void refreshPairButtonEnabled() {
        try {
            // Only add mode ties the pair button to a valid name; opaque white text means enabled,
            // grey means disabled.
            if (isAddMode) {
                pairButton.setEnabled(this.isCarNameValid());

                if (this.isCarNameValid()) {
                    pairButton.setTextColor(0xFFFFFFFF);
                } else {
                    pairButton.setTextColor(0xFF808080);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment refreshPairButtonEnabled() Exception: " + e);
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
                            if (peripheralItems.size() > 0) {
                                // Sets the list height to the sum of its rows, so the ListView
                                // does not scroll on its own. Each row is measured unconstrained,
                                // and its divider plus 1 px is added, then 20 px overall. Example:
                                // 3 rows of 60 px with 2 px dividers give 3 × 63 + 20 = 209 px.
                                int height = 0;
                                for (int i = 0; i < peripheralItems.size(); i++) {
                                    View listItem = peripheralAdapter.getView(i, null, peripheralList);
                                    listItem.measure(0, 0);
                                    height += listItem.getMeasuredHeight() + peripheralList.getDividerHeight() + 1;
                                }
                                ViewGroup.LayoutParams params = peripheralList.getLayoutParams();
                                height += 20;
                                params.height = height;
                                peripheralList.setLayoutParams(params);
                                peripheralList.requestLayout();
                            }
                        } catch (Exception e) {
                            Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment updatePeripheralsListSize() Exception1: " + e);
                        }
                    }
                });
            }
        } catch (Exception e2) {
            Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment updatePeripheralsListSize() Exception: " + e2);
            e2.printStackTrace();
        }
    }

    void changeDs700Password() {
        // nextInt's bound is exclusive, so the new value lies between 0 and 0xFFFFFE. The module
        // confirms with opcode 126, which opens showPasswordChangedDialog.
        final int randomPassword = new SecureRandom().nextInt(0x00FFFFFF);
        // change password
        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment doChangeDS700Password()");
        BleController.sendPasswordChange(MainActivity.instance, MainActivity.getActiveCarId(), randomPassword);
    }

    void restartPair() {
        // Stops the running pair loop and advertising and cancels bonding; then, after 1 s on a
        // new thread, it repeats the step chosen by restartStep.
        pairRestartCount++;
        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment restartPair() " + pairRestartCount);
        BleController.pairLoopRunning = false;
        BleController.advertisingStarted = false;
        BleController.cancelBonding();


        // The 1 s wait is longer than the old loop's 260 ms tick, so the old thread normally sees
        // pairLoopRunning false before onResult sets it again.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(1000);
                    switch (restartStep) {
                        case RESTART_STATE_IDLE:
                            break;
                        case RESTART_STATE_GET_BONDED_LIST:
                            // The bonded-list step replays the last pairing attempt with the values
                            // onResult stored in bondId, centralId and centralMac.
                            onResult(bondId, centralId, centralMac);
                            break;
                        case RESTART_STATE_HOST_PAIR:
                            blePairWithProgrammerStart();
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment restartPair() Exception: " + e);
                }
            }
        }).start();

    }

    void updateUI_BTC_PeripheralsList() {
        try {
            // In add mode everything is hidden; the device info and status are drawn only
            // when an existing car is edited.
            if (isAddMode) {
                // hide all
                peripheralsTitleText.setVisibility(View.GONE);
                peripheralList.setVisibility(View.GONE);
                pairProgress.setVisibility(View.GONE);
                btInfoTitle.setVisibility(View.GONE);
                btInfoLayout.setVisibility(View.GONE);
                btInfoRows.setVisibility(View.GONE);
            } else {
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
                        rowsStr += "\n" + deviceKey;
                    }
                    btInfoRows.setText(rowsStr);
                } else {
                    btInfoLayout.setVisibility(View.GONE);
                    btInfoRows.setVisibility(View.GONE);
                }
                updatePasswordUi();

                // Edit-mode precedence: BLE use off shows the disabled message. A module that is
                // present, or state 5, shows a wait title in states 1, 4 and 5, and otherwise the
                // list, a timeout title or nothing. An absent module shows the disconnected
                // message.
                boolean isClientWokeUp = BleController.isBleUseEnabled();
                boolean isBTCentralConnected = BleController.hasBluetoothDevice(MainActivity.getActiveCarId());
                if (!isClientWokeUp) {
                    pairProgress.setVisibility(View.GONE);
                    peripheralsTitleText.setVisibility(View.VISIBLE);
                    peripheralList.setVisibility(View.GONE);
                    String strMessage = getString(R.string.STR_VEHICLE_EDIT_BLE_BLE_USE_DISABLED).replace("#vehicleName#", MainActivity.getActiveCarName());
                    peripheralsTitleText.setText(strMessage);
                    enablePairButton.setEnabled(false);
                    changePasswordButton.setEnabled(false);
                } else if (isBTCentralConnected || commState == COMM_STATE_WAIT_AFTER_DELETE_FILES_IN_FLASH) {
                    if (commState == COMM_STATE_GET_BONDED_DEVICES || commState == COMM_STATE_WAIT_AFTER_DELETE_PERIPHERAL || commState == COMM_STATE_WAIT_AFTER_DELETE_FILES_IN_FLASH) {
                        pairProgress.setVisibility(View.VISIBLE);
                        peripheralsTitleText.setVisibility(View.VISIBLE);
                        peripheralList.setVisibility(View.GONE);
                        if (commState == COMM_STATE_WAIT_AFTER_DELETE_FILES_IN_FLASH) {
                            peripheralsTitleText.setText(R.string.STR_VEHICLE_EDIT_PAIR_PLEASE_WAIT);
                        } else {
                            peripheralsTitleText.setText(R.string.STR_VEHICLE_EDIT_GET_DATA_IN_PROGRESS);
                        }
                        enablePairButton.setEnabled(false);
                        changePasswordButton.setEnabled(false);
                        btInfoTitle.setVisibility(View.GONE);
                        fwVersionText.setVisibility(View.GONE);
                    } else {
                        enablePairButton.setEnabled(true);
                        changePasswordButton.setEnabled(true);
                        pairProgress.setVisibility(View.GONE);
                        if (bondedTimedOut) { // получить список сопряжения не удалось
                            peripheralsTitleText.setVisibility(View.VISIBLE);
                            peripheralList.setVisibility(View.GONE);
                            peripheralsTitleText.setText(R.string.STR_VEHICLE_GET_PAIRED_DEVICES_TIMEOUT);
                        } else if (peripheralItems.size() > 0) {
                            peripheralsTitleText.setVisibility(View.VISIBLE);
                            peripheralList.setVisibility(View.VISIBLE);
                            peripheralsTitleText.setText(R.string.STR_VEHICLE_PAIRED_DEVICES_TITLE);
                        } else {
                            Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment updateUI_PeripheralsList() GONE list and title...");

                            peripheralsTitleText.setVisibility(View.GONE);
                            peripheralList.setVisibility(View.GONE);
                        }
                        btInfoTitle.setVisibility(View.VISIBLE);
                        fwVersionText.setVisibility(View.VISIBLE);
                        // The version text is refreshed each time the list area leaves a waiting
                        // state, so it follows the packet 0 of the latest read.
                        fwVersionText.setText(getFirmwareVersionText());
                    }
                } else {
                    pairProgress.setVisibility(View.GONE);
                    peripheralsTitleText.setVisibility(View.VISIBLE);
                    peripheralList.setVisibility(View.GONE);
                    peripheralsTitleText.setText(R.string.STR_VEHICLE_EDIT_BLE_DISCONNECTED);
                    enablePairButton.setEnabled(false);
                    changePasswordButton.setEnabled(false);
                }
                updatePeripheralsListSize();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment updateUI_BTC_PeripheralsList() Exception: " + e);
        }
    }

    void ds700TimerTaskBle() {
        // The timer does nothing in add mode; updateCommStateOnChange() handles that
        // mode.
        if (isAddMode) {
            return;
        }
        // While BLE use is off, the tick only tracks whether the module is present; commState
        // stays as it is until BLE use comes back.
        boolean isClientWokeUp = BleController.isBleUseEnabled();
        boolean devicePresentDS700 = BleController.hasBluetoothDevice(MainActivity.getActiveCarId());
        if (!isClientWokeUp) {
            lastConnected = devicePresentDS700;
            return;
        }
        // init is true on the first tick in a new state, or after lastCommState has been set to
        // -1; here it only picks a log line, and the cases use it for their entry work.
        boolean init = lastCommState != commState;
        if (init) {
            switch (commState) {
                case COMM_STATE_IDLE:
                    Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment StateChanged to BLE_COMM_STATE_GET_CONNECTED_PEERS");
                    break;
                case COMM_STATE_GET_BONDED_DEVICES:
                    Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment StateChanged to BLE_COMM_STATE_GET_BONDED_DEVICES");
                    break;
                case COMM_STATE_GET_HOST_AFTER_BOND:
                    Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment StateChanged to BLE_COMM_STATE_GET_HOST_AFTER_BOND");
                    break;
                case COMM_STATE_WAIT_TO_GET_HOST_RESPONSE:
                    Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment StateChanged to BLE_COMM_STATE_WAIT_TO_GET_HOST_RESPONSE");
                    break;
                case COMM_STATE_PAIR_JOKER:
                    Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment StateChanged to BLE_COMM_STATE_PAIR_JOKER");
                    break;
                case COMM_STATE_ADD_SENSORS_KAIPULE:
                    Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment StateChanged to BLE_COMM_STATE_ADD_SENSORS_KAIPULE");
                    break;
                case COMM_STATE_ADD_SENSORS_KAIPULE_BOND_START:
                    Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment StateChanged to BLE_COMM_STATE_ADD_SENSORS_KAIPULE_WAIT");
                    break;
                case COMM_STATE_GET_BATTERY_AND_RSSI:
                    Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment StateChanged to BLE_COMM_STATE_GET_BATTERY_AND_RSSI");
                    break;
            }
        }
        lastCommState = commState;
        switch (commState) {
            case COMM_STATE_IDLE:
                // Idle is the steady state: every tick asks for connected peers, and the -43 reply
                // can move the machine to a bonded-list or battery read.
                if (++pollCounter >= 1) {
                    pollCounter = 0;
                    BleController.sendGetConnectedPeers(MainActivity.instance, MainActivity.getActiveCarId());
                }
                break;
            case COMM_STATE_GET_BONDED_DEVICES:
                // On entry, the host is requested at most once per fragment, and only while
                // BleController.bleUseEnabled is false and the module is present.
                if (init) {
                    Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment ds700TimerTask_BLE() BLE_COMM_STATE_GET_BONDED_DEVICES state enter");
                    bondedStartTime = System.currentTimeMillis();
                    lastStateTime = System.currentTimeMillis();
                    bondedRequested = false;
                    // здесь нужно запросить Host
                    if (!hostRequested && !BleController.bleUseEnabled) {
                        hostRequested = true;
                        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment ds700TimerTask_BLE() BLE_COMM_STATE_GET_BONDED_DEVICES call sendBLE_GetHost()");
                        if (devicePresentDS700) {
                            BleController.sendGetHost(MainActivity.instance, MainActivity.getActiveCarId());
                        }
                    }
                    bondedTimedOut = false;
                }
                // Once BLE use is confirmed, the bonded list is requested once; when the final
                // packet clears bondedInProgress, the state falls back to idle. While the module
                // is absent, the 8 s timer keeps restarting.
                if (BleController.bleUseEnabled) {
                    if (!bondedRequested) {
                        bondedRequested = true;
                        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment ds700TimerTask_BLE() BLE_COMM_STATE_GET_BONDED_DEVICES call sendBLE_BTC_GetBondedStart()");
                        BleController.sendGetBondedStart(MainActivity.instance, MainActivity.getActiveCarId());
                        bondedInProgress = true;
                        bondedStartTime = System.currentTimeMillis();
                        bondedRetryCount = 0;
                        AppSettings.isShowLockUnlockButtons = false;
                        bondedListStartTime = System.currentTimeMillis();
                        discoveredPeers.clear();
                    } else {
                        if (!bondedInProgress) {
                            Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment ds700TimerTask_BLE() BLE_COMM_STATE_GET_BONDED_DEVICES, isGetBondedInProgress=false, menuLeftLayout.refreshStatus()");
                            commState = COMM_STATE_IDLE;
                            updateUI_BTC_PeripheralsList();
                        }
                        if (!lastConnected) {
                            Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment ds700TimerTask_BLE() reset getBondedStartTime");
                            bondedStartTime = System.currentTimeMillis();
                        }
                    }
                }
                // After 8 s without completion the request is repeated, and the third timeout
                // gives up and sets bondedTimedOut. Example: timeouts at 8 s and 16 s resend, and
                // the one at 24 s ends the read.
                if (System.currentTimeMillis() - bondedStartTime > 8000) {
                    Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment ds700TimerTask_BLE() BLE_COMM_STATE_GET_BONDED_DEVICES timeout");
                    if (++bondedRetryCount < 3) {
                        if (devicePresentDS700) {
                            Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment ds700TimerTask_BLE() BLE_COMM_STATE_GET_BONDED_DEVICES timeout, call sendBLE_BTC_GetBondedStart()");
                            BleController.sendGetBondedStart(MainActivity.instance, MainActivity.getActiveCarId());
                        }
                        bondedStartTime = System.currentTimeMillis();
                        bondedListStartTime = System.currentTimeMillis();
                        discoveredPeers.clear();
                    } else {
                        commState = COMM_STATE_IDLE;
                        bondedInProgress = false;
                        bondedTimedOut = true;
                    }
                }
                break;
            case COMM_STATE_GET_HOST_AFTER_BOND:
                if (init) {
                    // The host request goes out on the third tick in this state and only once;
                    // unlike the add-mode machine, the state is not left afterwards.
                    retryCounter = 2;
                } else {
                    if (retryCounter > 0 && --retryCounter == 0) {
                        if (devicePresentDS700) {
                            BleController.sendGetHost(MainActivity.instance, MainActivity.getActiveCarId());
                        }
                    }
                }
                break;
            case COMM_STATE_WAIT_AFTER_DELETE_PERIPHERAL:
                // The view is refreshed on every counting tick, so the wait title stays up until
                // the reload starts; deleteFlag is cleared each time as well.
                if (deleteWaitCounter > 0) {
                    if (--deleteWaitCounter == 0) {
                        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment ds700TimerTask_BLE() BLE_COMM_STATE_WAIT_AFTER_DELETE_PERIPHERAL start getBonded after delete peripheral");
                        startGetBondedList(true);
                    }
                    deleteFlag = false;
                    updateUI_BTC_PeripheralsList();
                }
                break;
            case COMM_STATE_WAIT_AFTER_DELETE_FILES_IN_FLASH:
                // Acts only on the tick where the module reappears after a tick without it: the
                // bonded list is reloaded and any open confirm or delete dialogs are closed.
                if (!lastConnected && devicePresentDS700) { // подключение отсутствовало в прошлый такт, в этот присутствует
                    startGetBondedList(true);
                    try {
                        if (confirmDialog2 != null) {
                            confirmDialog2.hideOverlay();
                            confirmDialog2 = null;
                        }
                        if (deleteDialog != null) {
                            deleteDialog.hideOverlay();
                            deleteDialog = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case COMM_STATE_PAIR_JOKER:
                // The bond command is sent from a thread 1.5 s after both flags are seen. That
                // thread then clears the flags, waits another 1 s, stops the scan and sets state 5
                // so the list area shows the wait title.
                if (jokerConnected && bondStartConfirmed) {
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(1500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            sendPairJokerCommand();
                            commState = COMM_STATE_WAIT_AFTER_DELETE_FILES_IN_FLASH;
                            jokerConnected = false;
                            bondStartConfirmed = false;
                            pendingIndex = -1;
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            centralEndScan();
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
                // rebootCounter is counted down only while this state is active.
                if (rebootCounter > 0 && --rebootCounter == 0) {
                    startGetBondedList(true);
                }
                break;
            case COMM_STATE_ADD_SENSORS_KAIPULE:
                // Every tick in this state asks the module for scanned sensors; a -41 reply with a
                // sensor opens showSensorScannedDialog.
                BleController.sendGetScannedSensorsKaipule(MainActivity.instance, MainActivity.getActiveCarId());
                break;
            case COMM_STATE_ADD_SENSORS_KAIPULE_BOND_START:
                if (waitCounter > 0) {
                    --waitCounter;
                }
                if (waitCounter == 0) {
                    commState = COMM_STATE_ADD_SENSORS_KAIPULE;
                }
                break;
            case COMM_STATE_GET_BATTERY_AND_RSSI:
                // On entry the start request is sent; the state ends when the final packet clears
                // batteryInProgress or when batteryTimeoutCounter, set to 10 by
                // startGetBatteryAndRssi, reaches zero after about 5 s.
                if (init) {
                    Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment BLE_COMM_STATE_GET_BATTERY_AND_RSSI call sendBLE_BTC_GetBatteryAndRSSIStart()");
                    BleController.sendGetBatteryAndRssiStart(MainActivity.instance, MainActivity.getActiveCarId());
                }
                if (!batteryInProgress) {
                    commState = COMM_STATE_IDLE;
                }
                if (batteryTimeoutCounter > 0) {
                    --batteryTimeoutCounter;
                    if (batteryTimeoutCounter == 0) {
                        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment BLE_COMM_STATE_GET_BATTERY_AND_RSSI timeout...");
                        batteryInProgress = false;
                        commState = COMM_STATE_IDLE;
                    }
                }
                break;
            default:
                // Unknown states fall back to idle, so the next tick resumes polling of connected
                // peers.
                commState = COMM_STATE_IDLE;
                break;
        }
        this.lastConnected = devicePresentDS700;
    }

    String pairName, pairAddress, pairKey;

    void deleteAllFilesInFlash() {
        Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment sendCommandToModule_BTC_DeleteAllFilesInFlash()");
        // Sends sendBle11Command for the active car, waits 200 ms, stops the persistent
        // connection, waits another 200 ms, and then deletes the active car on the UI thread.
        BleController.sendBle11Command(MainActivity.instance, MainActivity.getActiveCarId());
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(200);
                    BleController.sendPersistConnStop(MainActivity.instance, MainActivity.getActiveCarId());
                    Thread.sleep(200);
                    MainActivity.instance.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                MainActivity.instance.deleteActiveCar();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment sendCommandToModule_BTC_DeleteAllFilesInFlash() Exception: " + e);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    void updateCommStateOnChange() {
        // This runs only in add mode, which is the opposite of ds700TimerTaskBle(); the
        // two never both act on the same tick.
        if (!isAddMode) {
            return;
        }
        // Only add-mode states are handled; GET_BONDED_DEVICES, the starting value, falls into
        // default and is left as it is.
        boolean initStep = lastCommState != commState;
        lastCommState = commState;
        switch (commState) {
            case COMM_STATE_IDLE:
                break;
            // The host request for the new car goes out on the third tick;
            // WAIT_TO_GET_HOST_RESPONSE then allows three more ticks before idle. The -47 reply
            // itself is handled in onDataReceived and does not move the state.
            case COMM_STATE_GET_HOST_AFTER_BOND:
                if (initStep) {
                    retryCounter = 2;
                } else {
                    if (retryCounter > 0 && --retryCounter == 0) {
                        BleController.sendGetHost(MainActivity.instance, MainActivity.addedCarId);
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

    /**
     * Save and cancel are told apart by the KEYCODE_SET and KEYCODE_CLEAR tags set in initUI.
     */
    @Override
    public void onClick(View v)
    {
        // Only views tagged with an Integer are handled; any other click is ignored.
        Object tag = v.getTag();
        if (!(tag instanceof Integer))
            return;
        switch (((Integer) tag).intValue())
        {
            case KEYCODE_SET:
                onClickSave();
                break;
            case KEYCODE_CLEAR:
                backPressed();
                break;
        }
    }

    // Told by BleController of a state change (pairing saved, device connected or removed).
    @Override
    public void onRefresh()
    {
        // updateBleSwitches posts its work, so this callback can come from any thread.
        updateBleSwitches();
    }

    void setBusy(boolean isBusy)
    {
        // Written from the BLE callback and from UI handlers; onClickBlePair reads it as its
        // re-entry guard.
        busy = isBusy;
    }

    void setWaitingState(boolean isWaiting)
    {
        isWaitingResponse = isWaiting;
    }

    // Back to the idle state, which polls the connected peers.
    void enterGetConnectedPeersState()
    {
        commState = COMM_STATE_IDLE;
    }

    // Stops a pairing in progress and removes its progress overlay (cancel button, timeouts, back).
    void resetBleState()
    {
        // Called by the overlay's cancel button, by back, and by both pair threads on timeout; the
        // overlay removal and the switch refresh are both posted to the UI thread.
        cancelPairing();
        hideBLEPairProgressBar();
        setBusy(false);
    }

    // Leaves the editor for the cars list once the new car is stored.
    void closeEditor()
    {
        FragmentNavigator.showCars(MainActivity.instance);
    }

    void showKaipuleSensorAddFailErrorDialog(final byte result)
    {
        try {
            MainActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppDialog dialog = new AppDialog(MainActivity.instance, true);
                    // The code is printed unsigned, so a byte of -2 shows as 254.
                    dialog.setMessage(getString(R.string.STR_BLE_ADD_SENSOR_KAIPULE_FAIL).replace("#errorCode#", String.valueOf(result & 0xFF)));
                    dialog.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {}
                    });
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.showOverlay();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment showKaipuleSensorAddFailErrorDialog() Exception: " + e);
        }
    }

    /**
     * The 500 ms poll of onResume: both state machines run on the UI thread; each acts only in
     * its own mode (edit / add).
     */
    class PollTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            // Timer threads are not the UI thread, so each tick is posted; a missing activity
            // skips the tick.
            Activity activity = MainActivity.instance;
            if (activity == null)
                return;
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // One catch covers both machines, so an exception in the edit-mode tick also
                    // skips the add-mode tick for that round.
                    try
                    {
                        ds700TimerTaskBle();
                        updateCommStateOnChange();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment PollTimerTask Exception: " + e);
                    }
                }
            });
        }
    }
}
