package com.obtera.ds.ble;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.ParcelUuid;

import androidx.core.app.NotificationCompat;

import com.obtera.ds.ds700app.R;
import com.obtera.ds.tytanbt.AppLog;
import com.obtera.ds.tytanbt.MainActivity;
import java.util.Iterator;
import java.util.UUID;
import java.util.Vector;

import common.BleConnectionCallback;
import common.BleScreenLock;
import common.ChannelSupport;
import common.NotificationChannels;
import common.PairedDevice;

public abstract class BleController {

    public static BleScreenLock bleListener = null;
    public static BluetoothAdapter bluetoothAdapter;
    public static BluetoothManager bluetoothManager;

    public static String channelId = "TytanBT";

    public static boolean connecting;
    public static boolean connected;

    public static boolean isReadingDevice = false;
    public static boolean commandBusy = false;

    public static boolean connectionLost;
    public static int connectionState;

    static Notification bleNotification = null;
    static byte[] centralIdBytes;

    static long lastConnectTime = 0;
    static long problemIntervalMs = 60 * 1000;

    public static final byte[] cmdFrame1 = new byte[]{0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x02};
    public static final byte[] cmdAck = new byte[]{0x76, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x09};

    public static final byte[] cmdFrame9 = new byte[]{0x7B, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x09};
    public static final byte[] climateCommand = new byte[]{(byte) 0X81, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x09};
    public static final byte[] cmdBondList = new byte[]{(byte) 0X82, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x09};
    public static final byte[] cmdFrame16 = new byte[]{(byte) 0X85, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x09};
    public static final byte[] cmdFrame19 = new byte[]{(byte) 0X8E, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x09};


