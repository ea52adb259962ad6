package com.obtera.ds.ble;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.obtera.ds.tytanbt.Common;
import com.obtera.ds.tytanbt.Logger;
import com.obtera.ds.tytanbt.MainActivity;
import com.obtera.ds.tytanbt.VehicleEditor;
import java.util.Arrays;
import java.util.Set;
import java.util.Vector;

import common.BleDeviceEntry;
import common.BleListener;
import common.BleStateListener;
import common.NotificationChannelFactory;
import common.NotificationSupport;

// BLE controller: vehicle BLE settings, periodic background task, Bluetooth broadcasts,
// pairing helpers, joker manual auth notification and byte/hex helpers.
public abstract class BleController {
    static String deviceName;
    static String pairedMacAddress;
    static long connectStartTime;
    public static int commandIndex;
    public static int selectedIndex = -1;
    public static int pairedIndex = -1;
    public static boolean isScanning;
    static BluetoothGattService gattService;
    static long lastCommandTime;
    public static long lastActivityTime;
    private static BluetoothGattCharacteristic gattCharacteristic;
    public static long lastEventTime;
    public static String channelId = "TytanBT";
    public static boolean isBLEInPairMode;
    public static boolean bleReady;
    public static BluetoothManager bluetoothManager;
    static int retryCount;
    public static BluetoothAdapter bluetoothAdapter;
    public static int commandCounter;
    static AdvertiseData advertiseData;
    public static boolean bondInProgress;
    static byte[] receiveBuffer = new byte[20];
    public static final byte[] CMD_76 = {118, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    public static final byte[] CMD_7B = {123, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    public static final byte[] CMD_7C = {124, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    public static final byte[] CMD_7E = {126, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    public static final byte[] CMD_81 = {-127, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    public static final byte[] CMD_82 = {-126, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    public static final byte[] CMD_8E = {-114, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    static Context appContext = null;
    static Context activityContext = null;
    static int eventCounter = 0;
    static long lastRangeTime = 0L;
    public static BleStateListener stateListener = null;
    public static BleListener bleListener = null;
    public static boolean isBLECommandStarted = false;
    public static Vector deviceList = new Vector<>();
    public static Vector scanResults = new Vector<>();
    static boolean bondCommandPending = false;
    public static boolean commandBusy = false;
    static BluetoothGatt bluetoothGatt = null;
    static long bondStartTime = 0L;
    static boolean isOffOnInProgress = false;
    static long lastScanTime = 0L;
    static boolean isConnecting = false;
    static boolean isDisconnecting = false;
    static boolean isServiceDiscovered = false;
    public static int commandTimeoutMs = 2200;
    public static BroadcastReceiver bluetoothReceiver = null;


    public static void setVehicleHost(Context context, byte[] strBLEHost, int carID) {
        Logger.logInfo("DS700APP-BLE", "BLE setVehicleBLEHost()  strBLEHost: " + bytesToHexTrimmed(strBLEHost));

        // Every exception, including a bad cast of a list entry, is logged and swallowed; the
        // caller can't tell whether the host was stored.
        try {
            //*** search \ get needed to update "BLE_DEVICE-s"
            int index = -1;
            // The lookup takes the first entry with a matching carId; when none matches, index
            // stays -1 and the method changes nothing.
            if (MainActivity.pairedBleDevices.size() > 0) {
                for (int i = 0; i < MainActivity.pairedBleDevices.size(); i++) {
                    if (((BleDeviceEntry) MainActivity.pairedBleDevices.get(i)).carId == carID) {
                        index = i;
                        break;
                    }
                }
            }

            if (index >= 0) {
                //*** get
                BleDeviceEntry bleDevice = (BleDeviceEntry) MainActivity.pairedBleDevices.get(index);

                boolean isDifferent = false;


                // When either host array is null nothing is copied or compared, isDifferent stays
                // false and no save happens.
                if (bleDevice.host != null && strBLEHost != null) {
                    // checkLength is the shorter of the two lengths, so neither array is read past
                    // its end; a length mismatch alone already marks the host as different.
                    int checkLength = bleDevice.host.length;
                    if (bleDevice.host.length != strBLEHost.length) {
                        isDifferent = true;
                    }
                    if (strBLEHost.length < checkLength) {
                        checkLength = strBLEHost.length;
                    }

                    //*** fill BLE_DEVICE structure with zeros
                    for (int i = checkLength; i < bleDevice.host.length; i++) {
                        bleDevice.host[i] = 0;
                    }

                    // Copies the incoming host shifted left by one: byte i+1 of strBLEHost goes to
                    // host[i], so the first input byte never reaches the stored host. Only
                    // checkLength-1 bytes are copied; e.g. stored length 8, input length 5 gives
                    // checkLength 5, copies input[1..4] into host[0..3] and host[5..7] were zeroed
                    // above.
                    for (int i = 0; i < checkLength - 1; i++) {
                        if (strBLEHost[i + 1] != bleDevice.host[i]) {
                            isDifferent = true;
                        }
                        bleDevice.host[i] = strBLEHost[i + 1];
                    }

                    // This copy is shifted by one more byte and is used only for the log line; it
                    // is never stored. Bytes past the last one default to zero.
                    byte[] hostTmp = new byte[bleDevice.host.length];
                    Arrays.fill(hostTmp, (byte) 0);
                    for(int j = 0; j < bleDevice.host.length-1; j++) {
                        hostTmp[j] = bleDevice.host[j+1];
                    }

                    String host = new String(hostTmp);
                    Logger.logInfo("DS700APP-BLE", "BLE setVehicleBLEHost() HOST (ascii):" + host);

                    //***update
                    MainActivity.pairedBleDevices.set(index, bleDevice);
                }

                Logger.logInfo("DS700APP-BLE", "BLE setVehicleBLEHost() isDifferent:" + isDifferent + "  vehicle:" + MainActivity.getActiveCarName());

                //*** save car
                if (isDifferent) {
                    // Saves with activityContext, not the context argument; if no activity context
                    // was stored yet, the save gets null.
                    Common.saveSettings(activityContext);
                    BleStateListener listener = stateListener;
                    if (listener != null)
                        listener.onDeviceListChanged();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "BLE setVehicleBLEHost() Exception:" + e);
        }
    }

    /**
     * Periodic BLE work. Returns early, in this order, when BLE is off in the vehicle editor, BLE
     * use is off, the adapter is off on the Huawei model, no active vehicle, a bond command is
     * pending, under 3 s since the last run, BLE is turning off/on, or the pairing window is open.
     */
    public static void runBackgroundTask(Context context)
    {
        if(!VehicleEditor.isBLEEnabled) {
            Logger.logInfo("DS700APP-BLE", "=== BLE background_task() isBLEEnabled=false (edit vehicle), return");
            return;
        }

        Logger.logInfo("DS700APP-BLE", "=== BLE background_task()");


        // The vehicle and device lists are synced before the BLE-use flag is read, so the flag
        // reflects the current vehicle list.
        MainActivity.synchronizeVehiclesAndBLEDevicesList2(context);


        boolean isUseBT =  isBleUseEnabled();
        if(!isUseBT)
        {
            Logger.logInfo("DS700APP-BLE", "=== BLE background_task() isUseBT: " + isUseBT + " , return");
            return;
        }

        //*** Huawei P9 Lite: skip while the Bluetooth adapter is off
        if(isHuaweiPra()) {
            boolean isBTAdapterOn = isBluetoothAdapterOn(context);
            if (!isBTAdapterOn) {
                Logger.logInfo("DS700APP-BLE", "=== BLE background_task() Huawei_P9Lite, isBTAdapterOn = false, return");
                return;
            }
        }



        if(!isMainActivityAvailable(context))
        {
            Logger.logInfo("DS700APP-BLE",  "=== BLE background_task() active vehicle missing, return");
            BleLogUtils.log("active vehicle missing, " + System.currentTimeMillis());
            return;
        }

        if(bondCommandPending)
        {
            Logger.logInfo("DS700APP-BLE",  "=== BLE background_task() isBondCommand in background task, return");
            BleLogUtils.log("isBondCommand in background task, " + System.currentTimeMillis());
            return;
        }

        // appContext is stored only after the earlier early returns pass, so a skipped run keeps
        // the previous context.
        appContext = context;

        long currentMsTime = System.currentTimeMillis();

        //*** restrict Joker periodicity each 3 seconds, or less
        long dt = currentMsTime - bondStartTime;
        if(dt < 2999L) {
            Logger.logInfo("DS700APP-BLE", "=== BLE background_task() dt(" + dt + "ms) < JOKER_THREAD_PERIOD_MS, return");
            return;
        }
        bondStartTime = currentMsTime;


        BleLogUtils.log("background_task, " + (eventCounter++ ) + ", " + System.currentTimeMillis());

        if(isOffOnInProgress)
        {
            //*** we don't need to do anything when BLE turns off/on
            BleLogUtils.log("isOffOnInProgress - return, " + (eventCounter++ ) + ", " + System.currentTimeMillis());
            return;
        }

        if(isBLEInPairMode)
        {
            //*** we don't need to change devices list when pairing window is opened
            Logger.logInfo("DS700APP-BLE",  "BLE background_task() isBLEInPairMode - return");
            BleLogUtils.log("BLE background_task() isBLEInPairMode - return");
            return;
        }

        try {
            // While a command is running the task sends nothing and counts runs; three runs in a
            // row (about 9 s at the 3 s period) count as stuck and fullReset2 is called. Any run
            // with no command running resets the count to 0.
            if (isBLECommandStarted) {
                Logger.logInfo("DS700APP-BLE",  "BLE background_task() isBLECommandStarted==true, return");

               BleLogUtils.log("isBLECommandStarted in background_task, " + System.currentTimeMillis());

                //*** check, that commands aren't stopped (too much time without any operation)
                retryCount++;
                if(retryCount >= 3)//(3*3sec=9sec)
                {
                    retryCount = 0;
                    fullReset2();
                }

                return;
            }
            else
            {
                retryCount = 0;
            }


            initBle(context);


            //***check, that vehicle exist
            if(MainActivity.getActiveCar() == null)
            {
                BleLogUtils.log("BLE background_task()      car == null");
            }
            else {
                boolean isBLEUse = isBleUseEnabled();
                boolean isPilotFunction = isPilotFunctionEnabled();
                boolean isJokerFunction = isJokerEnabled();
                Logger.logInfo("DS700APP-BLE", "BLE background_task() isBLEUse:" + isBLEUse + "  isPilotFunction:" + isPilotFunction + "  isJokerFunction:" + isJokerFunction);

                //**********
                if (isBLEUse && (isPilotFunction || isJokerFunction)) {

                    if (isJokerFunction)
                    {
                        boolean isJokerMoving = isJokerMoving();
                        boolean isJokerManConfirm = isJokerManConfirmed();

                        // While moving and not manually confirmed, joker is sent only during the
                        // notificationWait window (seconds, hence *1000) after lastMoveTime; after
                        // that a range command is sent. Not moving and not confirmed sends joker;
                        // confirmed, or pilot only, sends range.
                        if (isJokerMoving && !isJokerManConfirm) {
                            if( System.currentTimeMillis() - BLEJokerMovingService.lastMoveTime < BLEJokerMovingService.notificationWait * 1000 )//*** still within the wait period after moving
                            {
                                int carID = MainActivity.getActiveCarId();
                                sendJokerInBackground(context, carID);
                            }
                            else {
                                //*** send range command
                                int carID = MainActivity.getActiveCarId();
                                sendRange(context, carID);
                            }
                        } else if (!isJokerManConfirm) {
                            int carID = MainActivity.getActiveCarId();
                            sendJokerInBackground(context, carID);
                        } else//*** send range command
                        {
                            int carID = MainActivity.getActiveCarId();
                            sendRange(context, carID);
                        }
                    } else//*** send range command
                    {
                        int carID = MainActivity.getActiveCarId();
                        sendRange(context, carID);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "background_task Exception 1: " + e.toString());

            // Clears bondInProgress so a failed run doesn't block later runs.
            bondInProgress = false;

            BleLogUtils.log( "BLE background_task() Exception 1: " + e.toString());
        }
    }


    //*** true if a paired device with this MAC address exists
    public static boolean hasDeviceByAddress(String strDeviceMAC)
    {
        try {
            //*** is at least one paired device exist
            int paired_focus_index = -1;
            if (MainActivity.pairedBleDevices.size() > 0) {
                for (int i = 0; i < MainActivity.pairedBleDevices.size(); i++) {
                    if (((BleDeviceEntry) MainActivity.pairedBleDevices.get(i)).address.equalsIgnoreCase(strDeviceMAC)) {
                        paired_focus_index = i;
                        break;
                    }
                }
            }

            boolean isDeviceFound = false;
            if (paired_focus_index >= 0) {
                isDeviceFound = true;
            }

            if (isDeviceFound) {
                return true;
            } else {

                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    public static void setVehicleJokerFunction(Context context, boolean isFunctionEnabled, int carID) {
        Logger.logInfo("DS700APP-BLE", "BLE setVehicleBLEJokerFunction()  isFunctionEnabled: " + isFunctionEnabled);

        try {
            //*** search \ get needed to update "BLE_DEVICE-s"
            int index = -1;
            if (MainActivity.pairedBleDevices.size() > 0) {
                for (int i = 0; i < MainActivity.pairedBleDevices.size(); i++) {
                    if (((BleDeviceEntry) MainActivity.pairedBleDevices.get(i)).carId == carID) {
                        index = i;
                        break;
                    }
                }
            }

            if (index >= 0) {
                Logger.logInfo("DS700APP-BLE", "BLE setVehicleBLEJokerFunction()  bleDevice.isJokerFunctionEnabled = isFunctionEnabled = " + isFunctionEnabled);

                BleDeviceEntry bleDevice = (BleDeviceEntry) MainActivity.pairedBleDevices.get(index);
                bleDevice.isJokerFunctionEnabled = isFunctionEnabled;
                bleDevice.isJokerFunctionSet = true;

                //***update
                MainActivity.pairedBleDevices.set(index, bleDevice);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "BLE setVehicleBLEJokerFunction() Exception:" + e);
        }
    }


    /**
     * Only ACL_CONNECTED changes state: bleReady is set when the connected device matches
     * pairedMacAddress and the pairing window is open. PAIRING_REQUEST returns at once, so no
     * pairing reply is sent here.
     */
    static void onBroadcastReceive(Context context, Intent intent) {

        Logger.logInfo("DS700APP-BLE", "= = = = = BLE broadcast_onReceive() = = = = = ");

        try {
            String action = intent.getAction();

            if ("android.bluetooth.device.action.NAME_CHANGED".equals(action)) {
                String strName = intent.getExtras().getString("android.bluetooth.device.extra.NAME");
                Logger.logInfo("DS700APP-BLE", "BLE broadcast_onReceive() ACTION_NAME_CHANGED strName:" +  strName);
            } else if ("android.bluetooth.device.action.PAIRING_REQUEST".equals(action)) {

                //*** here we don't send auto - pairing request.
                return;
            } else if ("android.bluetooth.device.action.ACL_CONNECTED".equals(action)) {

                Logger.logInfo("DS700APP-BLE", "BLE broadcast_onReceive() ACTION_ACL_CONNECTED intent.getExtras().size():" + intent.getExtras().size());
                Logger.logInfo("DS700APP-BLE", "BLE broadcast_onReceive() ACTION_ACL_CONNECTED intent.getExtras():" + intent.getExtras().toString());
                // The DEVICE extra is turned into a string to get the MAC; a missing extra throws,
                // which the catch below logs.
                String strMAC = intent.getExtras().get("android.bluetooth.device.extra.DEVICE").toString();
                Logger.logInfo("DS700APP-BLE", "BLE broadcast_onReceive() ACTION_ACL_CONNECTED strMAC:" +  strMAC);

                if (isMacEqual(pairedMacAddress, strMAC) && isBLEInPairMode) {

                    bleReady = true;
                }

            } else if ("android.bluetooth.device.action.ACL_DISCONNECTED".equals(action)) {
                Logger.logInfo("DS700APP-BLE", "BLE broadcast_onReceive() ACTION_ACL_DISCONNECTED intent.getExtras(): " + intent.getExtras().toString());
                intent.getExtras();

            } else {
                Logger.logInfo("DS700APP-BLE", "BLE broadcast_onReceive() action:" + action);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logWarning("DS700APP-BLE", "BLE broadcast_onReceive()  Exception: " + ex);
        }
    }


    //*** INPUT: binary array
    //*** OUTPUT: string representation of array
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString();
    }

    //*** INPUT: binary array
    //*** OUTPUT: string representation of array
    public static String bytesToHexSpaced(byte[] bytes) {

        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b));
        }

        return sb.toString();
    }

    //*** INPUT: binary array
    //*** OUTPUT: string representation of array
    public static String bytesToHexTrimmed(byte[] bytes) {
        StringBuilder sb = new StringBuilder();

        if (bytes != null) {
            try {
                for (int i = 0; i < bytes.length; i++) {
                    sb.append(String.format("%02X ", bytes[i]));
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return sb.toString().trim();
    }


    //*** return true, if DFU is confirmed
    public static boolean isDfuConfirm(byte[] buffer) {
        try {
            byte[] bytesToFind = ("CFD8                ").getBytes();
            byte[] bytesToFind2 = hexStringToBytesStrict("DFDFDFDF");

            for (int i = 0; i < 2; i++) {
                if (buffer[i] != bytesToFind[i])
                    return false;
            }

            for (int i = 0; i < 4; i++) {
                if (buffer[i + 2] != bytesToFind2[i])
                    return false;
            }


            return true;
        } catch (Exception e) {
            Logger.logInfo("DS700APP-BLE", "BLE isDFUConfirm() Exception: " + e);
            e.printStackTrace();
            return false;
        }
    }


    public static void setVehicleJokerMoving2(Context context, boolean isJokerMovingAfterConfirm, int carID) {
        Logger.logInfo("DS700APP-BLE", "BLE setVehicleBLEJokerMovingFlag()  isChecked:" + isJokerMovingAfterConfirm);

        try {
            //*** search \ get needed to update "BLE_DEVICE-s"
            int index = -1;
            if (MainActivity.pairedBleDevices.size() > 0) {
                for (int i = 0; i < MainActivity.pairedBleDevices.size(); i++) {
                    if (((BleDeviceEntry) MainActivity.pairedBleDevices.get(i)).carId == carID) {
                        index = i;
                        break;
                    }
                }
            }

            if (index >= 0)
            {
                BleDeviceEntry bleDevice = (BleDeviceEntry) MainActivity.pairedBleDevices.get(index);

                bleDevice.isJokerMovingFlag = isJokerMovingAfterConfirm;

                //***update
                MainActivity.pairedBleDevices.set(index, bleDevice);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logWarning("DS700APP-BLE", "BLE setVehicleBLEJokerMovingFlag() Exception: " + e);
        }
    }


    public static void setVehicleJokerManConfirm(boolean isJokerFunctionEnabled, int carID) {
        Logger.logInfo("DS700APP-BLE", "BLE setVehicleBLEJokerManConfirm()  isChecked:" + isJokerFunctionEnabled);

        try {
            //*** search \ get needed to update "BLE_DEVICE-s"
            int index = -1;
            if (MainActivity.pairedBleDevices.size() > 0) {
                for (int i = 0; i < MainActivity.pairedBleDevices.size(); i++) {
                    if (((BleDeviceEntry) MainActivity.pairedBleDevices.get(i)).carId == carID) {
                        index = i;
                        break;
                    }
                }
            }

            if (index >= 0) {
                BleDeviceEntry bleDevice = (BleDeviceEntry) MainActivity.pairedBleDevices.get(index);

                bleDevice.isJokerManConfirm = isJokerFunctionEnabled;

                //***update
                MainActivity.pairedBleDevices.set(index, bleDevice);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void setVehiclePilotFunction2(Context context, boolean isPilotFunctionEnabled, int carID) {
        Logger.logInfo("DS700APP-BLE", "BLE setVehicleBLEPilotFunction()  isFunctionEnabled:" + isPilotFunctionEnabled);

        try {
            // Turning the pilot function off first clears the in-range status, even when no device
            // matches carID.
            if (!isPilotFunctionEnabled)
            {
                updateDeviceInRangeStatus2(false);
            }


            //*** search \ get needed to update "BLE_DEVICE-s"
            int index = -1;
            if (MainActivity.pairedBleDevices.size() > 0) {
                for (int i = 0; i < MainActivity.pairedBleDevices.size(); i++) {
                    if (((BleDeviceEntry) MainActivity.pairedBleDevices.get(i)).carId == carID) {
                        index = i;
                        break;
                    }
                }
            }

            if (index >= 0) {
                BleDeviceEntry bleDevice = (BleDeviceEntry) MainActivity.pairedBleDevices.get(index);

                bleDevice.isPilotFunctionEnabled = isPilotFunctionEnabled;

                //***update
                MainActivity.pairedBleDevices.set(index, bleDevice);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void setVehicleBleUse(Context context, boolean pIsBLEUse, int carID) {
        Logger.logDebug("DS700APP-BLE", "BLE setVehicleBLEUse()  pIsBLEUse:" + pIsBLEUse + "  carID:" + carID);
        try {
            //*** search \ get needed to update "BLE_DEVICE-s"
            int index = -1;
            if (MainActivity.pairedBleDevices.size() > 0) {
                for (int i = 0; i < MainActivity.pairedBleDevices.size(); i++) {
                    if (((BleDeviceEntry) MainActivity.pairedBleDevices.get(i)).carId == carID) {
                        index = i;
                        break;
                    }
                }
            }

            if (index >= 0) {
                BleDeviceEntry bleDevice = (BleDeviceEntry) MainActivity.pairedBleDevices.get(index);

                //*** update
                bleDevice.isBleUse = pIsBLEUse;

                //***update
                MainActivity.pairedBleDevices.set(index, bleDevice);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logWarning("DS700APP-BLE", "BLE setVehicleBLEUse()  Exception:" + e);
        }
    }


    /**
     * Compares with colons removed and ignoring case, so "AA:BB" equals "aabb". Either MAC null
     * gives false, not an exception.
     */
    public static boolean isMacEqual(String mac1, String mac2) {
        try {
            Logger.logInfo("DS700APP-BLE", "isMACEqual(): " + mac1 + ", " + mac2);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            if(mac1.replace(":","").equalsIgnoreCase(mac2.replace(":","")))
                return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }


    //***
    public static void cancelBond2() {
        Logger.logInfo("DS700APP-BLE", "BLE cancelBond()");

        isBLEInPairMode = false;
        bondCommandPending = false;
        commandBusy = false;

        resetBle();
    }


    /**
     * Answers true when Bluetooth is off or on any exception, including a null adapter; false only
     * when the adapter is on and lists no bonded device with this address.
     */
    public static boolean isPairedInSystem2(String strDeviceMAC) {
        try {
            //*** return TRUE, if Bluetooth is disabled
            if (!bluetoothAdapter.isEnabled())
                return true;

            //*** get system paired devices list
            Set<BluetoothDevice> bondedList = bluetoothAdapter.getBondedDevices();

            if (bondedList != null)
                Logger.logInfo("DS700APP-BLE", "BLE isPairedInSystem()  bondedList.size: " + bondedList.size() + "  strDeviceAddress:" + strDeviceMAC);
            else
                Logger.logInfo("DS700APP-BLE", "BLE isPairedInSystem()  bondedList=nul... ");

            // A null bondedList throws here and the catch then returns true.
            for (BluetoothDevice bluetoothDevice : bondedList) {
                if (bluetoothDevice.getAddress().equalsIgnoreCase(strDeviceMAC))
                    return true;
            }

            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "BLE isPairedInSystem()  Exception: " + ex);
        }

        return true;
    }


    //************************************************************************************
    static void showJokerAuthNotification(final Context context) {
        Logger.logInfo("DS700APP-BLE", "BLE showJokerManualAuthNotification()");

        try {
            // On API levels below 26 no sound and no notification are shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                if(Common.playSoundInManAuthNotifications) {
                    Common.initSoundPlayer(context);
                    Common.playJokerManAuthSound(context);
                }

                //***Start in back
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            Thread.sleep(1000);

                            String message = context.getResources().getString(com.obtera.ds.ds700app.R.string.STR_BLE_NOTIFICATION_JOKER_MANUAL_AUTH_MESSAGE);
                            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                            Intent notIntent_ = new Intent(context, MainActivity.class);
                            PendingIntent contIntent = PendingIntent.getActivity(context, 0,
                                    notIntent_, PendingIntent.FLAG_IMMUTABLE);


                            NotificationChannel notificationChanel;
                            // The "Joker" channel is created only once; later vibration or
                            // importance settings here don't change an existing channel.
                            if (nm.getNotificationChannel("Joker") == null)//channel doesn't exists
                            {
                                NotificationSupport.ensureSupport();
                                notificationChanel = NotificationChannelFactory.create("Joker", "Joker", NotificationManager.IMPORTANCE_HIGH);
                                notificationChanel.enableVibration(true);
                                notificationChanel.setVibrationPattern(new long[]{100, 500, 200, 500, 200, 500, 200 });
                                nm.createNotificationChannel(notificationChanel);
                            }

                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Joker");
                            builder
                                    .i("Joker")
                                    .r(com.obtera.ds.ds700app.R.drawable.icon_ble_joker_man_auth)
                                    .h(message)
                                    .g(contIntent)
                                    .e(true)
                                    .q(1)
                                    .p(false)

                                    .m("com.obtera.ds.ble.BT_CONNECTION");


                            // Send the notification.

                            int NOTIFICATION_ID = 1239;
                            // A fixed ID, so a new joker notification replaces the earlier one
                            // instead of stacking.
                            nm.notify(NOTIFICATION_ID, builder.b());


                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    }
                }).start();

            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "BLE showJokerManualAuthNotification() Exception: " + ex);
        }
    }



    /**
     * True only when a connected device exists for this carID.
     */
    public static boolean hasBluetoothDevice(int carID) {
        return getConnectedDeviceForVehicle(carID) != null;
    }


    /**
     * Gets the adapter lazily on first use and keeps it in the static field. A device without
     * Bluetooth, or any exception, gives false.
     */
    public static boolean isBluetoothAdapterOn(Context context) {
        try {
            if (bluetoothAdapter == null) {
                bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter = bluetoothManager.getAdapter();
            }

            if (bluetoothAdapter.isEnabled()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "BLE isBTAdapterOn() Exception: " + e.toString());
        }

        return false;
    }
}
