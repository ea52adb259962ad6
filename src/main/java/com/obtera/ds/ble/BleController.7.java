package com.obtera.ds.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.Context;

import com.obtera.ds.tytanbt.AppSettings;
import com.obtera.ds.tytanbt.EditCarFragment;
import com.obtera.ds.tytanbt.Logger;
import com.obtera.ds.tytanbt.MainActivity;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;
import java.util.Vector;
import common.BleConnectionHelper;
import common.BleDeviceEntry;
import common.BleStateListener;

/**
 * Static BLE state and GATT server handling: advertising, descriptor writes,
 * disconnects and paired device bookkeeping.
 */
public abstract class BleController {
    private static final String TAG = "DS700APP-BLE";

    private static AdvertiseCallback advertiseCallback;
    static String statusMessage;
    static int state;
    static String deviceName;
    static long lastEventTime;
    public static int selectedIndex = -1;
    static boolean commandPending;
    public static int lastDrivingVehicleId = -1;
    public static boolean bleUseEnabled;
    static BluetoothGattService gattService;
    public static long connectTime;
    public static long disconnectTime;
    public static boolean jokerFunctionEnabled;
    public static boolean pilotFunctionEnabled;
    public static BluetoothManager bluetoothManager;
    public static BluetoothAdapter bluetoothAdapter;
    static AdvertiseData advertiseData;
    static AdvertiseSettings advertiseSettings;
    public static boolean bleReady;
    private static BluetoothLeAdvertiser leAdvertiser;
    public static boolean active = true;
    public static boolean advertising;
    public static int packetIndex;
    public static boolean connecting;
    public static boolean commandBusy;
    public static boolean scanning;
    private static BluetoothGattServer gattServer;
    static byte[] receiveBuffer = new byte[20];

    // Vehicle commands
    public static final byte[] cmdFrame1 = {0x01, 0x02, 0x03, 0x04, (byte)0x05, (byte)0x06, (byte)0x07, (byte)0x08, 0x09, 0x02 };
    public static final byte[] cmdFrame6 = {(byte)0x75, 0x02, 0x03, 0x04, (byte)0x05, (byte)0x06, (byte)0x07, (byte)0x08, 0x00, 0x09 };
    public static final byte[] cmdAck = {(byte)0x76, 0x02, 0x03, 0x04, (byte)0x05, (byte)0x06, (byte)0x07, (byte)0x08, 0x00, 0x09 };
    public static final byte[] alarmCommand = {(byte)0x79, 0x02, 0x03, 0x04, (byte)0x05, (byte)0x06, (byte)0x07, (byte)0x08, 0x00, 0x09 };
    public static final byte[] cmdFrame9 = {(byte)0x7b, 0x02, 0x03, 0x04, (byte)0x05, (byte)0x06, (byte)0x07, (byte)0x08, 0x00, 0x09 };
    public static final byte[] alarmPacket = {(byte)0x7c, 0x02, 0x03, 0x04, (byte)0x05, (byte)0x06, (byte)0x07, (byte)0x08, 0x00, 0x09};
    public static final byte[] climateCommand = {(byte)0x81, 0x02, 0x03, 0x04, (byte)0x05, (byte)0x06, (byte)0x07, (byte)0x08, 0x00, 0x09};
    public static final byte[] cmdConfirm = {(byte)0x8b, 0x02, 0x03, 0x04, (byte)0x05, (byte)0x06, (byte)0x07, (byte)0x08, 0x00, 0x09};

    static boolean alarmPending = false;

    // bt cycle clicks to internal state
    static int btCycleCount = 0;
    static long lastBtCycleTime = 0;

    static Context appContext = null;

    static Vector commandQueue = new Vector();
    static long commandStartTime = 0;
    static int eventCounter = 0;

    public static BleStateListener stateListener = null;
    public static boolean advertisingStarted = false;
    public static Vector pairedDevices = new Vector();
    public static Vector connectedDevices = new Vector();
    public static int connectCount = 0;
    public static boolean commandSent = false;

    //whether currently reading the BLE device data
    public static boolean isReadingDevice = false;

    static int commandStep = 0;
    static String currentCommand = "";
    static boolean bondCommandPending = false;
    public static boolean bondInProgress = false;

    static String connectedAddress = null;
    static long connectStartTime = 0;
    static BluetoothDevice connectedDevice = null;
    static long lastOffOnTime = 0;
    static int alarmId = 0;
    static boolean connectionLost = false;
    public static BroadcastReceiver bluetoothStateReceiver = null;