    public static void debugPrintPairedDevices() {

        try {
            String strDebug = "";

            AppLog.log("DS700APP-BLE",
                    "debug_printLocalPairedDevicesList() vPairedBLEDevices.size():" + MainActivity.pairedBleDevices.size());

            if (MainActivity.pairedBleDevices.size() > 0) {
                Iterator<PairedDevice> it = MainActivity.pairedBleDevices.iterator();
                int i = 0;
                while (it.hasNext()) {
                    PairedDevice btDevice = it.next();

                    boolean bIsConnected = false;
                    // A device counts as connected when a connected device is found for its car
                    // ID.
                    if (getConnectedDeviceForVehicle(btDevice.carId) != null) {
                        bIsConnected = true;
                    }

                    strDebug += "" +
                            "local_paired: [" + i + "]" + "  " +
                            btDevice.name + "  " +
                            btDevice.address + "  " +
                            btDevice.serial + "  " +
                            "carID: " + btDevice.carId + "  " +
                            "carName: " + MainActivity.getCarNameById(btDevice.carId) + "  " +
                            "bleuse:" + btDevice.bleUse + "  " +
                            "isConnected:" + bIsConnected;
                    AppLog.log("DS700APP-BLE", strDebug);
                    strDebug = "";
                    i++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.log("DS700APP-BLE", "debug_printLocalPairedDevicesList() Exception:" + e.toString());

        }
    }

    public static int packetIndex = -1;

    static boolean canStartBle(Context context) {
        boolean bleSupported = isBleUseEnabled();
        boolean bPilot = isPilotFunctionEnabled();
        boolean bJoker = isJokerEnabled();

        // BLE can start only with BLE use enabled and at least one of the pilot or joker functions
        // turned on. The main activity must also be available.
        if (bleSupported == false || (bPilot == false && bJoker == false)) {
            return false;
        }

        if (isMainActivityAvailable(context) == false) {
            return false;
        }

        return true;
    }

    public static boolean checkBtAdapterOn(Context pContext, boolean bShowEnableDialog) {
        AppLog.info(MainActivity.LOG_TAG, "BLE checkBTAdapterOn()");

        // Still true if an exception occurs, so a failed check counts as "on".
        Boolean result = true;

        try {
            // The adapter is fetched only once and cached in the static field.
            if (bluetoothAdapter == null) {
                bluetoothManager = (BluetoothManager) pContext.getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter = bluetoothManager.getAdapter();
            }

            // When the adapter is off, app-code prompts are suppressed so that returning from the
            // enable dialog does not trigger them. The method reports false even if the dialog is
            // shown.
            if (bluetoothAdapter.isEnabled() == false) {
                if (MainActivity.instance != null) {
                    bluetoothManager = (BluetoothManager) MainActivity.instance.getSystemService(Context.BLUETOOTH_SERVICE);
                    bluetoothAdapter = bluetoothManager.getAdapter();

                    MainActivity.disableTemporaryAppCode = true;
                    MainActivity.skipAppCodeOnResume = true;

                    if (bShowEnableDialog) {
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        MainActivity.instance.startActivityForResult(enableIntent, 121);
                    }

                    result = false;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();

            AppLog.log("DS700APP-BLE", "BLE checkBTAdapterOn() Exception: " + e.toString());
        }

        return result;
    }

    public static boolean isHuaweiPra() {
        String manuf = Build.MANUFACTURER;
        String model = Build.MODEL;

        return manuf != null && manuf.equalsIgnoreCase("HUAWEI") && model != null && model.equalsIgnoreCase("PRA-LX1");
    }

    private static BluetoothGattServer gattServer;

    private static AdvertiseCallback advertiseCallback;

    private static final UUID serviceUuid = UUID.fromString("cab33f91-41dc-12b3-0945-28a614b77eee");        // service
    private static final UUID characteristicUuid = UUID.fromString("cab34f91-41dc-12b3-0945-28a614b76eee");

    public static BleConnectionCallback stateListener = null;

    static int commandCode;
    public static boolean advertisingStarted = false;

    public static Vector connectedDevices = new Vector<>();
    public static int connectCount = 0;
    static boolean bondCommandPending = false;
    static boolean bondRequested = false;

    private static BluetoothLeAdvertiser leAdvertiser;

    static AdvertiseData advertiseData;
    static AdvertiseData advertiseData2;
    static AdvertiseSettings advertiseSettings;

    public static int txPowerSetting;

    public static int commandTimeoutMs = 2200;
    static long commandStartTime = 0;
    static Vector commandQueue = new Vector<>();

    static boolean isOffOnInProgress = false;
    static long lastOffOnTime = 0;

    public static long lastAuthAttemptTime;

    static boolean alarmPending = false;

    public static boolean bondRequested2;
    static String centralIdHexString;

    static int btCycleCount = 0;
    static long lastBtCycleTime = 0;
    static long lastEventTime;
    static int retryCount;

    static String advertisedName;

    static byte[] receiveBuffer = new byte[20];
    static String centralPassword;

    static boolean isPilotEnabled = false;

    static long lastActivityTime;

    static long lockScreenShownTime;
    static boolean lockScreenThreadRunning = false;

    static Context appContext = null;
    static Context bleContext = null;

    static void startAdvertising2() {
        AppLog.log("DS700APP-BLE", "BLE startAdvertising()");

        try {
            BleLogUtils.log("startAdvertising(), " + System.currentTimeMillis());

            boolean supported = bluetoothAdapter.isMultipleAdvertisementSupported();
            // This device model is treated as supporting advertising whatever the adapter reports.
            if (isHuaweiPra() == true) supported = true;
            if (supported == false) {
                AppLog.log("DS700APP-BLE", "BLE advertising is not available ...");
                BleLogUtils.log("startAdvertising() BLE advertising is not available ..." + System.currentTimeMillis());
            } else {

                int powerRssi;
                int scanRate = AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY;

                // Maps txPowerSetting to a transmit power: 0 is high, 1 medium, 2 low and 3 ultra
                // low. Any other value falls back to high.
                switch (txPowerSetting) {
                    case 0: {
                        powerRssi = AdvertiseSettings.ADVERTISE_TX_POWER_HIGH;
                        break;
                    }
                    case 1: {
                        powerRssi = AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM;
                        break;
                    }
                    case 2: {
                        powerRssi = AdvertiseSettings.ADVERTISE_TX_POWER_LOW;
                        break;
                    }
                    case 3: {
                        powerRssi = AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW;
                        break;
                    }
                    default: {
                        powerRssi = AdvertiseSettings.ADVERTISE_TX_POWER_HIGH;
                        break;
                    }
                }

                // setTimeout(0) means the advertisement never expires on its own. Only the timeout
                // timer or an explicit stop ends it.
                AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder()
                        .setAdvertiseMode(scanRate).setTxPowerLevel(powerRssi).setConnectable(true).setTimeout(0);
                advertiseSettings = settingsBuilder.build();

                // The substrings below need at least 16 hex characters, which is 8 ID bytes. A
                // shorter or missing ID ends the method before anything is advertised and before
                // the timeout timer is started.
                if (centralIdHexString == null || centralIdHexString.length() < 16) {
                    AppLog.log("DS700APP-BLE", "BLE startAdvertising() mCentralIDHexString error, return" + "   " + "mCentralIDHexString: " + centralIdHexString);
                    return;
                }

                AppLog.log("DS700APP-BLE", "BLE startAdvertising() mCentralIDHexString: " + centralIdHexString + "  " + "mCentralPasswordString: " + (centralPassword != null ? "***" : null));

                String strUUID;
                if (bondCommandPending == false) {
                    // Builds the advertised service UUID from the first 19 characters of
                    // serviceUuid ("cab33f91-41dc-12b3-"), followed by the first 4 hex characters
                    // of the central ID, a dash, and the next 12. The result has the 8-4-4-4-12
                    // shape that ParcelUuid.fromString expects. For example, an ID starting
                    // "0102030405060708" gives "cab33f91-41dc-12b3-0102-030405060708".
                    strUUID = serviceUuid.toString().substring(0, 19) + centralIdHexString.substring(0, 4) + "-" + centralIdHexString.substring(4, 16);
                    AppLog.log("DS700APP-BLE", "BLE startAdvertising() strUUID: " + strUUID);
                } else {
                    if (bondRequested) {
                        AppLog.log("DS700APP-BLE", "BLE startAdvertising() isBondNewCommand");
                        strUUID = serviceUuid.toString().substring(0, 19) + centralIdHexString.substring(0, 4) + "-" + centralIdHexString.substring(4, 16);
                    } else {
                        // A bond command without bondRequested advertises the fixed
                        // characteristicUuid, so the central ID plays no part in the UUID. In this
                        // case startBleCommunication has also zeroed the ID bytes.
                        strUUID = characteristicUuid.toString();
                    }
                }

                ParcelUuid pUuidTytan = ParcelUuid.fromString(strUUID);

                AppLog.log("DS700APP-BLE", "BLE startAdvertising() pUuidTytan.toString(): " + pUuidTytan.toString());

                // Manufacturer data is added only when both bond flags are set. Every other case
                // advertises just the service UUID.
                if (bondCommandPending && bondRequested) {

                    // IS Bonding
                    byte[] bondBytes = hexStringToBytesStrict(centralPassword);

                    byte[] manufacturerBytes = new byte[]{0x00, 0x00, 0x01, 0x02, 0x03, 0x04};

                    // Bytes 3 to 5 of the manufacturer data are replaced by the first three
                    // password bytes. If the password is null or gives fewer than three bytes, the
                    // default bytes stay in place.
                    if (bondBytes != null && bondBytes.length >= 3) {
                        for (int i = 0; i < 3; i++) {
                            manufacturerBytes[i + 3] = bondBytes[i];
                        }
                    }

                    AppLog.log("DS700APP-BLE", "BLE startAdvertising() manufData: " + bytesToHex(manufacturerBytes));

                    AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder().addManufacturerData(0, manufacturerBytes).addServiceUuid(pUuidTytan);
                    advertiseData = dataBuilder.build();

                } else {
                    // NOT Bonding
                    AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder().addServiceUuid(pUuidTytan);
                    advertiseData = dataBuilder.build();
                }

                // This second payload carries only the device name. It is built here but not
                // passed to startAdvertising below.
                AdvertiseData.Builder dataBuilder2 = new AdvertiseData.Builder().setIncludeDeviceName(true);
                advertiseData2 = dataBuilder2.build();

                // An advertiser failure is caught here so that the timeout timer below still
                // starts.
                try {
                    initAdvertiseCallback();

                    leAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
                    leAdvertiser.startAdvertising(advertiseSettings, advertiseData, advertiseCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.log("DS700APP-BLE", "startAdvertising() Exception:" + e.toString());
                }

                startTimeoutTimer();
            }
        } catch (Exception e) {
            AppLog.log("DS700APP-BLE", "BLE startAdvertising() Exception: " + e.toString());
        }
    }


    public static BroadcastReceiver bleReceiver = null;

    public static void showBleNotification(Context pContext) {
        AppLog.log("DS700APP-BLE", "BLE showBLENotification()");

        try {
            BleController.createBleNotification(pContext);
            android.app.NotificationManager notificationManager = (android.app.NotificationManager) pContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Uses the fixed ID 1237, so each call replaces the earlier BLE notification rather
            // than adding another.
            notificationManager.notify(1237, bleNotification);
        } catch (Exception e) {
            AppLog.log("DS700APP-BLE", "BLE showBLENotification() Exception: " + e);
        }

    }

    public static void createBleNotification(Context pContext) {
        AppLog.log("DS700APP-BLE", "BLE createBLENotification()");

        String strNotificationMessage = buildNotificationText(pContext);

        boolean bIsConnected = BleController.connected;

        String strNotificationTitle = pContext.getResources().getString(R.string.STR_BLE_NOTIFICATION_TITLE);

        Intent myIntent = new Intent(pContext, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(pContext, 0, myIntent, PendingIntent.FLAG_IMMUTABLE);

        // BUILD NOTIFICATION
        NotificationCompat.Builder mBuilder = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager nm = (NotificationManager) pContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only once. Later calls reuse the existing one, so changes to
            // its settings here do not reach installed apps.
            if (nm.getNotificationChannel(channelId) == null) {
                int importance = NotificationManager.IMPORTANCE_LOW;
                ChannelSupport.prepare();
                NotificationChannel notificationChannel = NotificationChannels.create(channelId, strNotificationTitle, importance);
                notificationChannel.enableVibration(false);
                notificationChannel.setShowBadge(false);
                nm.createNotificationChannel(notificationChannel);
            }

            mBuilder = new NotificationCompat.Builder(pContext, channelId);

            mBuilder.setContentTitle(pContext.getResources().getString(R.string.STR_BLE_NOTIFICATION_TITLE))
                    .setSmallIcon(!bIsConnected ? R.drawable.icon_ble_joker_enabled : R.drawable.icon_ble_car_in_range)
                    .setContentTitle(strNotificationTitle)
                    .setContentText(strNotificationMessage)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(false)
                    .setColor(Color.WHITE)
                    .setOngoing(true)
                    .setGroup("com.obtera.ds.ble.BT_CONNECTION");
        } else {

            mBuilder = new NotificationCompat.Builder(pContext);

            mBuilder.setSmallIcon(!bIsConnected ? R.drawable.icon_ble_joker_enabled : R.drawable.icon_ble_car_in_range);
            mBuilder.setContentTitle(strNotificationTitle);
            mBuilder.setContentText(strNotificationMessage);
            mBuilder.setContentIntent(pendingIntent);
            mBuilder.setAutoCancel(false);
            mBuilder.setOngoing(true);
        }

        bleNotification = mBuilder.build();
    }

    static boolean isMotorolaXt1572() {
        boolean result = false;

        String manuf = Build.MANUFACTURER;
        String model = Build.MODEL;

        if (manuf != null && manuf.equalsIgnoreCase("motorola")) {
            if (model != null && model.equalsIgnoreCase("XT1572")) {
                result = true;
            }
        }

        return result;
    }

    static void showBtProblemNotification(Context pContext) {
        AppLog.log("DS700APP-BLE", "BLE showNotificationBTProblem");

        try {

            if (pContext != null) {
                PendingIntent pendingIntent = null;

                Intent myIntent = new Intent(pContext, MainActivity.class);
                pendingIntent = PendingIntent.getActivity(pContext, 0, myIntent, PendingIntent.FLAG_IMMUTABLE);

                // The notification ID is taken from commandTimeoutMs, 2200 by default, so repeated
                // problem notifications replace each other.
                int mNotificationId = commandTimeoutMs;
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(bleContext);

                mBuilder.setSmallIcon(R.drawable.ic_launcher);
                mBuilder.setContentTitle("BLE Peripheral");
                mBuilder.setContentText("BLE Error");
                mBuilder.setAutoCancel(true);
                mBuilder.setContentIntent(pendingIntent);
                mBuilder.setAutoCancel(true);

                android.app.NotificationManager notificationManager = (android.app.NotificationManager) pContext.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(mNotificationId, mBuilder.build());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void destroy() {
        AppLog.log("DS700APP-BLE", "BLE destroy()");

        fullReset2();
    }

    // Keeps the lock screen state visible for at least 800 ms before releasing it.
    public static void lockScreenJustForMoment(boolean isVisible) {
        AppLog.debug("DS700APP-BLE", "BLE lockScreenJustForMoment() isVisible: " + isVisible);

        if (MainActivity.instance != null) {
            BleScreenLock screenLock = bleListener;
            if (screenLock != null) {
                Thread thread;
                // Showing the lock screen stamps the time and starts at most one release thread. A
                // second show while that thread runs only refreshes the timestamp.
                if (isVisible) {
                    screenLock.setScreenState(isVisible, false);
                    lockScreenShownTime = System.currentTimeMillis();
                    if (lockScreenThreadRunning) {
                        return;
                    }
                    thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            lockScreenThreadRunning = true;
                            while (lockScreenThreadRunning) {
                                try {
                                    // The release thread always hides 800 ms after it starts, not
                                    // 800 ms after the latest show.
                                    Thread.sleep(800L);
                                    lockScreenThreadRunning = false;
                                    bleListener.setScreenState(false, true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else {
                    // A hide request that arrives at least 800 ms after the last show takes effect
                    // at once. An earlier request waits out the rest of the 800 ms. For example, a
                    // hide 300 ms after showing sleeps 500 ms.
                    long elapsed = System.currentTimeMillis() - lockScreenShownTime;
                    if (elapsed >= 800L) {
                        lockScreenThreadRunning = false;
                        bleListener.setScreenState(false, true);
                        return;
                    }
                    thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(800L - elapsed);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            lockScreenThreadRunning = false;
                            bleListener.setScreenState(false, true);
                        }
                    });
                }
                thread.start();
            }
        }
    }

    public static void startBleCommunication(Context appContext, byte[] pDSCentralID, boolean pIsBondCommand) {
        AppLog.log("DS700APP-BLE", "BLE startBLECommunication()");

        try {
            if (pDSCentralID == null) {
                AppLog.log("DS700APP-BLE", "BLE startBLECommunication() pDSCentralID == null");
                return;
            }

            AppLog.log("DS700APP-BLE", "--- startBLECommunication() pIsBondCommand: " + pIsBondCommand);

            bondCommandPending = pIsBondCommand;

            commandStartTime = System.currentTimeMillis();

            // A bond command issued before bondRequested is set replaces the central ID with 8
            // zero bytes, and pDSCentralID is ignored. In every other case the ID is copied byte
            // for byte.
            if (bondCommandPending && bondRequested == false) {
                centralIdBytes = new byte[8];
                for (int i = 0; i < centralIdBytes.length; i++) {
                    centralIdBytes[i] = 0x00;
                }
            } else {
                centralIdBytes = new byte[pDSCentralID.length];
                for (int i = 0; i < pDSCentralID.length; i++) {
                    centralIdBytes[i] = pDSCentralID[i];
                }
            }

            // Two uppercase hex characters per byte, so 8 bytes give the 16 characters
            // startAdvertising2 requires. For example, {0x0A, 0xFF} becomes "0AFF".
            centralIdHexString = "";
            for (int i = 0; i < centralIdBytes.length; i++) {
                centralIdHexString += String.format("%02X", centralIdBytes[i]);
            }

            AppLog.log("DS700APP-BLE", "BLE startBLECommunication() mCentralIDHexString: " + centralIdHexString);

            initBleService(appContext);
            initialize(appContext);

            // If initialization left no GATT server, listeners are notified and advertisingStarted
            // is cleared, so callers can see that nothing is running.
            if (gattServer == null) {
                AppLog.log("DS700APP-BLE", "startBLECommunication() mGattServer == null");
                BleLogUtils.log("startBLECommunication() mGattServer == null");

                if (stateListener != null) {
                    stateListener.notifyStateChanged();
                }

                advertisingStarted = false;

                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.log("DS700APP-BLE", "BLE startBLECommunication() Exception:" + e);
        }
    }

    public static void fullReset2() {
        AppLog.log("DS700APP-BLE", "BLE fullReset()");

        // Clears advertising and command state, queued commands and callbacks before resetting
        // BLE. It is called from destroy and after each off/on cycle.
        advertisingStarted = false;

        bondCommandPending = false;

        commandQueue.clear();

        clearCallbacks();

        resetBle();

        alarmPending = false;
        btCycleCount = 0;

        isOffOnInProgress = false;
        lastBtCycleTime = 0;

        commandBusy = false;
    }

    public static void offOnBtInThisThread() {
        AppLog.log("DS700APP-BLE", "BLE === offOnBTInThisThread() ===");

        long currentTime = System.currentTimeMillis();
        // Cycles are limited to one per 60 seconds. The timestamp is updated before the
        // in-progress check, so a call rejected because a cycle is running still starts a new 60
        // second wait.
        if (currentTime - lastOffOnTime < 60000) {
            AppLog.log("DS700APP-BLE", "BLE === offOnBTInThisThread() too often, return");
            return;
        }

        lastOffOnTime = currentTime;

        BleLogUtils.log("offOnBTInThisThread(), " + System.currentTimeMillis());

        // Guards against two cycles at once. Every early return after this point must clear
        // isOffOnInProgress, otherwise later cycles would be blocked.
        if (isOffOnInProgress) {
            BleLogUtils.log("isOffOnInProgress in isOffOnInProgressoffOnBTInThisThread() - return, " + System.currentTimeMillis());

            return;
        }

        isOffOnInProgress = true;

        try {

            if (bleContext == null) {
                bleContext = appContext;
            }

            bluetoothManager = (BluetoothManager) bleContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                isOffOnInProgress = false;
                return;
            }

            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                isOffOnInProgress = false;
                return;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (bluetoothAdapter == null) {

                isOffOnInProgress = false;

                return;
            }

            boolean res = bluetoothAdapter.disable();

            AppLog.log("DS700APP-BLE", "BLE offOnBTInThisThread() mBluetoothAdapter. disable() status:" + res);

            // Waits up to 51 polls of 100 ms, about 5.1 s, for the adapter to turn off. After that
            // it goes on regardless.
            int iCycles = 0;
            do {
                Thread.sleep(100);
                iCycles++;
            } while (bluetoothAdapter.isEnabled() && iCycles <= 50);

            AppLog.log("DS700APP-BLE", "BLE offOnBTInThisThread() mBluetoothAdapter is disabled");

            // Short pause between turning the adapter off and turning it back on.
            Thread.sleep(500);

            // ENABLE

            res = bluetoothAdapter.enable();

            AppLog.log("DS700APP-BLE", "BLE offOnBTInThisThread() mBluetoothAdapter. enable() status:" + res);

            // Waits up to 101 polls of 100 ms, about 10.1 s, for the adapter to come back on.
            iCycles = 0;
            do {
                Thread.sleep(100);
                iCycles++;
            } while (bluetoothAdapter.isEnabled() == false && iCycles <= 100);

            if (bluetoothAdapter.isEnabled() == false) {

                AppLog.log("DS700APP-BLE", "BLE offOnBTInThisThread() mBluetoothAdapter check if enabled TIMEOUT !!!");

                BleLogUtils.log("TIMEOUT !!! in offOnBTInThisThread(), " + System.currentTimeMillis());

            } else {

                AppLog.log("DS700APP-BLE", "BLE offOnBTInThisThread() mBluetoothAdapter is enabled");
            }

            // BLE state is reset whether or not re-enabling timed out.
            fullReset2();

        } catch (Exception e) {
            e.printStackTrace();

            AppLog.log("DS700APP-BLE", "offOnBTInThisThread() EXCEPTION:" + e.toString());
        }

        // Reached after either outcome, including a caught exception, so the flag is always
        // released here.
        isOffOnInProgress = false;
    }

    public static void startTimeoutOffOnBt() {
        if (bluetoothAdapter != null) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);

                        if (isReadingDevice) {

                            AppLog.log("DS700APP-BLE", "BLE startTimeoutOffOnBTWhenWaitForAddService()");

                            BleLogUtils.log("BLE startTimeoutOffOnBTWhenWaitForAddService(), " + System.currentTimeMillis() + ", call offOnBTInThisThread()");

                            isReadingDevice = false;

                            AppLog.log("DS700APP-BLE", "BLE call offOnBTInThisThread() 6");
                            offOnBtInThisThread();

                            long currentTime = System.currentTimeMillis();
                            // The problem notification appears at most once per problemIntervalMs,
                            // which is 60 s by default.
                            if (currentTime - lastConnectTime >= problemIntervalMs) {
                                lastConnectTime = currentTime;

                                showBtProblemNotification(bleContext);
                            }

                            if (MainActivity.instance != null) {

                                if (stateListener != null) {
                                    stateListener.notifyStateChanged();
                                }
                            }

                        }
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
            thread.setName("BLE-startTimeoutOffOnBTWhenWaitForAddService" + System.currentTimeMillis());
        }
    }

}