    public static void  expireResetWindow(){
        // Places the last off/on time 61 s in the past, just beyond a 60000 ms window, so a
        // one-minute check against lastOffOnTime counts as already expired.
        lastOffOnTime= System.currentTimeMillis()- 60000- 1000;
    }

    public static void stopAdvertising2() {
        Logger.logInfo(TAG, "stopAdvertising()");
        try {
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() &&
                leAdvertiser != null) {
                leAdvertiser.stopAdvertising(advertiseCallback);
            }
            BleStateListener wStateListener = stateListener;
            if (wStateListener != null)
                wStateListener.refresh();
        } catch (Exception e0) {
            e0.printStackTrace();
            Logger.logInfo(TAG, "stopAdvertising() Exception:" + e0.toString());
        }
    }

    static void onDescriptorWriteRequest2(BluetoothDevice device, int requestId,
            BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        Logger.logInfo(TAG, "BLE gattServer_onDescriptorWriteRequest(): " + descriptor.getUuid() + " " + Arrays.toString(value));
        BleLogUtils.log("BLE gattServer_onDescriptorWriteRequest(): " + descriptor.getUuid() + " " + Arrays.toString(value));
        try{
            // The response goes out before the value is inspected, so every write that needs one
            // is acknowledged, including indications and malformed values.
            if (responseNeeded)
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
            // Only react to Notifications (Value = 01 00). Indications (02 00) are ignored.
            if (value.length == 2 && value[0] == (byte)0x01 && value[1] == (byte)0x00) {
                Logger.logInfo(TAG, "BLE gattServer_onDescriptorWriteRequest() call sendBLEPacket(device)");
                sendBLEPacket2(device);
                // The second packet is sent only when the current command starts with this exact
                // space-padded prefix.
                if (BleController.isBleUseEnabled() && BleController.currentCommand.startsWith("C4        ")) {
                    boolean mJokerEnabled = BleController.isJokerEnabled();
                    boolean mJokerManConfirmed = BleController.isJokerManConfirmed();
                    if (mJokerEnabled && !mJokerManConfirmed) {
                        Logger.logInfo(TAG, "BLE gattServer_onDescriptorWriteRequest() call 2 sendBLEPacket() " + "STR_COMMAND_RAW_RAWJOKER");
                        // The command is swapped and its step reset to 0 before the second send,
                        // so the new command starts at its first packet.
                        BleController.currentCommand = "C7        ----------";
                        BleController.commandStep = 0;
                        sendBLEPacket2(device);
                    }
                }
            }
        }catch(Exception e2){
            e2.printStackTrace();
            Logger.logInfo(TAG,"BLE gattServer_onDescriptorWriteRequest() Exception: " + e2.toString());
        }
    }

    static void saveSnAndNameAndId(Context context, byte[] bytes, String strName, BluetoothDevice mDevice, String strBondID) {
        try{
            byte[] centralID=bytes;
            // big-endian central ID from the first four bytes
            int centralIdInt = (centralID[0] << 24) & 0xff000000;
            centralIdInt+=(centralID[1] << 16) & 0x00ff0000;
            centralIdInt+=(centralID[2] << 8) & 0x0000ff00;
            centralIdInt+=(centralID[3]) & 0x000000ff;
            Logger.logInfo(TAG,"BLE saveSNAndNameAndID(): 0x" + String.format("%08x", centralIdInt) +",   " + strName +",  " + strBondID);
            int index = -1;
            if(pairedDevices.size()>0) {
                int position = 0;
                for(Object item:pairedDevices){
                    // Elements are unboxed as Integer. Any other element type throws, and the
                    // outer catch then skips the whole save.
                    if (centralIdInt == (int) item){
                        index = position;
                        break;
                    }

                    position++;
                }
            }

            //we have centralID on list
            if (index >= 0) {
                // pairedDevices and connectedDevices are kept parallel, so one index addresses
                // both. A known ID and its address move to the front together.
                pairedDevices.removeElementAt(index);
                pairedDevices.insertElementAt(centralIdInt, 0);
                connectedDevices.removeElementAt(index);
                connectedDevices.insertElementAt(connectedAddress, 0);
            }
            else {
                //if new one then add to vectors and remove latest
                pairedDevices.insertElementAt(centralIdInt, 0);
                pairedDevices.removeElementAt(pairedDevices.size()-1);
                if(connectedAddress != null)
                    connectedDevices.insertElementAt(connectedAddress, 0);
                else
                    connectedDevices.insertElementAt("---", 0);
                connectedDevices.removeElementAt(connectedDevices.size()-1);
            }
            // The reconnect counter restarts after each successful pairing save.
            connectCount = 0;

            // Persist paired device
            try {
                // Falls back to the activity when no context was stored. If both are null,
                // persisting is skipped, but AppSettings are still saved below.
                if (appContext == null) appContext = MainActivity.instance;
                if (appContext != null) {
                    final String address = mDevice.getAddress();
                    savePairedVehicleBleDevice(appContext, bytes, connectedAddress, address,
                            EditCarFragment.lastBleName, EditCarFragment.lastPassword, strBondID);
                } else {
                    Logger.logInfo(TAG,"onCharacteristicWriteRequest() contextFromInit == null");
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                Logger.logInfo(TAG,"onCharacteristicWriteRequest() Exception:" + e1.toString());
            }

            AppSettings.saveSettings(context);
        }catch(Exception ex){
            ex.printStackTrace();
            Logger.logInfo(TAG,"saveSNAndNameAndID() exception:" + ex.toString());
        }
    }

    public static  void unpairBleDeviceInSystem(String bleDeviceAddress) {
        Logger.logInfo(TAG,"BLE unpairBLEDeviceInSystem() bleDeviceAddress:" + bleDeviceAddress);
        try{
            // Get a list of bonded (paired) devices
            Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
            BluetoothDevice myDevice=null;
            int count=0;
            // If several bonded devices share the address, the last one found is unbonded. Only
            // that one is unbonded.
            for (BluetoothDevice device : bondedDevices) {
                if (device.getAddress().equalsIgnoreCase(bleDeviceAddress)) {
                    myDevice=device;
                    count++;
                }
            }
            if(count>1){
                Logger.logInfo(TAG,"!!! unpairBLEDeviceInSystem() - wiecej urządzeń BLE z takim samym adresem !!!");
            }
            if(count>0){
                try {
                    Logger.logInfo(TAG,"unpair device in system address:" + myDevice.getAddress());
                    // removeBond is looked up reflectively. A lookup or invoke failure is only
                    // logged.
                    Method m = myDevice.getClass().getMethod("removeBond");
                    m.invoke(myDevice);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.logInfo(TAG,"unpairDevice() Exception:" + e.getMessage());
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
            Logger.logInfo(TAG,"unpairBLEDeviceInSystem() Exception:" + ex.getMessage());
        }
    }

    static void onDisconnected(BluetoothDevice aDevice, int paramInt1, int newState) {
        final BluetoothDevice device = aDevice;
        String sMessage="--- gattServer_onDisconnected()";
        if(device!=null) {
            String deviceAlias = getDeviceAlias2(device);
            sMessage += " device: " + device.getAddress() +
                    "   deviceAlias:" + deviceAlias;
        }
        Logger.logInfo(TAG,sMessage);
        try {
            // While a bond command is pending, the active-vehicle filter is skipped, and any
            // disconnect goes on to the reset below.
            if(!bondCommandPending) {
                BleDeviceEntry item = findActiveVehicle();
                if(device != null && device.getAddress() != null && item!=null && item.address!=null) {
                    // A disconnect from a device other than the active vehicle returns early.
                    // Flags and the GATT server are then left untouched.
                    if (!device.getAddress().equalsIgnoreCase(item.address)) {
                        Logger.logInfo(TAG, "--- gattServer_onDisconnected() NOT active vehicle BLE device, return");
                        return;
                    }
                    bleUseEnabled =false;
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
            Logger.logWarning(TAG,"---"+ex);
        }

        try{
            String logText="";
            if(commandPending){
                long time = System.currentTimeMillis();
                logText="joker gattServer_onDisconnected(), " + (time) + ", connection time:" + (time - lastEventTime) + ", " + eventCounter;
            }else{
                logText="BLE +++ gattServer_onDisconnected() debugIsJokerExecuteCommandOrAddToQueue:" +commandPending;
            }

            BleLogUtils.log(logText);

            // This is cleared again after the catch, so an exception thrown before this line still
            // leaves commandPending false.
            commandPending=false;
        }catch (Exception ex){
            ex.printStackTrace();
        }

        commandPending=false;

        bondCommandPending = false;
        commandSent = false;

        updateDeviceInRangeStatus2(false);

        // Closing the server, sleeping and resetting all run off the callback thread, so the GATT
        // callback returns at once.
        Thread thread1 = new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    if(device!=null && gattServer!=null) {
                        gattServer.cancelConnection(device);
                        gattServer.clearServices();
                        gattServer.close();
                        // The server is released only when both the device and the server are
                        // non-null. Otherwise the old reference stays.
                        gattServer=null;
                    }

                    connectedDevice=null;

                    int sleepTime=50;
                    Thread.sleep(sleepTime);
                    Logger.logInfo(TAG, "--- gattServer_onDisconnected() Thread  call resetBLE()");
                    resetBle();
                    advertisingStarted = false;

                    long elapsed = System.currentTimeMillis() - lastBtCycleTime;
                    // Bluetooth is toggled only when an alarm is pending, at least three cycles
                    // were counted, and 60000 ms have passed since the last toggle. Otherwise the
                    // queue is dropped and a persistent connection is restarted after 500 ms.
                    if (alarmPending && btCycleCount >= 3 && elapsed >= 60000) {
                        // The time is stamped before toggling, so a second disconnect within the
                        // minute takes the queue-reset path.
                        lastBtCycleTime = System.currentTimeMillis();
                        Logger.logInfo(TAG,"--- gattServer_onDisconnected call offOnBTInThisThread() 3");
                        offOnBtInThisThread();
                    } else {
                        commandQueue.clear();
                        Thread.sleep(500);

                        if (canStartBle(appContext)) {
                            sendPersistConnStart(appContext, MainActivity.getActiveCarId());
                        }
                    }
                    // This is cleared on both paths, so a pending alarm triggers at most one
                    // toggle.
                    alarmPending = false;

                    Activity activity = MainActivity.instance;
                    if(activity!=null) {
                        // The listener is refreshed on the UI thread because the work above runs
                        // on a background thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                BleStateListener listener = stateListener;
                                if(listener!=null)
                                    listener.refresh();
                                }
                            }
                        );
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                    Logger.logInfo(TAG,"--- gattServer_onDisconnected() EXCEPTION: " + ex.toString());
                }
            }
        });

        thread1.start();
        thread1.setName("BLE-gattServer_onDisconnected-resetBLE" + System.currentTimeMillis());

        Logger.logInfo(TAG,"command time: " + (System.currentTimeMillis() - commandStartTime) + " ms");
    }

    public static void saveFlagsAndUpdateBackgroundTask2(Context context, boolean bc5, boolean bc6) {
        Logger.logInfo(TAG,"BLE saveFlagsAndUpdateBackgroundTask() joker:"
                + bc5 +"   BLEArmDisarm:"
                + bc6);
        try {
            MainActivity activity = MainActivity.instance;
            if (activity != null) {
                AppSettings.saveSettings(activity);
                final boolean jokerEnabled = BleController.isBleUseEnabled();
                final boolean armDisarm = BleController.hasActiveVehicle();

                // The alarm is scheduled only when BLE use or an active vehicle applies. Code 101
                // is used when BLE use is enabled, and 102 otherwise.
                if (jokerEnabled || armDisarm) {
                    setAlarm2(MainActivity.instance, 6000, true,
                            jokerEnabled ? 101 : 102);
                    BleConnectionHelper.initialize(context);
                }

                // The notification is updated even when no alarm was set.
                updateBLENotification2(MainActivity.instance);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void unpairDevice2(BluetoothDevice mDevice) {
        String strMessage="";
        if(mDevice!=null) {
            strMessage=getDeviceAlias2(mDevice);
            strMessage+="   "+mDevice.getAddress();
        }
        Logger.logInfo(TAG,"BLE +++ unpairDevice() "+strMessage);
        BleLogUtils.log("BLE +++ unpairDevice() "+strMessage);
        try{
            // A null device throws here, and the exception is caught and logged, so no bond is
            // removed.
            Method m = mDevice.getClass().getMethod("removeBond" , (Class[])null);
            m.invoke(mDevice, (Object[])null);
        }catch(Exception e3){
            e3.printStackTrace();
            Logger.logWarning(TAG,"BLE unpairDevice Exception: " + e3.getMessage());
        }
    }

    static void onServiceAdded2(int mStatus, BluetoothGattService mService) {

        Logger.logInfo(TAG,"BLE gattServer_onServiceAdded() status:" + mStatus);
        BleLogUtils.log("gattServer_onServiceAdded(), "+System.currentTimeMillis());

        isReadingDevice = false;
        // Status 0 equals BluetoothGatt.GATT_SUCCESS. Any other status toggles Bluetooth instead
        // of advertising.
        if (mStatus == 0) {
            startAdvertising2();
        }else{
            Logger.logInfo(TAG,"BLE gattServer_onServiceAdded() error...");
            BleLogUtils.log("gattServer_onServiceAdded(), "+System.currentTimeMillis()+", errroCode:"+mStatus);
            Logger.logInfo(TAG,"BLE call offOnBTInThisThread() 2");
            offOnBtInThisThread();
        }
    }

    static void savePairedVehicleBleDevice(Context context, byte[] bytes, String name, String address,
            String bleName, String password, String bondId) {
        String centralIdHex = "";
        int i = 0;
        try {
            // The hex string is uppercase, two digits per byte. For example, {0x0A, 0xFF} gives
            // "0AFF". Matching below ignores case.
            for (; i < bytes.length; i++) {
                centralIdHex = centralIdHex + String.format("%02X", Byte.valueOf(bytes[i]));
            }
            Logger.logInfo(TAG, "BLE savePairedVehicleBLEDevice() centralID: 0x" + centralIdHex + "   " + name
                    + "   " + address + "   " + bleName + "   id:" + MainActivity.getActiveCarId()
                    + "   strBondID:" + bondId + "   MainActivity.carIDAdded:" + MainActivity.carIdAdded);
            // drop entries with the same central ID or the same car id
            int size = MainActivity.pairedBleDevices.size();
            // Each pass removes at most one match. Running size passes removes every entry with
            // the same central ID or the same car ID.
            for (int pass = 0; pass < size; pass++) {
                int index = -1;
                int position = 0;
                for (Object item : MainActivity.pairedBleDevices) {
                    BleDeviceEntry entry = (BleDeviceEntry) item;
                    // An entry matches on either key, so a new pairing replaces both an old
                    // pairing of this central and an old pairing of this car.
                    if (entry.centralId.equalsIgnoreCase(centralIdHex) || entry.carId == MainActivity.carIdAdded) {
                        index = position;
                        break;
                    }
                    position++;
                }
                if (index >= 0) {
                    Logger.logInfo(TAG, "BLE savePairedVehicleBLEDevice() vPairedBLEDevices.remove: " + index);
                    MainActivity.pairedBleDevices.remove(index);
                }
            }
            BleDeviceEntry entry = new BleDeviceEntry();
            entry.name = name == null ? "" : name;
            entry.centralId = centralIdHex;
            entry.address = address;
            entry.carId = MainActivity.carIdAdded;
            entry.bleName = bleName;
            entry.bondId = bondId;
            entry.paired = true;
            entry.enabled = true;
            entry.connectable = true;
            entry.visible = true;
            // At most 10 entries are kept. When the list is full, the new entry is dropped,
            // although matching old entries have already been removed.
            if (MainActivity.pairedBleDevices.size() < 10) {
                Logger.logInfo(TAG, "BLE savePairedVehicleBLEDevice() add BLE device to vPairedBLEDevices");
                MainActivity.pairedBleDevices.add(entry);
            }
            AppSettings.saveSettings(context);
            BleStateListener listener = stateListener;
            if (listener != null) {
                listener.refresh();
                // This reads the field again rather than the local copy, so the listener could
                // have changed between the two calls.
                stateListener.notifyState(1, null, null);
            }
            // The bond flag is cleared only after the entry is saved. An exception above leaves it
            // set.
            bondInProgress = false;
            AppSettings.updateSettings(MainActivity.instance);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo(TAG, "savePairedVehicleBLEDevice() exception:" + e.toString());
        }
    }

    public static void updateActiveVehicleUseBt(Context context) {
        Logger.logDebug(TAG,"BLE updateActiveVehicleUseBT()");
        try {
            updateJokerMovingService(context, MainActivity.getActiveCarId());
            // A persistent connection is kept only when BLE use is enabled and either joker or
            // pilot is on. Otherwise the connection for the active index is stopped and callbacks
            // are cleared.
            if (isBleUseEnabled()
                    && (isJokerEnabled()
                    || isPilotFunctionEnabled())) {
                updateStateForVehicleId(MainActivity.instance, MainActivity.getActiveCarId(), true);
            } else {
                sendPersistConnStop(MainActivity.instance, MainActivity.getCarIdByIndex(MainActivity.activeCarIndex));
                clearCallbacks();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void initialize(Context context) {
    }
}
