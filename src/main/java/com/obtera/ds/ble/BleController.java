/*
 * Runs the phone as a Bluetooth LE peripheral that talks to a vehicle module, and keeps the
 * per-vehicle BLE flags in MainActivity.pairedBleDevices. Public senders set the 20-character
 * currentCommand and reset commandStep. If the vehicle's device is connected, they notify the
 * command at once through sendBlePacket; if not, they call sendPersistConnStart, which queues a
 * start through sendBLEQueue. That start runs startBleCommunication, then initBleService to open a
 * GATT server with one service, then onGattServerServiceAdded, then startBleAdvertising with a
 * UUID built from the vehicle's central ID. When the module connects and writes 01 00 to the
 * descriptor, the pending command is notified; replies written to the characteristic are parsed in
 * handleCharacteristicWrite. Every field is static and shared by UI calls, worker threads and
 * Bluetooth callbacks, and recovery relies on timers that reset BLE or cycle the adapter off and
 * on at most once per 60 s.
 */
package com.obtera.ds.ble;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.obtera.ds.ds700app.R;
import com.obtera.ds.tytanbt.AppSettings;
import com.obtera.ds.tytanbt.EditCarFragment;
import com.obtera.ds.tytanbt.Logger;
import com.obtera.ds.tytanbt.MainActivity;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import common.BleConnectionHelper;
import common.BleDeviceEntry;
import common.BleListener;
import common.BleStateListener;

/**
 * Every member shown is static, so one set of fields is shared by UI code, the worker threads
 * started here and the Bluetooth callbacks; the only locking is the synchronized block in
 * sendPersistConnStop. Treat currentCommand, commandStep, gattServer and gattCharacteristic as a
 * single shared slot: a later send overwrites an earlier command that has not gone out yet.
 */
public abstract class BleController {

    /**
     * Built anew by initAdvertiseCallback before each advertising start. resetBle passes it to
     * stopAdvertising and then sets it to null, because advertising can be stopped only with the
     * callback instance it was started with.
     */
    private static AdvertiseCallback advertiseCallback;
    /**
     * Created by initGattServerCallback and handed to openGattServer in initBleService. It routes
     * characteristic writes, descriptor writes, connection changes and service-added events to the
     * static handlers further down.
     */
    private static BluetoothGattServerCallback serverCallback;
    /**
     * Client-side callback passed to connectGatt from onGattServerConnected while a bond command
     * is pending, so the phone can read the module's Device Name characteristic.
     */
    private static BluetoothGattCallback gattCallback;
    /**
     * Filled by startBleCommunication: eight zero bytes for a bond command without bondRequested,
     * otherwise a copy of the caller's ID. centralIdHexString is derived from it.
     */
    static byte[] centralIdBytes;
    /**
     * Password hex string stored by sendBondNew. While bonding, startBleAdvertising decodes it and
     * puts its first three bytes into the manufacturer data.
     */
    static String centralPassword;
    static String vehicleName;
    static String vehicleAddress;
    static byte[] responseBytes;
    static int scanState;
    static String lastDeviceAddress;
    static long lastScanTime;
    public static int bleCommandIndex;
    /**
     * Stays -1 until sendDeletePeerWithBondId stores a bond ID. sendBlePacket writes the ID
     * little-endian into bytes 1 to 4 of the "10" command.
     */
    public static int bondIdToDelete = -1;
    public static boolean jokerFunctionEnabled;
    static BluetoothGattService gattService;
    static long lastNotificationTime;
    public static long lastBondTime;
    /**
     * The service's only characteristic. sendBlePacket sets every outgoing packet as its value and
     * pushes it with notifyCharacteristicChanged. Several senders need it and gattServer to be
     * non-null before they send directly.
     */
    private static BluetoothGattCharacteristic gattCharacteristic;
    public static long lastAdvertiserToastTime;
    /**
     * Default peer name. sendChangePeerName overwrites it, and sendBlePacket copies up to 15 of
     * its bytes, from byte 5 on, into the "0C" command.
     */
    public static String peerName = "TytanBT";
    /**
     * Cleared when savePairedVehicleBleDevice saves a pairing and when runBackgroundTask hits an
     * exception.
     */
    public static boolean bondInProgress;
    /**
     * Cleared on every server disconnect; there its value only chooses which log line is written.
     */
    public static boolean commandPending;
    /**
     * Fetched from the system service by initBle and initBleService, and lazily by several helpers
     * while bluetoothAdapter is still null. getConnectedDeviceForVehicleId needs it to be set, or
     * it returns null.
     */
    public static BluetoothManager bluetoothManager;
    /**
     * Counts consecutive runBackgroundTask passes that find a command still running; the third in
     * a row triggers fullBleReset and sets the count back to 0.
     */
    static int retryCount;
    public static BluetoothAdapter bluetoothAdapter;
    /**
     * Counts the 100 ms ticks of the advertising timeout thread in startTimeoutTimer; the 2000 ms
     * of CONNECTED_RETRY_DURATION is reached at 20 ticks. A second startTimeoutTimer call while
     * the thread runs resets it to 0, which restarts the wait.
     */
    public static int hostRetry;
    static AdvertiseData advertiseData;
    public static boolean serviceRunning;
    static AdvertiseData deviceNameAdvertiseData;
    /**
     * Recomputed by updateDeviceInRangeStatus from whether the active car's device is connected
     * over GATT. It chooses the in-range or out-of-range notification text and the notification
     * icon.
     */
    public static boolean connected;
    static AdvertiseSettings advertiseSettings;
    public static boolean gattConnected;
    private static BluetoothLeAdvertiser leAdvertiser;
    public static boolean advertising;
    public static int signalLevel;
    /**
     * Set when the device whose address equals pairedMacAddress connects during pairing. That
     * happens on an ACL connect in pair mode, or on an unbonded GATT connection while
     * pairLoopRunning is set.
     */
    public static boolean bleReady;
    public static boolean notificationShown;
    //whether the GATT server waits for its service to be added
    public static boolean waitingForServiceAdded;
    private static BluetoothGattServer gattServer;
    static byte[] receiveBuffer = new byte[20];
    /**
     * cmdBytes1 is the ten-byte template that sendBlePacket copies over bytes 0 to 9 of the "09"
     * command. Bytes 10 to 19 of the command string stay in place, including the battery digits.
     */
    public static final byte[] cmdBytes0 = {1, 2, 3, 4, 5, 6, 7, 8, 9, 2};
    public static final byte[] cmdBytes1 = {1, 2, 3, 4, 5, 6, 7, 8, 9, 3};
    public static final byte[] cmdBytes2 = {1, 2, 3, 4, 5, 6, 7, 8, 9, 4};
    public static final byte[] packet72 = {114, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    public static final byte[] packet73 = {115, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    public static final byte[] packet75 = {117, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    public static final byte[] packet76 = {118, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    public static final byte[] packet79 = {121, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    public static final byte[] packet7B = {123, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    public static final byte[] packet7C = {124, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    public static final byte[] packet7E = {126, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    public static final byte[] packet81 = {-127, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    public static final byte[] packet82 = {-126, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    public static final byte[] packet83 = {-125, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    public static final byte[] packet84 = {-124, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    public static final byte[] packet85 = {-123, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    public static final byte[] packet8B = {-117, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    public static final byte[] packet8D = {-115, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    public static final byte[] packet8E = {-114, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    static boolean restartPending = false;
    static int restartCount = 0;
    static long lastRestartTime = 0L;
    /**
     * Set by runBackgroundTask, and from MainActivity.instance by saveSnAndNameAndId when it is
     * null. sendBlePacket reads the battery level and the app version through it, and
     * offOnBtInThisThread uses it when bleContext is null.
     */
    static Context appContext = null;
    static Context serviceContext = null;
    static Vector deviceQueue = new Vector();
    static long lastScanResultTime = 0L;
    static int scanResultCount = 0;
    static long lastCheckTime = 0L;
    static long checkIntervalMs = 60000L;
    /**
     * startBleAdvertising keeps the first 19 characters of this UUID string, which are the first
     * three groups with their dashes, and appends the central ID to form the advertised service
     * UUID.
     */
    private static final UUID serviceUuid = UUID.fromString("cab33f91-41dc-12b3-0945-28a614b77eee");        // service
    /**
     * Also advertised unchanged, instead of the ID-based UUID, while a bond command is pending and
     * bondRequested is not set.
     */
    private static final UUID characteristicUuid = UUID.fromString("cab34f91-41dc-12b3-0945-28a614b76eee");
    private static final UUID descriptorUuid = UUID.fromString("8216ddc9-3bdc-c188-9f4d-23d210215809");
    public static boolean advertisingStarted = false;
    /**
     * Most-recently-used list of central IDs (the first four bytes as an int), newest at index 0,
     * capped at 10 by saveSnAndNameAndId. connectedDevices holds the matching names at the same
     * positions.
     */
    public static Vector pairedDevices = new Vector();
    /**
     * Device names kept parallel to pairedDevices; "---" stands in for a device whose name was not
     * read.
     */
    public static Vector connectedDevices = new Vector();
    /**
     * Overwritten by getCentralIdForVehicleId with the found index, or -1, on each lookup that
     * passes its empty-list checks. saveSnAndNameAndId resets it to 0.
     */
    public static int connectCount = 0;
    /**
     * Result of the last initBle check. It is forced true on the model that the manufacturer/model
     * check matches, and set false when init throws.
     */
    public static boolean multiAdvertisementSupported = false;
    public static boolean gattServerStarted = false;
    /**
     * Set true when the module connects to the GATT server; cleared by resetBle and on disconnect.
     * startTimeoutTimer ends its bond wait when this flag rises from false to true, and
     * sendJokerManual sends only while it is set.
     */
    public static boolean commandSent = false;
    static int commandBusyCount = 0;
    /**
     * 0 means the next sendBlePacket call sends the full command. sendBlePacket increments it
     * after each send attempt, so a repeated call for the same command sends the 20-dash default
     * instead.
     */
    static int commandStep = 0;
    /**
     * Twenty ASCII characters: a command code, padding, then a ten-character field.
     * updateBatteryLevel overwrites the last two characters, and sendBlePacket turns the string
     * into bytes and rewrites parts of it according to the code prefix.
     */
    static String currentCommand = "";
    static int responseLength = 0;
    /**
     * Set from the withResponse argument of sendBLEQueue, passed through startBleCommunication.
     * While it is set, advertising may use another UUID, connections are not limited to the active
     * car, a GATT client connection is opened, and sendBlePacket sends after a 1 s delay without
     * rewriting the command.
     */
    static boolean bondCommandPending = false;
    /**
     * True after sendBondNew, false after sendBond. Together with bondCommandPending it keeps the
     * real central ID, selects the ID-based UUID and adds the password bytes to the advertisement.
     */
    public static boolean bondRequested = false;
    /**
     * Cleared by most senders and by the resets. Only while both this flag and bondRequested are
     * set does initBleService give the characteristic plain rather than encrypted permissions, and
     * only then does a 0x8C reply cancel bonding.
     */
    public static boolean commandBusy = false;
    static long lastConnectionStateTime = 0L;
    static BluetoothGattCharacteristic nameCharacteristic = null;
    static BluetoothGatt bluetoothGatt = null;
    static String readDeviceName = null;
    static long connectStartTime = 0L;
    static long lastConnectTime = 0L;
    /**
     * Device from the last GATT server connect; the disconnect thread clears it. sendJokerManual
     * sends to it, and the advertising timeout cancels its connection.
     */
    static BluetoothDevice connectedDevice = null;
    /**
     * Start time of the last runBackgroundTask pass that got past the 3 s throttle.
     */
    static long lastBackgroundRunTime = 0L;
    /**
     * True while offOnBtInThisThread cycles the adapter. runBackgroundTask does nothing meanwhile,
     * and a second cycle is refused.
     */
    static boolean isOffOnInProgress = false;
    /**
     * Time of the last accepted adapter cycle. offOnBtInThisThread refuses another cycle within
     * 60000 ms of it, and expireResetWindow moves it back 61 s so a cycle is allowed at once.
     */
    static long lastOffOnTime = 0L;
    static int activeSlot = 0;
    /**
     * failCount and alarmId go into bytes 11 and 10 of the "05" command, before the app version is
     * added.
     */
    static int failCount = 0;
    static int alarmId = 0;
    /**
     * Time of the last sendJokerInBackground call that reached its end; it drives the 500 ms
     * repeat check.
     */
    static long lastSendTime = 0L;
    /**
     * Checked on disconnect together with btCycleCount and lastBtCycleTime to decide whether to
     * cycle the adapter; cleared after each disconnect has been handled.
     */
    static boolean alarmPending = false;
    static boolean isDfuMode = false;
    static boolean reconnectPending = false;
    /**
     * showBtProblemNotification also uses this value as the id of its notification.
     */
    public static int commandTimeoutMs = 2200;
    public static BroadcastReceiver bluetoothStateReceiver = null;
    static Notification notification = null;

    /**
     * Finds the first paired entry whose carId equals the active car id and returns its
     * jokerMoving flag; an empty list or no match gives false. The four methods below repeat the
     * same lookup for the other flags of the active car.
     */
    public static boolean isJokerMoving() {
        int index = -1;
        if (MainActivity.pairedBleDevices.size() > 0) {
            int i = 0;
            for (BleDeviceEntry car : (Vector<BleDeviceEntry>) MainActivity.pairedBleDevices) {
                if (car.carId == MainActivity.getActiveCarId()) {
                    index = i;
                    break;
                }
                i++;
            }
        }
        if (index >= 0) return ((BleDeviceEntry) MainActivity.pairedBleDevices.get(index)).jokerMoving;
        return false;
    }

    public static boolean isJokerManConfirmed() {
        int index = -1;
        if (MainActivity.pairedBleDevices.size() > 0) {
            int i = 0;
            for (BleDeviceEntry car : (Vector<BleDeviceEntry>) MainActivity.pairedBleDevices) {
                if (car.carId == MainActivity.getActiveCarId()) {
                    index = i;
                    break;
                }
                i++;
            }
        }
        if (index >= 0) return ((BleDeviceEntry) MainActivity.pairedBleDevices.get(index)).jokerManConfirmed;
        return false;
    }

    public static boolean isBleUseEnabled() {
        int index = -1;
        if (MainActivity.pairedBleDevices.size() > 0) {
            int i = 0;
            for (BleDeviceEntry car : (Vector<BleDeviceEntry>) MainActivity.pairedBleDevices) {
                if (car.carId == MainActivity.getActiveCarId()) {
                    index = i;
                    break;
                }
                i++;
            }
        }
        if (index >= 0) return ((BleDeviceEntry) MainActivity.pairedBleDevices.get(index)).bleUse;
        return false;
    }

    public static boolean isJokerEnabled() {
        int index = -1;
        if (MainActivity.pairedBleDevices.size() > 0) {
            int i = 0;
            for (BleDeviceEntry car : (Vector<BleDeviceEntry>) MainActivity.pairedBleDevices) {
                if (car.carId == MainActivity.getActiveCarId()) {
                    index = i;
                    break;
                }
                i++;
            }
        }
        if (index >= 0) return ((BleDeviceEntry) MainActivity.pairedBleDevices.get(index)).jokerEnabled;
        return false;
    }

    public static boolean isPilotFunctionEnabled() {
        int index = -1;
        if (MainActivity.pairedBleDevices.size() > 0) {
            int i = 0;
            for (BleDeviceEntry car : (Vector<BleDeviceEntry>) MainActivity.pairedBleDevices) {
                if (car.carId == MainActivity.getActiveCarId()) {
                    index = i;
                    break;
                }
                i++;
            }
        }
        if (index >= 0) return ((BleDeviceEntry) MainActivity.pairedBleDevices.get(index)).pilotFunctionEnabled;
        return false;
    }

    /**
     * Sends command "06" when the vehicle's device is connected over GATT. Otherwise
     * sendPersistConnStart starts the connection flow, which sends "C4". The "06" request is not
     * kept, so it has to be sent again once connected.
     */
    public static void sendGetBondedNextPacket(Context context, int vehicleId) {
        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BTC_Command_GetBondedNextPacket()");
        try {
            BluetoothDevice device = getConnectedDeviceForVehicleId(vehicleId);
            if (device != null) {
                // The command string is code, padding, then a ten-character field. sendBlePacket
                // reads it, so keep the same layout and length when adding commands.
                currentCommand = "06        ----------";
                // commandStep is reset before each send so that sendBlePacket starts the new
                // command from its first step and does not continue an earlier one.
                commandStep = 0;
                sendBlePacket(device);
            } else {
                sendPersistConnStart(context, vehicleId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BTC_Command_GetBondedNextPacket() Exception: " + ex);
        }
    }

    /**
     * Same pattern with command "03". sendBlePacket replaces its first ten bytes with
     * cmdGetBondedStart and adds no app version.
     */
    public static void sendGetBondedStart(Context context, int vehicleId) {
        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BTC_GetBondedStart()");
        try {
            BluetoothDevice device = getConnectedDeviceForVehicleId(vehicleId);
            if (device != null) {
                currentCommand = "03        ----------";
                commandStep = 0;
                sendBlePacket(device);
            } else {
                sendPersistConnStart(context, vehicleId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BTC_GetBondedStart() Exception: " + ex);
        }
    }

    /**
     * Unlike the bonded-list senders, this has no fallback: with no connected device nothing
     * happens. sendBlePacket overwrites bytes 0 to 9 with getConfigFrame.
     */
    public static void sendGetConfig(int vehicleId) {
        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BTC_GetConfig()");
        try {
            BluetoothDevice device = getConnectedDeviceForVehicleId(vehicleId);
            if (device != null) {
                currentCommand = "0E        ----------";
                commandStep = 0;
                sendBlePacket(device);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BTC_GetConfig() Exception: " + ex);
        }
    }

    /**
     * Works like sendGetConfig but sends "0F", whose first ten bytes come from cmdGetConfigNext;
     * there is no connection fallback either.
     */
    public static void sendGetConfigNextPacket(int vehicleId) {
        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BTC_GetConfigNextPacket()");
        try {
            BluetoothDevice device = getConnectedDeviceForVehicleId(vehicleId);
            if (device != null) {
                currentCommand = "0F        ----------";
                commandStep = 0;
                sendBlePacket(device);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BTC_GetConfigNextPacket() Exception: " + ex);
        }
    }

    /**
     * For command "0B", sendBlePacket keeps only the first byte of cmdBondList and zeroes the
     * other 19 bytes, the battery digits included.
     */
    public static void sendGetConnectedPeers(Context context, int vehicleId) {
        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BTC_GetConnectedPeers()");
        try {
            BluetoothDevice device = getConnectedDeviceForVehicleId(vehicleId);
            if (device != null) {
                currentCommand = "0B        ----------";
                commandStep = 0;
                sendBlePacket(device);
            } else {
                sendPersistConnStart(context, vehicleId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BTC_GetConnectedPeers() Exception: " + ex);
        }
    }

    /**
     * For "0D", sendBlePacket writes the first byte of cmdGetScannedSensors, zeroes the rest and
     * then sets byte 1 to 1.
     */
    public static void sendGetScannedSensorsKaipule(Context context, int vehicleId) {
        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BTC_GetScannedSensorsKaipule()");
        try {
            BluetoothDevice device = getConnectedDeviceForVehicleId(vehicleId);
            if (device != null) {
                currentCommand = "0D        ----------";
                commandStep = 0;
                sendBlePacket(device);
            } else {
                sendPersistConnStart(context, vehicleId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BTC_GetScannedSensorsKaipule() Exception: " + ex);
        }
    }

    // Returns the connected LE device whose address matches the stored address of the vehicle.
    public static BluetoothDevice getConnectedDeviceForVehicleId(int vehicleId) {
        // Works in two stages. It first finds the first paired entry for vehicleId and takes its
        // stored address. It then scans the GATT connections the system reports for an LE device
        // with that address, ignoring case. No entry, a null address, no match, or an exception
        // (for instance when bluetoothManager is not yet set) gives null.
        BluetoothDevice device = null;
        try {
            int index = -1;
            String address = null;
            if (MainActivity.pairedBleDevices.size() > 0) {
                int i = 0;
                for (BleDeviceEntry car : (Vector<BleDeviceEntry>) MainActivity.pairedBleDevices) {
                    if (car.carId == vehicleId) {
                        index = i;
                        address = car.address;
                        break;
                    }
                    i++;
                }
            }
            if (index >= 0 && address != null) {
                for (BluetoothDevice candidate : bluetoothManager.getConnectedDevices(BluetoothProfile.GATT)) {
                    if (candidate.getType() == BluetoothDevice.DEVICE_TYPE_LE && candidate.getAddress() != null
                            && candidate.getAddress().equalsIgnoreCase(address)) {
                        device = candidate;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "BLE getBLEConnectedDeviceForVehicleID() Exception:" + ex.toString());
        }
        return device;
    }

    /**
     * Command "07": sendBlePacket replaces bytes 0 to 9 with cmdStartBond; bytes 10 to 19 keep
     * their dashes and battery digits.
     */
    public static void sendStartBond(Context context, int vehicleId) {
        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_StartBond()");
        try {
            BluetoothDevice device = getConnectedDeviceForVehicleId(vehicleId);
            if (device != null) {
                currentCommand = "07        ----------";
                commandStep = 0;
                sendBlePacket(device);
            } else {
                sendPersistConnStart(context, vehicleId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BTC_StartBond() Exception: " + ex);
        }
    }

    /**
     * There is no connection fallback here. When the device is not connected, the bond ID is not
     * stored and nothing is sent.
     */
    public static void sendDeletePeerWithBondId(Context context, int vehicleId, int bondId) {
        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BTC_deletePeerWithBondID() - TODO");
        try {
            BluetoothDevice device = getConnectedDeviceForVehicleId(vehicleId);
            if (device != null) {
                // bondIdToDelete is set only when a device is connected. sendBlePacket reads it
                // from this static field, so it stays set after the call.
                bondIdToDelete = bondId;
                currentCommand = "10        ----------";
                commandStep = 0;
                sendBlePacket(device);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BTC_deletePeerWithBondID() Exception: " + ex);
        }
    }

    /**
     * Returns an empty string when no paired entry has this car id.
     */
    public static String getVehicleName(int vehicleId) {
        BleDeviceEntry car = findVehicle(vehicleId);
        return car != null ? car.name : "";
    }

    /**
     * Returns the first matching entry or null; the isVehicle* helpers below build on it and read
     * one flag each.
     */
    public static BleDeviceEntry findVehicle(int vehicleId) {
        if (MainActivity.pairedBleDevices.size() > 0) {
            for (BleDeviceEntry car : (Vector<BleDeviceEntry>) MainActivity.pairedBleDevices) {
                if (car.carId == vehicleId) return car;
            }
        }
        return null;
    }

    /**
     * Per-vehicle flags of the first car with the id; false when none matches.
     */
    public static boolean isVehicleJokerEnabled(int vehicleId) {
        BleDeviceEntry car = findVehicle(vehicleId);
        return car != null && car.jokerEnabled;
    }

    public static boolean isVehicleJokerManConfirmed(int vehicleId) {
        BleDeviceEntry car = findVehicle(vehicleId);
        return car != null && car.jokerManConfirmed;
    }

    public static boolean isVehiclePilotFunctionEnabled(int vehicleId) {
        BleDeviceEntry car = findVehicle(vehicleId);
        return car != null && car.pilotFunctionEnabled;
    }

    public static boolean isVehicleBleUseEnabled(int vehicleId) {
        BleDeviceEntry car = findVehicle(vehicleId);
        return car != null && car.bleUse;
    }

    public static boolean isVehicleJokerMoving(int vehicleId) {
        BleDeviceEntry car = findVehicle(vehicleId);
        return car != null && car.jokerMoving;
    }

    /**
     * Order of steps: when disabling, range status is cleared first. Then the entry's bleUse is
     * updated, and notifyJokerEnabled receives the global edit-screen switch rather than bleUse.
     * updateBackgroundTaskForActiveVehicle then saves settings and starts or stops the tasks; it
     * runs even when no entry matches. When disabling, clearCommandState runs last.
     */
    public static void setBleUseForVehicle(Context context, boolean bleUse, int vehicleId) {
        Logger.logDebug("DS700APP-BLE", "BLE updateEditedActiveVehicleBLEUse()  pIsBLEUse:" + bleUse);
        try {
            if (!bleUse) {
                updateDeviceInRangeStatus(false);
            }
            int vehicleIndex = -1;
            if (MainActivity.pairedBleDevices.size() > 0) {
                int index = 0;
                for (BleDeviceEntry car : (Vector<BleDeviceEntry>) MainActivity.pairedBleDevices) {
                    if (car.carId == vehicleId) {
                        vehicleIndex = index;
                        break;
                    }
                    index++;
                }
            }

            if (vehicleIndex >= 0) {
                BleDeviceEntry carWriteFlags = (BleDeviceEntry) MainActivity.pairedBleDevices.get(vehicleIndex);
                carWriteFlags.bleUse = bleUse;
                MainActivity.pairedBleDevices.set(vehicleIndex, carWriteFlags);
                // notifyJokerEnabled reads the updated flag back through isVehicleActive, so it
                // must run after the entry has been stored.
                notifyJokerEnabled(vehicleId,  EditCarFragment.bleConnectionEnabled);
            }

            updateBackgroundTaskForActiveVehicle(context);

            if (!bleUse) {
                clearCommandState();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logWarning("DS700APP-BLE", "BLE updateEditedActiveVehicleBLEUse()  Exception:" + ex);
        }
    }

    /**
     * Mirrors setBleUseForVehicle for the pilot flag. It saves and reschedules through
     * saveVehicleFlagsAndUpdateBackgroundTask and leaves the command state alone.
     */
    public static void setVehiclePilotFunction(Context context, boolean enabled, int vehicleId) {
        Logger.logInfo("DS700APP-BLE", "BLE updateEditedActiveVehicleBLEPilotFunction()  isFunctionEnabled:" + enabled);
        try {
            if (!enabled) {
                updateDeviceInRangeStatus(false);
            }
            int index = -1;
            if (MainActivity.pairedBleDevices.size() > 0) {
                int i = 0;
                for (BleDeviceEntry car : (Vector<BleDeviceEntry>) MainActivity.pairedBleDevices) {
                    if (car.carId == vehicleId) {
                        index = i;
                        break;
                    }
                    i++;
                }
            }
            if (index >= 0) {
                BleDeviceEntry car = (BleDeviceEntry) MainActivity.pairedBleDevices.get(index);
                car.pilotFunctionEnabled = enabled;
                MainActivity.pairedBleDevices.set(index, car);
                // notifyJokerEnabled reads the new pilot flag through
                // isVehiclePilotFunctionEnabled, so it runs after the entry is stored.
                notifyJokerEnabled(vehicleId, EditCarFragment.bleConnectionEnabled);
            }
            saveVehicleFlagsAndUpdateBackgroundTask(context, false, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Saves with MainActivity.instance rather than a caller context; setVehicleJokerManConfirm
     * further down changes the same flag without saving.
     */
    public static void setJokerManConfirmed(boolean confirmed, int vehicleId) {
        Logger.logInfo("DS700APP-BLE", "BLE updateEditedActiveVehicleBLEJokerManConfirm()  isChecked:" + confirmed);
        try {
            int index = -1;
            if (MainActivity.pairedBleDevices.size() > 0) {
                int i = 0;
                for (BleDeviceEntry car : (Vector<BleDeviceEntry>) MainActivity.pairedBleDevices) {
                    if (car.carId == vehicleId) {
                        index = i;
                        break;
                    }
                    i++;
                }
            }
            if (index >= 0) {
                BleDeviceEntry car = (BleDeviceEntry) MainActivity.pairedBleDevices.get(index);
                car.jokerManConfirmed = confirmed;
                MainActivity.pairedBleDevices.set(index, car);
                AppSettings.saveSettings(MainActivity.instance);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Saves with the given context; setVehicleJokerMovingWithoutSave changes the same flag without
     * saving.
     */
    public static void setVehicleJokerMoving(Context context, boolean moving, int vehicleId) {
        Logger.logInfo("DS700APP-BLE", "BLE updateEditedActiveVehicleBLEFlagJokerMoving()  isChecked:" + moving);
        try {
            int index = -1;
            if (MainActivity.pairedBleDevices.size() > 0) {
                int i = 0;
                for (BleDeviceEntry car : (Vector<BleDeviceEntry>) MainActivity.pairedBleDevices) {
                    if (car.carId == vehicleId) {
                        index = i;
                        break;
                    }
                    i++;
                }
            }
            if (index >= 0) {
                BleDeviceEntry car = (BleDeviceEntry) MainActivity.pairedBleDevices.get(index);
                car.jokerMoving = moving;
                MainActivity.pairedBleDevices.set(index, car);
                AppSettings.saveSettings(context);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logWarning("DS700APP-BLE", "BLE updateEditedActiveVehicleBLEFlagJokerMoving() Exception: " + ex);
        }
    }

    /**
     * Queues the bond command "C0" with withResponse true, which startBleCommunication treats as a
     * bond. Because bondRequested is cleared here, startBleCommunication replaces the ID with
     * eight zero bytes and startBleAdvertising advertises characteristicUuid without password
     * data. The fallback below only keeps the ID non-null, since startBleCommunication returns at
     * once on a null ID.
     */
    public static void sendBond(Context context, int vehicleId) {
        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_Bond()");
        byte[] centralId = parseHexToBytes(getCentralIdForVehicleId(vehicleId));
        if (centralId == null) {
            centralId = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        }
        bondRequested = false;
        commandBusy = false;
        // BLE Cmd C0 1 -------- xx xx xx xx xx xx xx xx
        sendBLEQueue(context, centralId, "C0        1---------", true);
    }

    /**
     * Picks one command per call, each on its own thread so the caller is not blocked. A stop is
     * sent when enabled is false, the vehicle is inactive, or neither joker nor pilot function is
     * on. Joker is sent when joker is on without man confirmation. Range is sent in every other
     * case, for example when the pilot function is on, or when joker is on and confirmed.
     */
    public static void notifyJokerEnabled(final int vehicleId, final boolean enabled) {
        boolean active = isVehicleActive(vehicleId);
        boolean pilotOn = isVehiclePilotFunctionEnabled(vehicleId);
        boolean jokerOn = isVehicleJokerEnabled(vehicleId);
        boolean jokerConfirmed = isVehicleJokerManConfirmed(vehicleId);

        Thread thread;
        // The flags are read for vehicleId on the calling thread when the choice is made. The
        // started thread sends nothing if MainActivity.instance is null by the time it runs.
        if (!enabled || !active || (!jokerOn && !pilotOn)) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    MainActivity activity = MainActivity.instance;
                    if (activity != null) {
                        sendPersistConnStop(activity, vehicleId);
                    }
                }
            });
            thread.start();
            thread.setName("BLE-updateEditedActiveVehicleBLEJokerEnabled-joker-" + System.currentTimeMillis());
        } else if (jokerOn && !jokerConfirmed) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    MainActivity activity = MainActivity.instance;
                    if (activity != null) {
                        sendJoker(activity, vehicleId);
                    }
                }
            });
            thread.start();
            thread.setName("BLE-updateEditedActiveVehicleBLEJokerEnabled-joker-" + System.currentTimeMillis());
        } else {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    MainActivity activity = MainActivity.instance;
                    if (activity != null) {
                        sendRange(activity, vehicleId);
                    }
                }
            });
            thread.start();
            thread.setName("BLE-updateEditedActiveVehicleBLEJokerEnabled-joker-" + System.currentTimeMillis());
        }
    }

    /**
     * True when any paired entry belongs to the active car; the entry's flags are not looked at.
     */
    public static boolean hasActiveVehicle() {
        int index = -1;
        if (MainActivity.pairedBleDevices.size() > 0) {
            int i = 0;
            for (BleDeviceEntry car : (Vector<BleDeviceEntry>) MainActivity.pairedBleDevices) {
                if (car.carId == MainActivity.getActiveCarId()) {
                    index = i;
                    break;
                }
                i++;
            }
        }
        return index >= 0;
    }

    /**
     * The text follows the connected field, not deviceInRange. Example: with joker enabled and a
     * connection, the joker message comes first, then one space, then the in-range message with
     * #vehicleName# replaced by the active car's name. With joker off, the prefix and the space
     * are left out.
     */
    public static String buildNotificationText(Context context) {
        boolean inRange = connected;
        isPilotFunctionEnabled();
        boolean jokerEnabled = isJokerEnabled();

        String status = "";
        if (jokerEnabled) {
            status = status + context.getResources().getString(com.obtera.ds.ds700app.R.string.STR_BLE_NOTIFICATION_JOKER_MESSAGE);
        }

        Resources res = context.getResources();
        String message = inRange
                ? res.getString(com.obtera.ds.ds700app.R.string.STR_BLE_NOTIFICATION_IN_RANGE_MESSAGE).replace("#vehicleName#", MainActivity.getActiveCarName())
                : res.getString(com.obtera.ds.ds700app.R.string.STR_BLE_NOTIFICATION_OUT_OF_RANGE_MESSAGE).replace("#vehicleName#", MainActivity.getActiveCarName());
        return status + (status.length() > 0 ? " " : "") + message;
    }


    /**
     * Address of the module being bonded, set by sendBondNew. While bonding, connects from other
     * already-bonded devices are ignored, and a connect from this address can set bleReady.
     */
    static String pairedMacAddress;
    static int state;
    static long lastStateChangeTime;
    /**
     * Bond slot chosen by sendBondDeleteAtIndex; its low byte goes into byte 1 of the "08"
     * command.
     */
    public static int selectedIndex = -1;
    /**
     * Channel id for the ongoing BLE notification and for the problem notification; the channel is
     * created with low importance when missing.
     */
    public static String channelId = "TytanBT";
    /**
     * Each direct sender stores its own number here, from 200 to 208, before it builds its
     * command.
     */
    public static int commandCode;
    public static boolean bleReady2;
    public static final byte[] PACKET_82 = {-126, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    public static final byte[] PACKET_8B = {-117, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    public static final byte[] PACKET_8D = {-115, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    public static final byte[] PACKET_8E = {-114, 2, 3, 4, 5, 6, 7, 8, 0, 9};

    // bt cycle clicks to internal state
    static int btCycleCount = 0;
    /**
     * Time of the last adapter cycle started from the disconnect handler; that handler requires
     * 60000 ms to have passed since this time.
     */
    static long lastBtCycleTime = 0;

    /**
     * Context stored by initBle, by updateBleStateForVehicleId when still null, and by
     * offOnBtInThisThread from appContext. It is used for permission checks, alias lookups, saving
     * pairing data, opening the GATT client and showing toasts.
     */
    static Context bleContext = null;
    static Context mainContext = null;

    /**
     * Holds at most one pending entry of [command, "1"/"0" response flag, central ID] while a
     * command runs, because sendBLEQueue refuses to add when it is not empty. fullBleReset,
     * clearCommandState and the disconnect path clear it.
     */
    static Vector commandQueue = new Vector();

    /**
     * Set when startBleCommunication begins; the disconnect log reports the elapsed time from it.
     */
    static long commandStartTime = 0;

    /**
     * Counter used only in log lines; runBackgroundTask increments it.
     */
    static int eventCounter = 0;
    public static Vector pendingDevices = new Vector();
    static BluetoothGattCharacteristic writeCharacteristic = null;
    static String deviceAddress = null;
    static long lastDisconnectTime = 0;
    static long lastWriteTime = 0;
    static boolean writePending = false;
    static long lastReadTime = 0;
    static boolean receiverRegistered = false;

    public static BroadcastReceiver bleReceiver = null;

    /**
     * Starts a new bond. It sets bondRequested, so startBleCommunication keeps the given central
     * ID and startBleAdvertising adds the password bytes to the advertisement. pairedMacAddress
     * lets the connect handler accept the one already-bonded device with that address. An
     * odd-length or null ID string falls back to eight zero bytes.
     */
    public static void sendBondNew(Context context, String phoneMac, String password, String centralBleMac) {
        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BondNew()");

        // parse the central ID hex string to bytes; if invalid, send zeros
        byte[] centralId = hexStringToBytesStrict(phoneMac);
        if (centralId == null) {
            centralId = new byte[8];
            for (int i = 0; i < 8; i++)
                centralId[i] = 0;
        }

        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BondNew() pCentralID: " + bytesToHex(centralId) + "   strCentralMAC: " + centralBleMac);

        centralPassword = password;
        pairedMacAddress = centralBleMac;
        bondRequested = true;
        sendBLEQueue(context, centralId, "C0        1---------", true);
    }

    /**
     * Returns the bleUse flag of the first entry for carId, as isDeviceActive does; false when no
     * entry matches.
     */
    public static boolean isVehicleActive(int carId) {
        int idx = -1;
        if (MainActivity.pairedBleDevices.size() > 0) {
            int i = 0;
            for (BleDeviceEntry paired : (Vector<BleDeviceEntry>) MainActivity.pairedBleDevices) {
                if (paired.carId == carId) {
                    idx = i;
                    break;
                }
                i++;
            }
        }
        if (idx >= 0) {
            return ((BleDeviceEntry) MainActivity.pairedBleDevices.get(idx)).bleUse;
        }
        return false;
    }

    /**
     * Needs a stored central ID; without one it returns before currentCommand is touched.
     * sendBlePacket builds the "CFD8" packet with "CF" in bytes 0 and 1, the four bytes decoded
     * from its fixed hex string in bytes 2 to 5, and zeros after them.
     */
    public static void sendCfd8Command(Context context, int carId) {
        commandCode = 207;
        String centralIdHex = getCentralIdForVehicleId(carId);
        if (centralIdHex == null) return;
        parseHexToBytes(centralIdHex);
        // Find device among previously connected
        BluetoothDevice d = getConnectedDeviceForVehicleId(carId);
        if (d != null) {
            currentCommand = "CFD8                ";
            commandStep = 0;
            sendBlePacket(d);
        } else {
            sendPersistConnStart(context, carId);
        }
    }

    /**
     * Reads two hex digits per byte and ignores a trailing odd digit, so "0aF" gives {0x0A}. Null
     * gives null. An invalid pair stops the loop, and the array is returned with the remaining
     * bytes still zero.
     */
    public static byte[] parseHexToBytes(String hex) {
        byte[] result = null;
        if (hex == null) return null;
        try {
            int len = hex.length() / 2;
            result = new byte[len];
            for (int i = 0; i < len; i++) {
                String part = hex.substring(i * 2, i * 2 + 2);
                result[i] = (byte) (Integer.parseInt(part, 16) & 0xff);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "BLE getBytes() Exception:" + ex);
        }
        return result;
    }

    /**
     * Command "11": sendBlePacket copies cmdConfirm over bytes 0 to 9 and adds no app version.
     */
    public static void sendBle11Command(Context context, int carId) {
        commandCode = 208;
        String centralIdHex = getCentralIdForVehicleId(carId);
        if (centralIdHex == null) return;
        parseHexToBytes(centralIdHex);
        BluetoothDevice d = getConnectedDeviceForVehicleId(carId);
        if (d != null) {
            currentCommand = "11        ----------";
            commandStep = 0;
            sendBlePacket(d);
        } else {
            sendPersistConnStart(context, carId);
        }
    }

    /**
     * Differs from parseHexToBytes in that an odd length gives null. A null string throws inside
     * the try and also gives null. Example: "0A1B" gives {0x0A, 0x1B}.
     */
    public static byte[] hexStringToBytesStrict(String hex) {
        byte[] out = null;
        try {
            int len = hex.length();
            if (len % 2 != 0) return null;
            out = new byte[len / 2];
            for (int i = 0; i < len / 2; i++) {
                int hi = Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
                out[i] = (byte) (hi & 0xff);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "BLE getBytesFronHexString() Exception:" + ex);
        }
        return out;
    }

    /**
     * Public wrapper that sends the host request "D1" only to a device that is already connected;
     * there is no connection fallback.
     */
    public static void sendGetHost(Context context, int carId) {
        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_getHost() public");
        try {
            BluetoothDevice d = getConnectedDeviceForVehicleId(carId);
            if (d != null) {
                sendGetHost(d);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Looks up the central ID hex string of the paired device for the given vehicle
    public static String getCentralIdForVehicleId(int carId) {
        // Returns null when the paired list or MainActivity.cars is empty, or when no entry has
        // this car id; the senders treat null as "do not send". The found index, or -1, is also
        // left in connectCount.
        Logger.logInfo("DS700APP-BLE", "BLE getCentralIDForVehicleID() for carID:" + carId);
        String centralId = null;
        try {
            if (MainActivity.pairedBleDevices.size() == 0) {
                Logger.logInfo("DS700APP-BLE", "BLE getCentralIDForVehicleID() MainActivity.vPairedBLEDevices.size() == 0, return");
                return null;
            }
            if (MainActivity.cars.size() == 0) {
                Logger.logInfo("DS700APP-BLE", "BLE getCentralIDForVehicleID() MainActivity.cars.size() == 0, return");
                return null;
            }
            // find index of vehicle with given carId
            int idx = -1;
            for (int i = 0; i < MainActivity.pairedBleDevices.size(); i++) {
                BleDeviceEntry paired = (BleDeviceEntry) MainActivity.pairedBleDevices.get(i);
                if (paired.carId == carId) {
                    idx = i;
                    break;
                }
            }
            connectCount = idx;
            String carName = null;
            if (idx >= 0) {
                BleDeviceEntry paired = (BleDeviceEntry) MainActivity.pairedBleDevices.get(idx);
                centralId = paired.centralId;
                carName = MainActivity.getCarNameById(paired.carId);
            }
            Logger.logInfo("DS700APP-BLE", "BLE getSNForVehicleID() idx: " + idx + "   strCentralID: " + centralId + "  vehicleName: " + carName);
            return centralId;
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "BLE getSNForVehicleID() Exception: " + ex);
            return centralId;
        }
    }


    /**
     * Sends "C7" directly only when the device is connected and the GATT server and characteristic
     * both exist. Otherwise the persistent-connection flow starts, and the C4 follow-up in
     * onGattServerDescriptorWrite sends "C7" if joker is on without man confirmation.
     */
    public static void sendJoker(Context context, int carId) {
        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_Joker() vehicleID:" + carId);
        commandCode = 203;
        commandBusy = false;

        String centralIdHex = getCentralIdForVehicleId(carId);

        if (centralIdHex == null) return;
        parseHexToBytes(centralIdHex);

        // Try to use existing connection
        BluetoothDevice d = getConnectedDeviceForVehicleId(carId);
        if (d != null && gattCharacteristic != null && gattServer != null) {
            currentCommand = "C7        ----------";
            commandStep = 0;
            sendBlePacket(d);
        } else {
            // connect via persistent connection with queued command

            sendPersistConnStart(context, carId);
        }
    }

    /**
     * Starts from getName() and replaces it with the result of the hidden getAliasName method,
     * found by reflection. A missing permission is only logged. On an exception, whatever name was
     * obtained so far is returned, or "" if none was.
     */
    static String getDeviceAliasName(BluetoothDevice device) {
        String deviceName = "";
        try {
            int perm = ContextCompat.checkSelfPermission(bleContext, Manifest.permission.BLUETOOTH_CONNECT);
            if (perm != PackageManager.PERMISSION_GRANTED) {
                Logger.logInfo("DS700APP-BLE", "BLE getDeviceAlias getDeviceAlias() missing permission BLUETOOTH_CONNECT");
            }
            deviceName = device.getName();
            Method m = device.getClass().getMethod("getAliasName");
            if (m != null) {
                deviceName = (String) m.invoke(device);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return deviceName;
    }

    /**
     * Sends "C2" only while a module is connected to the server (commandSent) and connectedDevice
     * is set; there is no fallback. sendBlePacket replaces the whole packet with the "CA" manual
     * template and then sets bytes 10 and 11.
     */
    public static void sendJokerManual(Context context, int carId) {
        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_JokerManual()");
        commandBusy = false;
        try {
            String centralHex = getCentralIdForVehicleId(carId);
            Logger.logInfo("DS700APP-BLE", "BLE sendBLE_JokerManual() strCentralID: '" + centralHex + "'");
            if (centralHex == null) return;
            parseHexToBytes(centralHex);
            if (commandSent && connectedDevice != null) {
                currentCommand = "C2        3-----1---";
                commandStep = 0;
                sendBlePacket(connectedDevice);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "BLE sendBLE_JokerManual() Exception: " + ex);
        }
    }

    /**
     * Reads specialOptionEnabled of the first entry for carId; false when none matches.
     * isExtraOptionEnabled, isOptionEnabled and isAdvancedOptionEnabled follow the same pattern
     * for their flags.
     */
    public static boolean isSpecialOptionEnabled(int carId) {
        int idx = -1;
        if (MainActivity.pairedBleDevices.size() > 0) {
            int i = 0;
            for (BleDeviceEntry paired : (Vector<BleDeviceEntry>) MainActivity.pairedBleDevices) {
                if (paired.carId == carId) {
                    idx = i;
                    break;
                }
                i++;
            }
        }
        if (idx >= 0) {
            return ((BleDeviceEntry) MainActivity.pairedBleDevices.get(idx)).specialOptionEnabled;
        }
        return false;
    }

    /**
     * Without an active car, it only sends the stop command "CB" to an already connected device.
     * With an active car, it needs the device, characteristic and server, otherwise it starts the
     * persistent connection; then "C7" goes out unless the repeat check drops it. lastSendTime is
     * updated only when the end is reached.
     */
    public static void sendJokerInBackground(Context context, int vehicleId) {
        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_Joker_InBackground() vehicleIdx:" + vehicleId);
        BleLogUtils.log("BLE sendBLE_Joker_InBackground()");
        String centralIdHex = getCentralIdForVehicleId(vehicleId);
        if (centralIdHex == null) return;
        parseHexToBytes(centralIdHex);
        if (!hasActiveCar(bleContext)) {
            BluetoothDevice d = getConnectedDeviceForVehicleId(vehicleId);
            if (d == null) return;
            currentCommand = "CB        ----------";
            commandStep = 0;
            sendBlePacket(d);
        } else {
            BluetoothDevice d = getConnectedDeviceForVehicleId(vehicleId);
            if (d == null || gattCharacteristic == null || gattServer == null) {
                sendPersistConnStart(context, vehicleId);
                return;
            }
            long now = System.currentTimeMillis();
            // Repeats within 500 ms are dropped only on the single device model that the build
            // check matches; on other models every call sends.
            if (now - lastSendTime < 500L && isMotorolaXt1572()) {
                // ignore duplicates
                return;
            }
            currentCommand = "C7        ----------";
            commandStep = 0;
            sendBlePacket(d);
        }
        lastSendTime = System.currentTimeMillis();
    }

    public static boolean isExtraOptionEnabled(int carId) {
        int idx = -1;
        if (MainActivity.pairedBleDevices.size() > 0) {
            int i = 0;
            for (BleDeviceEntry paired : (Vector<BleDeviceEntry>) MainActivity.pairedBleDevices) {
                if (paired.carId == carId) {
                    idx = i;
                    break;
                }
                i++;
            }
        }
        if (idx >= 0) {
            return ((BleDeviceEntry) MainActivity.pairedBleDevices.get(idx)).extraOptionEnabled;
        }
        return false;
    }


    /**
     * sendBlePacket rewrites the flag bytes of "CA        0-1-------". Byte 11 is '-' and byte 12
     * is '1', so byte 10 becomes '0' and byte 11 the value 2. Bytes 14 and 15 become 0, and bytes
     * 12 and 13 then carry the app version.
     */
    public static void sendCommandCA(Context context, int carId) {
        commandCode = 200;
        commandBusy = false;
        String centralIdHex = getCentralIdForVehicleId(carId);
        if (centralIdHex == null) return;
        parseHexToBytes(centralIdHex);
        BluetoothDevice d = getConnectedDeviceForVehicleId(carId);
        if (d != null) {
            currentCommand = "CA        0-1-------";
            commandStep = 0;
            sendBlePacket(d);
        } else {
            sendPersistConnStart(context, carId);
        }
    }

    public static boolean isOptionEnabled(int carId) {
        int idx = -1;
        if (MainActivity.pairedBleDevices.size() > 0) {
            int i = 0;
            for (BleDeviceEntry paired : (Vector<BleDeviceEntry>) MainActivity.pairedBleDevices) {
                if (paired.carId == carId) {
                    idx = i;
                    break;
                }
                i++;
            }
        }
        if (idx >= 0) {
            return ((BleDeviceEntry) MainActivity.pairedBleDevices.get(idx)).optionEnabled;
        }
        return false;
    }

    // -------------------- PasswordChange --------------------
    public static void sendPasswordChange(Context context, int carId, int index) {
        // The index goes into bytes 1 to 3, least significant first: 0x123456 gives 56 34 12.
        // Nothing is sent, and no connection is started, unless the device, characteristic and
        // server all exist.
        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_PasswordChange() " + String.format("%06X", index));
        BluetoothDevice d = getConnectedDeviceForVehicleId(carId);
        if (d != null) {
            try {
                if (gattCharacteristic != null && gattServer != null) {
                    currentCommand = "7E        ----------";
                    commandStep = 0;
                    bleCommandIndex = index;
                    sendBlePacket(d);
                }
            } catch (Exception ex) {
                Logger.logInfo("DS700APP-BLE", "BLE sendBLE_getHost() Exception: " + ex);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns the position of the first entry for carId, or -1 when there is none. With the
     * adapter on and the entry's address missing from the system's bonded list, it also returns -1
     * although the entry exists. With the adapter off, isBondedInSystem reports true, so the index
     * is kept.
     */
    public static int getPairedIndexForVehicleId(Context context, int carId) {
        int idx = -1;
        try {
            // Try get BT adapter
            if (bluetoothAdapter == null) {
                bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter = bluetoothManager.getAdapter();
            }
            if (MainActivity.pairedBleDevices.size() > 0) {
                int i = 0;
                BleDeviceEntry target = null;
                for (BleDeviceEntry paired : (Vector<BleDeviceEntry>) MainActivity.pairedBleDevices) {
                    if (paired.carId == carId) {
                        idx = i;
                        target = paired;
                        break;
                    }
                    i++;
                }
                if (idx >= 0) {
                    if (target != null) {
                        boolean paired = isBondedInSystem(target.address);
                        if (bluetoothAdapter.isEnabled() && !paired) {
                            // not paired in the system
                            return -1;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "BLE getPairedIndexForVehicleID()  Exception:" + ex.toString());
        }
        return idx;
    }

    // -------------------- PersistConnection --------------------
    public static void sendPersistConnStart(Context context, int carId) {
        // Fallback for most senders. With a live connection, "C4" is notified at once. Otherwise
        // the start is queued with withResponse false, which startBleCommunication reads as a
        // non-bond command: the phone advertises the UUID built from this central ID, and "C4"
        // goes out when the module subscribes.
        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_PersistConn_Start()");
        String centralIdHex = getCentralIdForVehicleId(carId);
        if (centralIdHex == null) return;
        byte[] centralIdBytes = parseHexToBytes(centralIdHex);

        BluetoothDevice d = getConnectedDeviceForVehicleId(carId);
        // The C4 start is sent directly only when the device, characteristic and server all exist;
        // the queued path rebuilds the server through initBleService.
        if (d != null && gattCharacteristic != null && gattServer != null) {
            currentCommand = "C4        ----------";
            commandStep = 0;
            sendBlePacket(d);
        } else {
            // queue persist start
            sendBLEQueue(context, centralIdBytes, "C4        ----------", false);
        }
    }

    public static boolean isAdvancedOptionEnabled(int carId) {
        int idx = -1;
        if (MainActivity.pairedBleDevices.size() > 0) {
            int i = 0;
            for (BleDeviceEntry paired : (Vector<BleDeviceEntry>) MainActivity.pairedBleDevices) {
                if (paired.carId == carId) {
                    idx = i;
                    break;
                }
                i++;
            }
        }
        if (idx >= 0) {
            return ((BleDeviceEntry) MainActivity.pairedBleDevices.get(idx)).advancedOptionEnabled;
        }
        return false;
    }

    /**
     * Sends the stop command "CB" when the device is connected. Then, 100 ms later on a worker
     * thread, it cancels that connection, clears the services and closes the GATT server. With no
     * connected device, only the central ID lookup happens.
     */
    public static void sendPersistConnStop(Context context, int carId) {
        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_PersistConn_Stop() carID:" + carId);
        String centralIdHex = getCentralIdForVehicleId(carId);
        if (centralIdHex == null) return;
        parseHexToBytes(centralIdHex);
        BluetoothDevice d = getConnectedDeviceForVehicleId(carId);
        if (d != null) {
            currentCommand = "CB        ----------";
            commandStep = 0;
            sendBlePacket(d);
        }
        // Close GATT server after small delay
        if (d != null && gattServer != null) {
            final BluetoothDevice dev = d;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(100);
                        synchronized (BleController.class) { // one closing thread at a time
                            if (gattServer != null) {
                                Logger.logInfo("DS700APP-BLE", "BLE sendBLE_PersistConn_Stop() call mGattServer.close()");
                                if (dev != null) {
                                    Logger.logInfo("DS700APP-BLE", "BLE sendBLE_PersistConn_Stop() call mGattServer.cancelConnection() for " + getDeviceAliasName(dev));
                                    gattServer.cancelConnection(dev);
                                }
                                gattServer.clearServices();
                                gattServer.close();
                                gattServer = null;
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_PersistConn_Stop() Exception2:" + ex);
                    }
                }
            }).start();
        }
    }

    /**
     * Same as isVehicleActive: returns bleUse of the first entry for carId, or false.
     */
    public static boolean isDeviceActive(int carId) {
        int idx = -1;
        if (MainActivity.pairedBleDevices.size() > 0) {
            int i = 0;
            for (BleDeviceEntry paired : (Vector<BleDeviceEntry>) MainActivity.pairedBleDevices) {
                if (paired.carId == carId) {
                    idx = i;
                    break;
                }
                i++;
            }
        }
        if (idx >= 0) {
            return ((BleDeviceEntry) MainActivity.pairedBleDevices.get(idx)).bleUse;
        }
        return false;
    }

    /**
     * Range command "CC"; sendBlePacket marks the device in range and adds the app version. Unlike
     * sendJoker, it sends directly whenever the device is connected, without checking the server
     * and characteristic first.
     */
    public static void sendRange(Context context, int vehicleId) {
        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_Range() vehicleIdx:" + vehicleId);
        String centralIdHex = getCentralIdForVehicleId(vehicleId);
        if (centralIdHex == null) return;
        parseHexToBytes(centralIdHex);
        commandCode = 202;
        BluetoothDevice d = getConnectedDeviceForVehicleId(vehicleId);
        if (d != null) {
            currentCommand = "CC        ----------";
            commandStep = 0;
            sendBlePacket(d);
        } else {
            sendPersistConnStart(context, vehicleId);
        }
    }

    /**
     * Cancels notification id 1237, the one showBleNotification posts. On Android 8 and later it
     * returns without cancelling when the channel does not exist.
     */
    public static void hideNotification(Context context) {
        Logger.logInfo("DS700APP-BLE", "BLE hideNotificationBLE()");
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel = nm.getNotificationChannel(channelId);
                if (mChannel == null) {
                    Logger.logInfo("DS700APP-BLE", "BLE hideNotificationBLE() mChannel == null");
                    return;
                }
            }
            nm.cancel(1237);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // -------------------- Status --------------------
    public static void sendStatus(Context context, int vehicleId) {
        // Status command "CFD7". sendBlePacket builds it like "CFD8", but with its own four-byte
        // hex string in bytes 2 to 5.
        Logger.logDebug("DS700APP-BLE", "BLE sendBLE_Status()");
        commandCode = 206;
        commandBusy = false;
        String centralIdHex = getCentralIdForVehicleId(vehicleId);
        if (centralIdHex == null) return;
        parseHexToBytes(centralIdHex);
        BluetoothDevice d = getConnectedDeviceForVehicleId(vehicleId);
        if (d != null) {
            currentCommand = "CFD7                ";
            commandStep = 0;
            sendBlePacket(d);
        }
        else
        {
            // Queue-based behavior
            sendPersistConnStart(context, vehicleId);

        }
    }

    /**
     * Stores the context used later for permission checks. On the Huawei model that isHuaweiPra
     * matches, it exits early when Bluetooth is off, leaving multiAdvertisementSupported at its
     * previous value.
     */
    public static void initBle(Context context) {
        Logger.logInfo("DS700APP-BLE", "BLE init()");
        bleContext = context;
        try {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
            // bluetoothManager and bluetoothAdapter have already been refreshed when this early
            // return is taken.
            if (isHuaweiPra() && !bluetoothAdapter.isEnabled()) {
                Logger.logInfo("DS700APP-BLE", "BLE init() Huawei_P9Lite, BT adapter is off, return");
                return;
            }
            multiAdvertisementSupported = false;
            multiAdvertisementSupported = bluetoothAdapter.isMultipleAdvertisementSupported();
            // On the model that the manufacturer/model check matches, support is forced to true
            // whatever the adapter reports.
            if (isHuaweiPra()) multiAdvertisementSupported = true;
            Logger.logInfo("DS700APP-BLE", "BLE init() " + "is_MultipleAdvertisementSupported(): " + multiAdvertisementSupported);
            // Without multi-advertisement support, range status is cleared; that also recomputes
            // connected and refreshes the notification.
            if (!multiAdvertisementSupported) {
                updateDeviceInRangeStatus(false);
            }
            debugPrintPairedDevices();
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logWarning("DS700APP-BLE", "BLE init() Exception: " + ex.toString());
            // Any failure during init leaves multiAdvertisementSupported false.
            multiAdvertisementSupported = false;
        }
    }

    /**
     * Command "CA        01--------": byte 11 is '1', so sendBlePacket sets byte 10 to '0' and
     * byte 11 to the value 1, zeroes bytes 14 and 15 and adds the version.
     */
    public static void sendCa01Command(Context context, int vehicleId) {
        String centralIdHex = getCentralIdForVehicleId(vehicleId);
        if (centralIdHex == null) return;
        parseHexToBytes(centralIdHex);
        commandCode = 201;
        commandBusy = false;
        BluetoothDevice d = getConnectedDeviceForVehicleId(vehicleId);
        if (d != null) {
            currentCommand = "CA        01--------";
            commandStep = 0;
            sendBlePacket(d);
        } else {
            sendPersistConnStart(context, vehicleId);
        }
    }

    /**
     * Copy of the sensor bytes passed to the add-sensor sender. sendBlePacket copies up to 19 of
     * them after the first byte of the "0A" command.
     */
    static byte[] kaipuleSensorData;
    /**
     * When set, an unbonded GATT connection from pairedMacAddress during bonding sets bleReady.
     */
    public static boolean pairLoopRunning;
    public static boolean advertising2;
    public static boolean active = true;
    /**
     * Copied over bytes 0 to 9 of the "0E" command.
     */
    public final static byte[] getConfigFrame = {114, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    public final static byte[] cmdBytes4 = {115, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    /**
     * Only its first byte is used, as byte 0 of the "0B" command.
     */
    public final static byte[] cmdBondList = {-126, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    /**
     * Only its first byte is used, as byte 0 of the "12" command.
     */
    public final static byte[] getBatteryAndRssiStartFrame = {-115, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    /**
     * UI callback. onRefresh follows most state changes. onModuleEvent is raised with 1 after a
     * pairing is saved, with 2 after an "ER:" reply or a 0x8C cancel, and with 4 when the bonded
     * target device connects. onDataReceived receives the raw 20-byte replies.
     */
    public static BleStateListener stateListener = null;
    static long connectStartTime2;

    /**
     * Rebuilds the peripheral: resetBle closes any old server and stops advertising, then the
     * service is built, the server opened and the service added. Advertising starts later, from
     * onGattServerServiceAdded. If the server cannot be opened, the adapter is cycled. If
     * onServiceAdded does not arrive within 1 s, the watchdog from startTimeoutOffOnBt cycles the
     * adapter.
     */
    public static void initBleService(Context context) {
        Logger.logInfo("DS700APP-BLE", "BLE initBLEService()");

        BleLogUtils.log("initBLEService()");
        try {
            Logger.logInfo("DS700APP-BLE", "BLE initBLEService() call resetBLE()");
            resetBle();

            // The characteristic carries characteristicUuid, the descriptor added below
            // descriptorUuid. The permissions switch on bondRequested and commandBusy, read
            // after resetBle() has run.
            gattCharacteristic = new BluetoothGattCharacteristic(characteristicUuid,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    bondRequested && commandBusy
                            ? BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE
                            : BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED | BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED);
            // The descriptor needs an encrypted link for reads and writes whatever the bond flags
            // are, unlike the characteristic above.
            int permissions = BluetoothGattDescriptor.PERMISSION_READ_ENCRYPTED | BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED;
            BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(descriptorUuid, permissions);
            gattCharacteristic.addDescriptor(descriptor);
            // The descriptor value is preset to the enable-notification value, and
            // onDescriptorReadRequest returns it to readers.
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

            gattService = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            gattService.addCharacteristic(gattCharacteristic);

            // A null manager or adapter shows a toast and returns with gattServer null;
            // startBleCommunication then reports this through the listener.
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                bluetoothAdapter = bluetoothManager.getAdapter();
            } else {
                Logger.logInfo("DS700APP-BLE", "BLE mBluetoothManager is null, return ...");
                Toast.makeText(context, "mBluetoothManager is null ...", Toast.LENGTH_SHORT).show();
                return;
            }
            if (bluetoothAdapter == null) {
                Logger.logInfo("DS700APP-BLE", "BLE mBluetoothAdapter is null, return ...");
                Toast.makeText(context, "mBluetoothAdapter is null ...", Toast.LENGTH_SHORT).show();
                return;
            } else if (!bluetoothAdapter.isMultipleAdvertisementSupported()
                && !isHuaweiPra()
                    ) {
                // Chipsets without multi-advertisement support stop here with gattServer null,
                // except the model that the manufacturer/model check matches.
                Logger.logInfo("DS700APP-BLE", "Multi advertising not supported by chipset ...");
                return;
            }

            initGattServerCallback();
            initGattCallback();
            Logger.logInfo("DS700APP-BLE", "BLE initBLEService() call openGattServer()");

            gattServer = bluetoothManager.openGattServer(context, serverCallback);

            if (gattServer == null) {
                Logger.logInfo("DS700APP-BLE", "BLE initBLEService() mGattServer == null");
                BleLogUtils.log("BLE initBLEService() mGattServer == null");

                Logger.logInfo("DS700APP-BLE", "BLE call offOnBTInThisThread() 5");
                // A null server from openGattServer is handled by cycling the adapter on this
                // thread, subject to the cycle's 60 s limit.
                offOnBtInThisThread();

                return;
            }
            // Set before addService so the 1 s watchdog can tell whether onServiceAdded has
            // arrived; onGattServerServiceAdded clears it.
            waitingForServiceAdded = true;

            Logger.logInfo("DS700APP-BLE", "BLE initBLEService() mGattServer.getServices().size(): " + gattServer.getServices().size());
            if (gattServer.getServices().size() > 0) {
                for (int i = 0; i < gattServer.getServices().size(); i++) {
                    Logger.logInfo("DS700APP-BLE", "BLE initBLEService() Service[" + i + "]: " + gattServer.getServices().get(i).toString());
                }
            }
            Logger.logInfo("DS700APP-BLE", "BLE initBLEService() call addService()");
            boolean status = gattServer.addService(gattService);
            // A false result is only logged. Unless onServiceAdded still arrives and clears the
            // flag, the watchdog started next cycles the adapter after 1 s.
            if (!status) {
                BleLogUtils.log("BLE initBLEService() - error mGattServer.addService(), " + System.currentTimeMillis());

            }
            startTimeoutOffOnBt();

        } catch (Exception exception) {
            exception.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "BLE initBLEService() EXCEPTION:" + exception.toString());

            BleLogUtils.log("BLE initBLEService() EXCEPTION:" + exception.toString());
        }
    }

    /**
     * Sends command "CFD6" to the device stored for vehicleId. It returns with nothing sent when
     * that vehicle has no central id. With no current connection it calls sendPersistConnStart
     * instead of sending directly.
     */
    public static void sendDeviceCommand(Context context, int vehicleId) {
        commandCode = 205;
        BleController.commandBusy = false;
        String centralId = getCentralIdForVehicleId(vehicleId);
        if (centralId == null) {
            return;
        }
        parseHexToBytes(centralId);
        BluetoothDevice connectedDevice = getConnectedDeviceForVehicleId(vehicleId);
        if (connectedDevice != null) {
            //Send command if device is connected ...
            currentCommand = "CFD6                ";
            commandStep = 0;
            sendBlePacket(connectedDevice);
        } else {
            sendPersistConnStart(context, vehicleId);
        }
    }

    static void initAdvertiseCallback() {
        // A fresh callback is created before each startAdvertising, and resetBle stops advertising
        // with the current instance. The failure handler maps the error code to a label for the
        // log and, for too many advertisers, shows a throttled toast before the shared recovery.
        advertiseCallback = new AdvertiseCallback() {
            @Override
            public void onStartFailure(int errorCode) {
                super.onStartFailure(errorCode);
                BleLogUtils.log("AdvertiseCallback onStartFailure(), " + System.currentTimeMillis() + ", errorCode:" + errorCode);
                String str = "";
                switch (errorCode) {
                    case AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED:
                        str += "STR_NOT_ADVERTISING_ALREADY_STARTED";

                        break;
                    case AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE:
                        str += "STR_NOT_ADVERTISING_DATA_TOO_LARGE";
                        break;
                    case AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
                        str += "STR_ADVERTISING_UNSUPPORTED";
                        break;
                    case AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR:
                        str += "STR_NOT_ADVERTISING_INTERNAL_ERROR";
                        break;
                    case AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
                        str += "STR_NOT_ADVERTISING_TOO_MANY_ADVERTISERS";
                        try {
                            Context context = appContext;
                            if (context != null) {
                                long now = System.currentTimeMillis();
                                // Limits the toast to once per 60000 ms (one minute).
                                // lastAdvertiserToastTime is updated only when a toast is actually shown.
                                if (now - lastAdvertiserToastTime > 60000L) {
                                    lastAdvertiserToastTime = now;
                                    String message = appContext.getString(R.string.STR_BLE_TO_MANY_ADVERTISERS);
                                    message = message.replace("#appName#", appContext.getString(R.string.app_name));

                                    Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        break;
                    default:
                        Logger.logInfo("DS700APP-BLE", "Unhandled error: " + errorCode);
                        str += "STR_NOT_ADVERTISING_UNHANDLED_ERROR";
                        break;
                }
                Logger.logInfo("DS700APP-BLE", "BLE AdvertiseCallback onStartFailure() errorCode: " + errorCode + "   " + str);
                Logger.logInfo("DS700APP-BLE", "BLE call offOnBTInThisThread() 1");
                // Bluetooth is cycled off and on for every error code, ALREADY_STARTED included,
                // on a thread of its own, as the cycle blocks for seconds and this runs on the
                // main thread. The flag is cleared, resetBle() runs and range status is set to
                // false meanwhile.
                new Thread(new Runnable() {
                    @Override
                    public void run() { offOnBtInThisThread(); }
                }).start();

                advertisingStarted = false;
                Logger.logInfo("DS700APP-BLE", "BLE mAdvCallback onStartFailure() call resetBLE()");
                resetBle();
                updateDeviceInRangeStatus(false);
            }

            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                super.onStartSuccess(settingsInEffect);
                Logger.logInfo("DS700APP-BLE", "BLE AdvertiseCallback onStartSuccess()");
                BleLogUtils.log("BLE AdvertiseCallback onStartSuccess()" + System.currentTimeMillis() + ", " + eventCounter);
                Logger.logInfo("DS700APP-BLE", " " + settingsInEffect.toString());
                // The listener is refreshed only when appContext has been set.
                try {
                    if (appContext != null) {
                        if (stateListener != null) {
                            stateListener.onRefresh();
                        }
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        };

    }

    public static void sendDeviceCommandAlt(Context context, int vehicleId) {
        commandCode = 204;
        BleController.commandBusy = false;
        String centralId = getCentralIdForVehicleId(vehicleId);
        if (centralId == null) {
            return;
        }
        parseHexToBytes(centralId);
        BluetoothDevice connectedDevice = getConnectedDeviceForVehicleId(vehicleId);
        if (connectedDevice != null) {
            //Send command if device is connected ...
            currentCommand = "CFD5                ";
            commandStep = 0;
            sendBlePacket(connectedDevice);
        } else {
            sendPersistConnStart(context, vehicleId);
        }
    }

    /**
     * Client-side callback for the connection the phone opens to the module during bonding. Only
     * connect, read and service discovery do real work: connect asks for high priority, discovery
     * finds the Device Name characteristic, and the read stores the name and sets it as the device
     * alias. The other events are only logged.
     */
    static void initGattCallback() {
        Logger.logInfo("DS700APP-BLE", "BLE initCallbacksGatt()");
        gattCallback = new BluetoothGattCallback() {
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                Logger.logInfo("DS700APP-BLE", "BluetoothGattCallback onCharacteristicChanged()");
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
                gattOnCharacteristicRead(gatt, characteristic, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                Logger.logInfo("DS700APP-BLE", "BluetoothGattCallback onCharacteristicWrite()");
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    gattOnConnected(gatt, status, newState);
                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    gattOnDisconnected(gatt, status, newState);
                } else {
                    Logger.logInfo("DS700APP-BLE", " other state ...");
                    BleLogUtils.log("onConnectionStateChange() - other state ..., " + System.currentTimeMillis() + ", " + eventCounter);
                }
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorRead(gatt, descriptor, status);
                Logger.logInfo("DS700APP-BLE", "BluetoothGattCallback onDescriptorRead()");
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
                Logger.logInfo("DS700APP-BLE", "BluetoothGattCallback onDescriptorWrite()");
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                super.onMtuChanged(gatt, mtu, status);
                Logger.logInfo("DS700APP-BLE", "BluetoothGattCallback onMtuChanged()");
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                super.onReadRemoteRssi(gatt, rssi, status);
                Logger.logInfo("DS700APP-BLE", "BluetoothGattCallback onReadRemoteRssi()");
            }

            @Override
            public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
                super.onReliableWriteCompleted(gatt, status);
                Logger.logInfo("DS700APP-BLE", "BluetoothGattCallback onReliableWriteCompleted()");
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                gattOnServicesDiscovered(gatt, status);
            }
        };
    }

    /**
     * Sends the host request "D1" when the server and characteristic exist. sendBlePacket clears
     * the whole buffer and puts back only "D1" in bytes 0 and 1. setVehicleHost stores the
     * module's 0xD1 reply.
     */
    static void sendGetHost(BluetoothDevice device) {
        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_getHost()");
        if (device != null) {
            try {
                if (gattCharacteristic != null) {
                    if (gattServer != null) {
                        currentCommand = "D1        ----------";
                        commandStep = 0;
                        sendBlePacket(device);
                    }
                }
            } catch (Exception exception) {
                Logger.logInfo("DS700APP-BLE", "BLE sendBLE_getHost() Exception: " + exception);
                exception.printStackTrace();
                return;
            }
        }
    }

    /**
     * Server-side callback. Characteristic writes go to handleCharacteristicWrite and descriptor
     * writes to onGattServerDescriptorWrite. Successful connects and disconnects go to
     * onGattServerConnected and onDisconnected, and service-added events to
     * onGattServerServiceAdded.
     */
    static void initGattServerCallback() {
        Logger.logInfo("DS700APP-BLE", "BLE initCallbacksGattServer()");
        serverCallback = new BluetoothGattServerCallback() {
            @Override
            public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
                Logger.logInfo("DS700APP-BLE", "onCharacteristicReadRequest() Value: " + Arrays.toString(characteristic.getValue()));

                int status = BluetoothGatt.GATT_SUCCESS;
                byte[] value = characteristic.getValue();
                // Read requests at a nonzero offset are refused with GATT_INVALID_OFFSET and no
                // value, so a value longer than one response cannot be read in parts.
                if (offset != 0) {
                    status = BluetoothGatt.GATT_INVALID_OFFSET;
                    value = null;
                }
                gattServer.sendResponse(device, requestId, status, offset, value);
            }

            @Override
            public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
                super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
                handleCharacteristicWrite(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
            }

            @Override
            public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
                super.onConnectionStateChange(device, status, newState);
                // A state change reported with a status other than success is only logged, and
                // onDisconnected is not called for it.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    String str = "";
                    if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                        onDisconnected(device, status, newState);
                    } else if (newState == BluetoothGatt.STATE_CONNECTED) {
                        onGattServerConnected(device, status, newState);
                    } else if (newState == BluetoothGatt.STATE_CONNECTING) {
                        str += "STATE_CONNECTING";
                        Logger.logInfo("DS700APP-BLE", str);
                    } else if (newState == BluetoothGatt.STATE_DISCONNECTING) {
                        str += "STATE_DISCONNECTED";
                        Logger.logInfo("DS700APP-BLE", str);
                    } else {
                        Logger.logInfo("DS700APP-BLE", "BLE !!! Error when connecting... status: " + status);
                        BleLogUtils.log("initCallbacksGattServer onConnectionStateChange() -  Error when connecting... status: " + status);

                    }

                    if (stateListener != null) {
                        stateListener.onRefresh();
                    }
                } else {
                    Logger.logInfo("DS700APP-BLE", "BLE BluetoothGattServerCallback onConnectionStateChange() NOT GATT_SUCCESS, status: " + status);
                }
            }

            @Override
            public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
                // The descriptor's value is sent back as the reply.
                super.onDescriptorReadRequest(device, requestId, offset, descriptor);
                Logger.logInfo("DS700APP-BLE", "onDescriptorReadRequest(): " + descriptor.getUuid());
                // The requested offset is echoed back together with the whole descriptor value.
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, descriptor.getValue());
            }

            @Override
            public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
                super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);
                onGattServerDescriptorWrite(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);
            }

            @Override
            public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
                super.onExecuteWrite(device, requestId, execute);
                Logger.logInfo("DS700APP-BLE", "onExecuteWrite()");
            }

            @Override
            public void onMtuChanged(BluetoothDevice device, int mtu) {
                super.onMtuChanged(device, mtu);
                Logger.logInfo("DS700APP-BLE", "onMtuChanged()");
            }

            @Override
            public void onNotificationSent(BluetoothDevice device, int status) {
                super.onNotificationSent(device, status);
                // Failed notifications are only logged; nothing is resent here.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Logger.logInfo("DS700APP-BLE", "onNotificationSent() fail ... status:" + status);
                    BleLogUtils.log("BLE onNotificationSent() fail ... status:" + status);
                }
            }

            @Override
            public void onServiceAdded(int status, BluetoothGattService service) {
                super.onServiceAdded(status, service);
                onGattServerServiceAdded(status, service);
            }
        };
    }


    /**
     * Sets one exact alarm at elapsed real time plus delayMs; it wakes the device, may fire while
     * idle, and broadcasts to JokerAlarmReceiver. The fixed request code and intent give the same
     * PendingIntent each time, so a new call replaces the pending alarm instead of adding another.
     * The receiver component is then enabled.
     */
    public static void scheduleJokerAlarm(Context context, long delayMs, boolean startNow, int newAlarmId) {
        Logger.logInfo("DS700APP-BLE", "BLE setAlarm() delayMs:" + delayMs);

        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            final Intent intentAlarm = new Intent(context, JokerAlarmReceiver.class);

            PendingIntent pendingIntentAlarm = PendingIntent.getBroadcast(context, 12331 /*requestCode*/, intentAlarm, PendingIntent.FLAG_IMMUTABLE);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                Logger.logInfo("DS700APP-BLE", "BLE setAlarm() canScheduleExactAlarms: " + alarmManager.canScheduleExactAlarms());
            }

            Logger.logInfo("DS700APP-BLE", "BLE setAlarm() - setExactAndAllowWhileIdle() ELAPSED_REALTIME_WAKEUP, delayMs:" + delayMs);

            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMs, pendingIntentAlarm);

            ComponentName receiver = new ComponentName(context, JokerAlarmReceiver.class);
            PackageManager pm = context.getPackageManager();

            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        } catch (SecurityException securityException) {
            // Without exact-alarm permission on Android 12 and later, the call throws
            // SecurityException, which is logged, and no alarm is set.
            securityException.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "BLE setAlarm() SecurityException:" + securityException.toString());
        } catch (Exception exception) {
            exception.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "BLE setAlarm() Exception:" + exception.toString());

            BleLogUtils.log("BLE setAlarm() Exception:" + exception.toString());
        }
    }

    /**
     * The context is not used; the answer comes only from MainActivity.getActiveCar().
     */
    public static boolean hasActiveCar(Context context) {
        return MainActivity.getActiveCar() != null;
    }

    /**
     * Sets the device alias through the hidden setAlias method, found by reflection. A null device
     * or name returns at once, and reflection failures are logged.
     */
    static void setDeviceAlias(BluetoothDevice mBluetoothDevice, String str) {
        try {
            if (mBluetoothDevice == null) {
                return;
            }
            if (str == null) {
                return;
            }
            Method method = mBluetoothDevice.getClass().getMethod("setAlias", new Class[]{String.class});
            if (method != null) {
                method.invoke(mBluetoothDevice, str);
            }
        } catch (NoSuchMethodException e2) {
            e2.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "NoSuchMethodException setDeviceName " + e2.toString());
        } catch (InvocationTargetException e3) {
            e3.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "InvocationTargetException setDeviceName " + e3.toString());
        } catch (IllegalAccessException e4) {
            e4.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "IllegalAccessException setDeviceName " + e4.toString());
        }
    }

    /**
     * True when the active car has a paired entry and, with the adapter on, that entry's address
     * is bonded in the system.
     */
    public static boolean isReady() {
        int carId = MainActivity.getActiveCarId();
        Context context = MainActivity.instance;
        int index = BleController.getPairedIndexForVehicleId(context, carId);
        if (index < 0) {
            return false;
        }
        return true;
    }

    // BLE controller: vehicle BLE settings, periodic background task, Bluetooth broadcasts,
    // pairing helpers, joker manual auth notification and byte/hex helpers.
    static String deviceName;
    public static int commandIndex;
    public static int pairedIndex = -1;
    public static boolean isScanning;
    static long lastCommandTime;
    public static long lastActivityTime;
    public static long lastEventTime;
    /**
     * While set, runBackgroundTask skips its pass, and an ACL connect from pairedMacAddress sets
     * bleReady.
     */
    public static boolean isBLEInPairMode;
    public static int commandCounter;
    public static final byte[] CMD_76 = {118, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    public static final byte[] CMD_7B = {123, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    public static final byte[] CMD_7C = {124, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    public static final byte[] CMD_7E = {126, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    public static final byte[] CMD_81 = {-127, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    public static final byte[] CMD_82 = {-126, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    public static final byte[] CMD_8E = {-114, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    static long lastRangeTime = 0L;
    /**
     * Receives the showBleProgressBar calls from lockScreenJustForMoment.
     */
    public static BleListener bleListener = null;
    /**
     * Set by sendBLEQueue when it starts a command, cleared by clearCommandState. While it is set,
     * sendBLEQueue queues or refuses new commands and runBackgroundTask counts toward a full
     * reset.
     */
    public static boolean isBLECommandStarted = false;
    public static Vector deviceList = new Vector<>();
    public static Vector scanResults = new Vector<>();
    static boolean isConnecting = false;
    static boolean isDisconnecting = false;
    static boolean isServiceDiscovered = false;
    public static BroadcastReceiver bluetoothReceiver = null;


    /**
     * Stores the module's host reply in the host bytes of carID's entry, and saves settings only
     * when something changed; a length difference also counts as a change. Nothing is stored when
     * the entry's host array or the reply is null.
     */
    public static void setVehicleHost(Context context, byte[] hostReply, int carID) {
        Logger.logInfo("DS700APP-BLE", "BLE setVehicleBLEHost()  hostReply: " + bytesToHexTrimmed(hostReply));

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
                //*** get
                BleDeviceEntry bleDevice = (BleDeviceEntry) MainActivity.pairedBleDevices.get(index);

                boolean isDifferent = false;


                if (bleDevice.host != null && hostReply != null) {
                    int checkLength = bleDevice.host.length;
                    if (bleDevice.host.length != hostReply.length) {
                        isDifferent = true;
                    }
                    if (hostReply.length < checkLength) {
                        checkLength = hostReply.length;
                    }

                    //*** fill BLE_DEVICE structure with zeros
                    for (int i = Math.max(checkLength - 1, 0); i < bleDevice.host.length; i++) {
                        bleDevice.host[i] = 0;
                    }

                    // Copies the incoming host shifted left by one: byte i+1 of hostReply goes to
                    // host[i], so the first input byte never reaches the stored host. Only
                    // checkLength-1 bytes are copied; e.g. stored length 8, input length 5 gives
                    // checkLength 5, copies input[1..4] into host[0..3] and host[4..7] were zeroed
                    // above.
                    for (int i = 0; i < checkLength - 1; i++) {
                        if (hostReply[i + 1] != bleDevice.host[i]) {
                            isDifferent = true;
                        }
                        bleDevice.host[i] = hostReply[i + 1];
                    }

                    // The logged text starts at host[1], one byte after the stored start, and ends
                    // with a zero byte.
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
                    // Saves with bleContext, not the context argument; if no context was stored
                    // yet, the save gets null.
                    AppSettings.saveSettings(bleContext);
                    BleStateListener listener = stateListener;
                    if (listener != null)
                        listener.onRefresh();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "BLE setVehicleBLEHost() Exception:" + e);
        }
    }

    /**
     * Runs one pass of the periodic check. Early returns come first, in this order: edit-screen
     * BLE switch off, BLE use off for the active car, adapter off on one model, no active car, a
     * bond in progress, less than about 3 s since the last pass, an adapter cycle running, the
     * pairing window open, or a command still running. Past these checks, it sends at most one
     * command for the active car.
     */
    public static void runBackgroundTask(Context context)
    {
        if(!EditCarFragment.bleConnectionEnabled) {
            Logger.logInfo("DS700APP-BLE", "=== BLE background_task() isBLEEnabled=false (edit vehicle), return");
            return;
        }

        Logger.logInfo("DS700APP-BLE", "=== BLE background_task()");


        // Vehicles and BLE entries are synchronized before any flag is read, so the checks below
        // see the current car list.
        MainActivity.synchronizeVehiclesAndBleDevices(context);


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



        if(!hasActiveCar(context))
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

        // Stored for sendBlePacket and for the disconnect restart, which both read appContext.
        appContext = context;

        long currentMsTime = System.currentTimeMillis();

        //*** restrict Joker periodicity each 3 seconds, or less
        long dt = currentMsTime - lastBackgroundRunTime;
        // The timestamp is stored only when the pass goes on. Example: passes at 0 ms and 2500 ms
        // leave it at 0, so a pass at 3000 ms runs.
        if(dt < 2999L) {
            Logger.logInfo("DS700APP-BLE", "=== BLE background_task() dt(" + dt + "ms) < JOKER_THREAD_PERIOD_MS, return");
            return;
        }
        lastBackgroundRunTime = currentMsTime;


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
            // row (about 9 s at the 3 s period) count as stuck and fullBleReset is called. Any run
            // with no command running resets the count to 0.
            if (isBLECommandStarted) {
                Logger.logInfo("DS700APP-BLE",  "BLE background_task() isBLECommandStarted==true, return");

               BleLogUtils.log("isBLECommandStarted in background_task, " + System.currentTimeMillis());

                //*** check, that commands aren't stopped (too much time without any operation)
                retryCount++;
                if(retryCount >= 3)//(3*3sec=9sec)
                {
                    retryCount = 0;
                    fullBleReset();
                }

                return;
            }
            else
            {
                retryCount = 0;
            }


            // initBle runs on each pass that gets this far, refreshing the adapter and the
            // advertising-support flag.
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

                    // Applies to an active car with BLE use and with pilot or joker on. If joker
                    // is on and not confirmed, the joker command is sent, except when the joker is
                    // moving and the wait since the last move has run out; then range is sent. A
                    // confirmed joker, or joker off, sends range.
                    if (isJokerFunction)
                    {
                        boolean isJokerMoving = isJokerMoving();
                        boolean isJokerManConfirm = isJokerManConfirmed();

                        if (isJokerMoving && !isJokerManConfirm) {
                            // notificationWait is in seconds and lastMoveTime in milliseconds.
                            // With a wait of 30, a move 10000 ms ago still sends the joker
                            // command, and one 40000 ms ago sends range.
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

            // An exception also clears bondInProgress, so a later pass is not blocked by a bond
            // that failed here.
            bondInProgress = false;

            BleLogUtils.log( "BLE background_task() Exception 1: " + e.toString());
        }
    }


    //*** true if a paired device with this MAC address exists
    public static boolean hasDeviceByAddress(String strDeviceMAC)
    {
        // Compares the stored addresses with the given one, ignoring case. An exception, for
        // example from a null stored address, gives false.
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


    /**
     * Sets jokerEnabled and marks isJokerFunctionSet; it neither saves settings nor sends anything
     * to the module.
     */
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
                Logger.logInfo("DS700APP-BLE", "BLE setVehicleBLEJokerFunction()  bleDevice.jokerEnabled = isFunctionEnabled = " + isFunctionEnabled);

                BleDeviceEntry bleDevice = (BleDeviceEntry) MainActivity.pairedBleDevices.get(index);
                bleDevice.jokerEnabled = isFunctionEnabled;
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
     * Handles Bluetooth broadcasts. A pairing request returns without acting. An ACL connect from
     * pairedMacAddress during pair mode sets bleReady. Name changes and disconnects are only
     * logged.
     */
    static void onBroadcastReceive(Context context, Intent intent) {

        Logger.logInfo("DS700APP-BLE", "= = = = = BLE broadcast_onReceive() = = = = = ");

        try {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
                String strName = intent.getExtras().getString(BluetoothDevice.EXTRA_NAME);
                Logger.logInfo("DS700APP-BLE", "BLE broadcast_onReceive() ACTION_NAME_CHANGED strName:" +  strName);
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {

                //*** here we don't send auto - pairing request.
                return;
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {

                Logger.logInfo("DS700APP-BLE", "BLE broadcast_onReceive() ACTION_ACL_CONNECTED intent.getExtras().size():" + intent.getExtras().size());
                Logger.logInfo("DS700APP-BLE", "BLE broadcast_onReceive() ACTION_ACL_CONNECTED intent.getExtras():" + intent.getExtras().toString());
                String strMAC = intent.getExtras().get(BluetoothDevice.EXTRA_DEVICE).toString();
                Logger.logInfo("DS700APP-BLE", "BLE broadcast_onReceive() ACTION_ACL_CONNECTED strMAC:" +  strMAC);

                if (isMacEqual(pairedMacAddress, strMAC) && isBLEInPairMode) {

                    bleReady = true;
                }

            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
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
        // Writes two uppercase hex digits and a space for each byte, including after the last one:
        // {0x0A, (byte) 0xFF} gives "0A FF ".
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString();
    }

    //*** INPUT: binary array
    //*** OUTPUT: string representation of array
    public static String bytesToHexSpaced(byte[] bytes) {

        // Gives the same output as bytesToHex.
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b));
        }

        return sb.toString();
    }

    //*** INPUT: binary array
    //*** OUTPUT: string representation of array
    public static String bytesToHexTrimmed(byte[] bytes) {
        // Like bytesToHex, but null gives "" and the trailing space is trimmed: {0x0A, (byte)
        // 0xFF} gives "0A FF".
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
        // Matches a reply whose bytes 0 and 1 are "CF" and whose bytes 2 to 5 equal the four bytes
        // decoded from the same hex string that sendBlePacket puts into the "CFD8" command. A
        // buffer shorter than 6 bytes throws and gives false.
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


    /**
     * Unlike setVehicleJokerMoving, this does not save settings.
     */
    public static void setVehicleJokerMovingWithoutSave(Context context, boolean isJokerMovingAfterConfirm, int carID) {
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

                bleDevice.jokerMoving = isJokerMovingAfterConfirm;

                //***update
                MainActivity.pairedBleDevices.set(index, bleDevice);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logWarning("DS700APP-BLE", "BLE setVehicleBLEJokerMovingFlag() Exception: " + e);
        }
    }


    /**
     * Changes jokerManConfirmed without saving, unlike setJokerManConfirmed.
     */
    public static void setVehicleJokerManConfirm(boolean isManConfirmed, int carID) {
        Logger.logInfo("DS700APP-BLE", "BLE setVehicleBLEJokerManConfirm()  isChecked:" + isManConfirmed);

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

                bleDevice.jokerManConfirmed = isManConfirmed;

                //***update
                MainActivity.pairedBleDevices.set(index, bleDevice);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * When disabling, it clears range status first, then stores the flag without saving or
     * rescheduling.
     */
    public static void setVehiclePilotFunctionWithoutSave(Context context, boolean isPilotFunctionEnabled, int carID) {
        Logger.logInfo("DS700APP-BLE", "BLE setVehicleBLEPilotFunction()  isFunctionEnabled:" + isPilotFunctionEnabled);

        try {
            if (!isPilotFunctionEnabled)
            {
                updateDeviceInRangeStatus(false);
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

                bleDevice.pilotFunctionEnabled = isPilotFunctionEnabled;

                //***update
                MainActivity.pairedBleDevices.set(index, bleDevice);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Stores bleUse only: no range update, no save and no task change, unlike setBleUseForVehicle.
     */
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
                bleDevice.bleUse = pIsBLEUse;

                //***update
                MainActivity.pairedBleDevices.set(index, bleDevice);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logWarning("DS700APP-BLE", "BLE setVehicleBLEUse()  Exception:" + e);
        }
    }


    /**
     * Colons are removed and case is ignored, so "aa:BB:cc:00:11:22" equals "AABBCC001122". A null
     * argument throws inside the try and gives false.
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
    public static void cancelBonding() {
        // Leaves pair mode, drops the bond and busy flags, and resets BLE, which stops advertising
        // and closes the GATT server.
        Logger.logInfo("DS700APP-BLE", "BLE cancelBond()");

        isBLEInPairMode = false;
        bondCommandPending = false;
        commandBusy = false;

        resetBle();
    }


    /**
     * Returns true when the adapter is off or on any exception. It returns false only when the
     * bonded list was read and holds no device with this address, ignoring case.
     */
    public static boolean isBondedInSystem(String strDeviceMAC) {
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
        // Acts on Android 8 and later only; older versions do nothing. The sound call is made
        // first. The notification follows 1 s later on a worker thread, on a vibrating
        // high-importance "Joker" channel created if missing, with id 1239 so it does not replace
        // the ongoing BLE notification (1237).
        Logger.logInfo("DS700APP-BLE", "BLE showJokerManualAuthNotification()");

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                if(AppSettings.playSoundInManAuthNotifications) {
                    AppSettings.initSoundPlayer(context);
                    AppSettings.playManAuthSound(context);
                }

                //***Start in back
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            Thread.sleep(1000);

                            String message = context.getResources().getString(com.obtera.ds.ds700app.R.string.STR_BLE_NOTIFICATION_JOKER_MANUAL_AUTH_MESSAGE);
                            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                            Intent mainIntent = new Intent(context, MainActivity.class);
                            PendingIntent contIntent = PendingIntent.getActivity(context, 0,
                                    mainIntent, PendingIntent.FLAG_IMMUTABLE);


                            NotificationChannel jokerChannel;
                            if (nm.getNotificationChannel("Joker") == null)//channel doesn't exists
                            {
                                jokerChannel = new NotificationChannel("Joker", "Joker", NotificationManager.IMPORTANCE_HIGH);
                                jokerChannel.enableVibration(true);
                                jokerChannel.setVibrationPattern(new long[]{100, 500, 200, 500, 200, 500, 200 });
                                nm.createNotificationChannel(jokerChannel);
                            }

                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Joker");
                            builder
                                    .setContentTitle("Joker")
                                    .setSmallIcon(com.obtera.ds.ds700app.R.drawable.icon_ble_joker_man_auth)
                                    .setContentText(message)
                                    .setContentIntent(contIntent)
                                    .setAutoCancel(true)
                                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                                    .setOngoing(false)

                                    .setGroup("com.obtera.ds.ble.BT_CONNECTION");


                            // Send the notification.

                            int NOTIFICATION_ID = 1239;
                            nm.notify(NOTIFICATION_ID, builder.build());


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
     * True when the car's device is currently connected over GATT.
     */
    public static boolean hasBluetoothDevice(int carID) {
        return getConnectedDeviceForVehicleId(carID) != null;
    }


    /**
     * Returns false when the adapter is off or the lookup throws.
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


    public static boolean connectionLost;
    public static int connectionState;

    /**
     * Built by createBleNotification and posted by showBleNotification under id 1237.
     */
    static Notification bleNotification = null;

    /**
     * Templates that sendBlePacket copies over bytes 0 to 9: cmdStartBond for "07",
     * cmdGetBondedStart for "03" and cmdDeletePeer for "10". The add-sensor and battery templates
     * supply only byte 0 of "0A" and "13".
     */
    public static final byte[] cmdStartBond = new byte[]{0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x02};
    public static final byte[] cmdAck = new byte[]{0x76, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x09};

    public static final byte[] cmdGetBondedStart = new byte[]{0x7B, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x09};
    public static final byte[] cmdAddSensorKaipule = new byte[]{(byte) 0X81, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x09};
    public static final byte[] cmdDeletePeer = new byte[]{(byte) 0X85, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x09};
    public static final byte[] cmdGetBatteryAndRssi = new byte[]{(byte) 0X8E, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x09};


    /**
     * Logs one line per paired entry: its address, central ID, car id and name, BLE use, and
     * whether it is connected now.
     */
    public static void debugPrintPairedDevices() {

        try {
            String strDebug = "";

            Logger.logInfo("DS700APP-BLE",
                    "debug_printLocalPairedDevicesList() vPairedBLEDevices.size():" + MainActivity.pairedBleDevices.size());

            if (MainActivity.pairedBleDevices.size() > 0) {
                Iterator<BleDeviceEntry> it = MainActivity.pairedBleDevices.iterator();
                int i = 0;
                while (it.hasNext()) {
                    BleDeviceEntry btDevice = it.next();

                    boolean bIsConnected = false;
                    if (getConnectedDeviceForVehicleId(btDevice.carId) != null) {
                        bIsConnected = true;
                    }

                    strDebug += "" +
                            "local_paired: [" + i + "]" + "  " +
                            btDevice.name + "  " +
                            btDevice.address + "  " +
                            btDevice.centralId + "  " +
                            "carID: " + btDevice.carId + "  " +
                            "carName: " + MainActivity.getCarNameById(btDevice.carId) + "  " +
                            "bleuse:" + btDevice.bleUse + "  " +
                            "isConnected:" + bIsConnected;
                    Logger.logInfo("DS700APP-BLE", strDebug);
                    strDebug = "";
                    i++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "debug_printLocalPairedDevicesList() Exception:" + e.toString());

        }
    }

    public static int packetIndex = -1;

    /**
     * The context is passed only to hasActiveCar, which does not use it, so a null context still
     * gives an answer.
     */
    static boolean canStartBle(Context context) {
        boolean bleUseOn = isBleUseEnabled();
        boolean bPilot = isPilotFunctionEnabled();
        boolean bJoker = isJokerEnabled();

        // BLE can start only with BLE use enabled and at least one of the pilot or joker functions
        // turned on. An active car must also be set.
        if (bleUseOn == false || (bPilot == false && bJoker == false)) {
            return false;
        }

        if (hasActiveCar(context) == false) {
            return false;
        }

        return true;
    }

    /**
     * Returns false when the adapter is off. If MainActivity is running, it also sets its app-code
     * skip flags and, when asked, opens the system enable dialog with request code 121. An
     * exception leaves the result true.
     */
    public static boolean checkBtAdapterOn(Context pContext, boolean bShowEnableDialog) {
        Logger.logInfo(MainActivity.LOG_TAG, "BLE checkBTAdapterOn()");

        Boolean result = true;

        try {
            if (bluetoothAdapter == null) {
                bluetoothManager = (BluetoothManager) pContext.getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter = bluetoothManager.getAdapter();
            }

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
                }
                result = false;
            }

        } catch (Exception e) {
            e.printStackTrace();

            Logger.logInfo("DS700APP-BLE", "BLE checkBTAdapterOn() Exception: " + e.toString());
        }

        return result;
    }

    /**
     * Case-insensitive exact match on both manufacturer and model. When it is true, advertising
     * support is assumed, and some paths stop early while the adapter is off.
     */
    public static boolean isHuaweiPra() {
        String manuf = Build.MANUFACTURER;
        String model = Build.MODEL;

        return manuf != null && manuf.equalsIgnoreCase("HUAWEI") && model != null && model.equalsIgnoreCase("PRA-LX1");
    }

    /**
     * Advertising power: 0 high, 1 medium, 2 low, 3 ultra low; any other value gives high.
     */
    public static int txPowerSetting;

    /**
     * Compared with AUTH_THROTTLE_SECOND before the joker authorisation notification is shown
     * again.
     */
    public static long lastAuthAttemptTime;

    /**
     * Uppercase hex of centralIdBytes, built by startBleCommunication; startBleAdvertising refuses
     * to start with fewer than 16 characters.
     */
    static String centralIdHexString;

    static boolean isPilotEnabled = false;

    /**
     * When the progress lock was last shown; the hide path waits until 800 ms after this time.
     */
    static long lockScreenShownTime;
    /**
     * Keeps the show path to a single hider thread at a time.
     */
    static boolean lockScreenThreadRunning = false;

    /**
     * Builds the settings and data, starts advertising, then starts the connection timeout.
     * Normally the advertised UUID embeds the central ID. During a bond command it is the same
     * UUID plus password bytes as manufacturer data when bondRequested is set, and
     * characteristicUuid otherwise.
     */
    static void startBleAdvertising() {
        Logger.logInfo("DS700APP-BLE", "BLE startAdvertising()");

        try {
            BleLogUtils.log("startAdvertising(), " + System.currentTimeMillis());

            boolean supported = bluetoothAdapter.isMultipleAdvertisementSupported();
            if (isHuaweiPra() == true) supported = true;
            if (supported == false) {
                Logger.logInfo("DS700APP-BLE", "BLE advertising is not available ...");
                BleLogUtils.log("startAdvertising() BLE advertising is not available ..." + System.currentTimeMillis());
            } else {

                int txPower;
                int advertiseMode = AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY;

                switch (txPowerSetting) {
                    case 0: {
                        txPower = AdvertiseSettings.ADVERTISE_TX_POWER_HIGH;
                        break;
                    }
                    case 1: {
                        txPower = AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM;
                        break;
                    }
                    case 2: {
                        txPower = AdvertiseSettings.ADVERTISE_TX_POWER_LOW;
                        break;
                    }
                    case 3: {
                        txPower = AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW;
                        break;
                    }
                    default: {
                        txPower = AdvertiseSettings.ADVERTISE_TX_POWER_HIGH;
                        break;
                    }
                }

                // Connectable, so the module can open a GATT connection. A timeout of 0 means no
                // advertising time limit, so startTimeoutTimer decides when to give up.
                AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder()
                        .setAdvertiseMode(advertiseMode).setTxPowerLevel(txPower).setConnectable(true).setTimeout(0);
                advertiseSettings = settingsBuilder.build();

                // Needs at least 16 hex characters, that is eight bytes, for the two UUID groups
                // built below.
                if (centralIdHexString == null || centralIdHexString.length() < 16) {
                    Logger.logInfo("DS700APP-BLE", "BLE startAdvertising() mCentralIDHexString error, return" + "   " + "mCentralIDHexString: " + centralIdHexString);
                    return;
                }

                Logger.logInfo("DS700APP-BLE", "BLE startAdvertising() mCentralIDHexString: " + centralIdHexString + "  " + "mCentralPasswordString: " + (centralPassword != null ? "***" : null));

                String strUUID;
                if (bondCommandPending == false) {
                    // Example: central ID hex "0123456789ABCDEF" gives the service UUID prefix
                    // followed by "0123-456789ABCDEF", so the last two UUID groups come from the
                    // ID.
                    strUUID = serviceUuid.toString().substring(0, 19) + centralIdHexString.substring(0, 4) + "-" + centralIdHexString.substring(4, 16);
                    Logger.logInfo("DS700APP-BLE", "BLE startAdvertising() strUUID: " + strUUID);
                } else {
                    if (bondRequested) {
                        Logger.logInfo("DS700APP-BLE", "BLE startAdvertising() isBondNewCommand");
                        strUUID = serviceUuid.toString().substring(0, 19) + centralIdHexString.substring(0, 4) + "-" + centralIdHexString.substring(4, 16);
                    } else {
                        strUUID = characteristicUuid.toString();
                    }
                }

                ParcelUuid pUuidTytan = ParcelUuid.fromString(strUUID);

                Logger.logInfo("DS700APP-BLE", "BLE startAdvertising() pUuidTytan.toString(): " + pUuidTytan.toString());

                if (bondCommandPending && bondRequested) {

                    // IS Bonding
                    byte[] passwordBytes = hexStringToBytesStrict(centralPassword);

                    // Six bytes under manufacturer id 0. With a password of at least three bytes,
                    // bytes 3 to 5 are replaced by its first three bytes; for example, password
                    // "A1B2C3D4" puts A1 B2 C3 there.
                    byte[] manufacturerBytes = new byte[]{0x00, 0x00, 0x01, 0x02, 0x03, 0x04};

                    if (passwordBytes != null && passwordBytes.length >= 3) {
                        for (int i = 0; i < 3; i++) {
                            manufacturerBytes[i + 3] = passwordBytes[i];
                        }
                    }

                    Logger.logInfo("DS700APP-BLE", "BLE startAdvertising() manufData: " + bytesToHex(manufacturerBytes));

                    AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder().addManufacturerData(0, manufacturerBytes).addServiceUuid(pUuidTytan);
                    advertiseData = dataBuilder.build();

                } else {
                    // NOT Bonding
                    AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder().addServiceUuid(pUuidTytan);
                    advertiseData = dataBuilder.build();
                }

                AdvertiseData.Builder dataBuilder2 = new AdvertiseData.Builder().setIncludeDeviceName(true);
                deviceNameAdvertiseData = dataBuilder2.build();

                try {
                    // A new callback is created right before starting, so resetBle can later stop
                    // this advertising with the same instance.
                    initAdvertiseCallback();

                    leAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
                    leAdvertiser.startAdvertising(advertiseSettings, advertiseData, advertiseCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.logInfo("DS700APP-BLE", "startAdvertising() Exception:" + e.toString());
                }

                // The timeout starts even if startAdvertising threw, so a failed start is still
                // cleaned up after about 2 s.
                startTimeoutTimer();
            }
        } catch (Exception e) {
            Logger.logInfo("DS700APP-BLE", "BLE startAdvertising() Exception: " + e.toString());
        }
    }


    /**
     * Rebuilds the notification from the current state and posts it under id 1237, replacing the
     * earlier one.
     */
    public static void showBleNotification(Context pContext) {
        Logger.logInfo("DS700APP-BLE", "BLE showBLENotification()");

        try {
            BleController.createBleNotification(pContext);
            android.app.NotificationManager notificationManager = (android.app.NotificationManager) pContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(1237, bleNotification);
        } catch (Exception e) {
            Logger.logInfo("DS700APP-BLE", "BLE showBLENotification() Exception: " + e);
        }

    }

    /**
     * The icon follows connected: the joker icon when not connected, the car-in-range icon when
     * connected. On Android 8 and later, a low-importance channel without badges is created if
     * missing. The notification is ongoing and not auto-cancelled.
     */
    public static void createBleNotification(Context pContext) {
        Logger.logInfo("DS700APP-BLE", "BLE createBLENotification()");

        String strNotificationMessage = buildNotificationText(pContext);

        boolean bIsConnected = BleController.connected;

        String strNotificationTitle = pContext.getResources().getString(R.string.STR_BLE_NOTIFICATION_TITLE);

        Intent myIntent = new Intent(pContext, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(pContext, 0, myIntent, PendingIntent.FLAG_IMMUTABLE);

        // BUILD NOTIFICATION
        NotificationCompat.Builder mBuilder = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager nm = (NotificationManager) pContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm.getNotificationChannel(channelId) == null) {
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel notificationChannel = new NotificationChannel(channelId, strNotificationTitle, importance);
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

    /**
     * Case-insensitive exact match on manufacturer and model. It gates the 500 ms repeat check and
     * the follow-ups to text replies.
     */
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

    /**
     * Posts a plain error notification that cancels itself when tapped and opens MainActivity. The
     * builder uses bleContext, while the notification manager comes from pContext.
     */
    static void showBtProblemNotification(Context pContext) {
        Logger.logInfo("DS700APP-BLE", "BLE showNotificationBTProblem");

        try {

            if (pContext != null) {
                PendingIntent pendingIntent = null;

                Intent myIntent = new Intent(pContext, MainActivity.class);
                pendingIntent = PendingIntent.getActivity(pContext, 0, myIntent, PendingIntent.FLAG_IMMUTABLE);

                int mNotificationId = commandTimeoutMs;
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(bleContext, channelId);

                mBuilder.setSmallIcon(R.drawable.ic_launcher);
                mBuilder.setContentTitle("BLE Peripheral");
                mBuilder.setContentText("BLE Error");
                mBuilder.setAutoCancel(true);
                mBuilder.setContentIntent(pendingIntent);
                mBuilder.setAutoCancel(true);

                android.app.NotificationManager notificationManager = (android.app.NotificationManager) pContext.getSystemService(Context.NOTIFICATION_SERVICE);
                // From Android 8 a notification needs a channel; the BLE notification's is created here if missing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(channelId) == null) {
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, pContext.getString(R.string.STR_BLE_NOTIFICATION_TITLE), NotificationManager.IMPORTANCE_LOW);
                    notificationChannel.enableVibration(false);
                    notificationChannel.setShowBadge(false);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                notificationManager.notify(mNotificationId, mBuilder.build());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears all command, queue and advertising state through fullBleReset.
     */
    public static void destroy() {
        Logger.logInfo("DS700APP-BLE", "BLE destroy()");

        fullBleReset();
    }

    // Keeps the lock screen state visible for at least 800 ms before releasing it.
    public static void lockScreenJustForMoment(boolean isVisible) {
        // Show: the bar is shown and the time noted, and a hider thread is started unless one is
        // running; it hides the bar after 800 ms. Hide: if 800 ms have passed since showing, the
        // bar is hidden now; otherwise a thread sleeps for the rest. Example: shown at 0 ms, hide
        // asked at 300 ms, hidden at about 800 ms.
        Logger.logDebug("DS700APP-BLE", "BLE lockScreenJustForMoment() isVisible: " + isVisible);

        if (MainActivity.instance != null) {
            BleListener screenLock = bleListener;
            if (screenLock != null) {
                Thread thread;
                if (isVisible) {
                    screenLock.showBleProgressBar(isVisible, false);
                    lockScreenShownTime = System.currentTimeMillis();
                    if (lockScreenThreadRunning) {
                        return;
                    }
                    lockScreenThreadRunning = true;
                    thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            lockScreenThreadRunning = true;
                            while (lockScreenThreadRunning) {
                                try {
                                    Thread.sleep(800L);
                                    lockScreenThreadRunning = false;
                                    bleListener.showBleProgressBar(false, true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else {
                    long elapsed = System.currentTimeMillis() - lockScreenShownTime;
                    if (elapsed >= 800L) {
                        lockScreenThreadRunning = false;
                        bleListener.showBleProgressBar(false, true);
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
                            bleListener.showBleProgressBar(false, true);
                        }
                    });
                }
                thread.start();
            }
        }
    }

    /**
     * Second stage of a queued command. It stores the bond flag, the central ID and its hex
     * string, then rebuilds the GATT service. A null ID returns before anything changes. When the
     * server could not be opened, the listener is refreshed and advertisingStarted cleared.
     */
    public static void startBleCommunication(Context appContext, byte[] pDSCentralID, boolean pIsBondCommand) {
        Logger.logInfo("DS700APP-BLE", "BLE startBLECommunication()");

        try {
            if (pDSCentralID == null) {
                Logger.logInfo("DS700APP-BLE", "BLE startBLECommunication() pDSCentralID == null");
                return;
            }

            Logger.logInfo("DS700APP-BLE", "--- startBLECommunication() pIsBondCommand: " + pIsBondCommand);

            bondCommandPending = pIsBondCommand;

            commandStartTime = System.currentTimeMillis();

            // A bond without bondRequested uses eight zero bytes as the ID, whatever was passed
            // in.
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
            // startBleAdvertising requires. For example, {0x0A, 0xFF} becomes "0AFF".
            centralIdHexString = "";
            for (int i = 0; i < centralIdBytes.length; i++) {
                centralIdHexString += String.format("%02X", centralIdBytes[i]);
            }

            Logger.logInfo("DS700APP-BLE", "BLE startBLECommunication() mCentralIDHexString: " + centralIdHexString);

            initBleService(appContext);
            initialize(appContext);

            if (gattServer == null) {
                Logger.logInfo("DS700APP-BLE", "startBLECommunication() mGattServer == null");
                BleLogUtils.log("startBLECommunication() mGattServer == null");

                if (stateListener != null) {
                    stateListener.onRefresh();
                }

                advertisingStarted = false;

                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "BLE startBLECommunication() Exception:" + e);
        }
    }

    public static void fullBleReset() {
        Logger.logInfo("DS700APP-BLE", "BLE fullReset()");

        // Clears advertising state, command state and queued commands before resetting
        // BLE. It is called from destroy and after each off/on cycle.
        advertisingStarted = false;

        bondCommandPending = false;

        commandQueue.clear();

        clearCommandState();

        resetBle();

        alarmPending = false;
        btCycleCount = 0;

        isOffOnInProgress = false;
        lastBtCycleTime = 0;

        commandBusy = false;
    }

    /**
     * Drops the command state: the command-started flag and its counter, and the queued command
     * with its context, so the next sendBLEQueue sends at once.
     */
    public static void clearCommandState() {
        isBLECommandStarted = false;
        commandStartedTimeoutCount = 0;
        commandQueue.clear();
        queuedContext = null;
    }

    /**
     * Turns the adapter off and on again on the calling thread, blocking for up to about 16 s,
     * then runs fullBleReset. At most one cycle per 60 s is accepted. The time is recorded before
     * the in-progress check, so a refused concurrent call also restarts the 60 s window.
     */
    public static void offOnBtInThisThread() {
        Logger.logInfo("DS700APP-BLE", "BLE === offOnBTInThisThread() ===");

        long currentTime = System.currentTimeMillis();
        if (currentTime - lastOffOnTime < 60000) {
            Logger.logInfo("DS700APP-BLE", "BLE === offOnBTInThisThread() too often, return");
            return;
        }

        lastOffOnTime = currentTime;

        BleLogUtils.log("offOnBTInThisThread(), " + System.currentTimeMillis());

        if (isOffOnInProgress) {
            BleLogUtils.log("isOffOnInProgress in isOffOnInProgressoffOnBTInThisThread() - return, " + System.currentTimeMillis());

            return;
        }

        isOffOnInProgress = true;

        try {

            // With both contexts null, the lookup throws and is caught, and the cycle continues
            // with the adapter fetched earlier, if there is one.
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

            Logger.logInfo("DS700APP-BLE", "BLE offOnBTInThisThread() mBluetoothAdapter. disable() status:" + res);

            int iCycles = 0;
            // Polls every 100 ms, for up to 51 checks or about 5 s, until the adapter reports off.
            do {
                Thread.sleep(100);
                iCycles++;
            } while (bluetoothAdapter.isEnabled() && iCycles <= 50);

            Logger.logInfo("DS700APP-BLE", "BLE offOnBTInThisThread() mBluetoothAdapter is disabled");

            Thread.sleep(500);

            // ENABLE

            res = bluetoothAdapter.enable();

            Logger.logInfo("DS700APP-BLE", "BLE offOnBTInThisThread() mBluetoothAdapter. enable() status:" + res);

            // Then polls up to 101 checks, about 10 s, for the adapter to come back on. A timeout
            // is only logged, and the reset below still runs.
            iCycles = 0;
            do {
                Thread.sleep(100);
                iCycles++;
            } while (bluetoothAdapter.isEnabled() == false && iCycles <= 100);

            if (bluetoothAdapter.isEnabled() == false) {

                Logger.logInfo("DS700APP-BLE", "BLE offOnBTInThisThread() mBluetoothAdapter check if enabled TIMEOUT !!!");

                BleLogUtils.log("TIMEOUT !!! in offOnBTInThisThread(), " + System.currentTimeMillis());

            } else {

                Logger.logInfo("DS700APP-BLE", "BLE offOnBTInThisThread() mBluetoothAdapter is enabled");
            }

            // fullBleReset also clears isOffOnInProgress, so the flag is already false before the
            // assignment after the catch.
            fullBleReset();

        } catch (Exception e) {
            e.printStackTrace();

            Logger.logInfo("DS700APP-BLE", "offOnBTInThisThread() EXCEPTION:" + e.toString());
        }

        isOffOnInProgress = false;
    }

    /**
     * Watchdog for addService. One second after initBleService, if onServiceAdded has not cleared
     * waitingForServiceAdded, it cycles the adapter on this thread, shows the problem notification
     * at most once per problemIntervalMs, and refreshes the listener. Nothing starts when
     * bluetoothAdapter is null.
     */
    public static void startTimeoutOffOnBt() {
        if (bluetoothAdapter != null) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);

                        if (waitingForServiceAdded) {

                            Logger.logInfo("DS700APP-BLE", "BLE startTimeoutOffOnBTWhenWaitForAddService()");

                            BleLogUtils.log("BLE startTimeoutOffOnBTWhenWaitForAddService(), " + System.currentTimeMillis() + ", call offOnBTInThisThread()");

                            // The flag is cleared before the cycle, so the same wait is not acted
                            // on again.
                            waitingForServiceAdded = false;

                            Logger.logInfo("DS700APP-BLE", "BLE call offOnBTInThisThread() 6");
                            offOnBtInThisThread();

                            long currentTime = System.currentTimeMillis();
                            // Here lastConnectTime serves as the time of the last problem
                            // notification.
                            if (currentTime - lastConnectTime >= problemIntervalMs) {
                                lastConnectTime = currentTime;

                                showBtProblemNotification(bleContext);
                            }

                            if (MainActivity.instance != null) {

                                if (stateListener != null) {
                                    stateListener.onRefresh();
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


    private static final String TAG = "DS700APP-BLE";
    /**
     * First bytes of 20-byte replies that handleCharacteristicWrite passes on to the listener.
     */
    private static final byte COMMAND_CONFIRM_STATUS = (byte) 0xD2;
    private static final byte COMMAND_PHONE_PANEL_CONFIRM_BONDED_LIST = 124;
    private static final byte COMMAND_PHONE_PANEL_CONFIRM_PASSWORD = 125;
    /**
     * Used as the status of write responses; it equals BluetoothGatt.GATT_SUCCESS.
     */
    private static final int SEND_SUCCESS = 0;
    /**
     * Milliseconds between sending the pending command and sending the host request after a 01 00
     * write.
     */
    private static final int BLE_INTERVAL_DELAY = 200;
    /**
     * Minimum gap in ms since lastAuthAttemptTime before the joker authorisation notification is
     * shown again.
     */
    private static final long AUTH_THROTTLE_SECOND = 5000;
    /**
     * Advertising wait limit in ms for startTimeoutTimer, counted in 100 ms ticks.
     */
    private static final long CONNECTED_RETRY_DURATION = 2000;
    /**
     * Length of a command reply; replies of other lengths take the text-reply path.
     */
    private static final int DATA_LENGTH = 20;
    private static final String INFO = "INFO:";
    private static final int STEP_0 = 0;

    static String lastHostName;
    static String lastAddress;
    public static int bondIndex;
    static long lastServerConnectTime;
    public static boolean scanning;
    public static boolean paired;

    /**
     * Templates for the "0F" and "06" commands in sendBlePacket.
     */
    public static final byte[] cmdGetConfigNext = new byte[]{0x75, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x09};
    public static final byte[] cmdGetBondedNext = new byte[]{0x7c, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x09};

    // Set when the module's host reply (0xD1) arrives; cleared on connect and on disconnect.
    public static boolean bleUseEnabled;
    /**
     * Template for the "11" command in sendBlePacket.
     */
    public static final byte[] cmdConfirm = new byte[]{(byte) 0x8b, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x09};

    public static int activeIndex = 0;
    /**
     * Set while the startTimeoutTimer thread runs; the thread and resetBle clear it.
     */
    public static boolean isAdvertising = false;

    static int packetCount = 0;
    static long lastPacketTime = 0L;

    /**
     * Handles every write to the characteristic. An "ER:" text unbonds the writer and returns
     * before any response. Otherwise a response is sent when asked, and the value is dispatched:
     * 01 00 sends the pending command, "SN:" stores a new pairing, 20-byte replies are routed by
     * their first byte, and other lengths are handled as text replies on one device model.
     */
    static void handleCharacteristicWrite(final BluetoothDevice deviceArg, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        BleLogUtils.log("gattServer_onCharacteristicWriteRequest(), " + System.currentTimeMillis());
        if (value != null && value.length > 0) {
            String valueText = new String(value);
            Logger.logInfo(TAG, "BLE gattServer_onCharacteristicWriteRequest()  bytes: " + bytesToHexTrimmed(value));
            BleLogUtils.log("BLE gattServer_onCharacteristicWriteRequest() ASCII:" + valueText);
            if (valueText.startsWith("ER:")) {
                unpairBleDevice(deviceArg);
                if (stateListener != null) {
                    stateListener.onRefresh();
                    stateListener.onModuleEvent(2, null, null);
                }
                return;
            }
        }

        // The response, when requested, uses offset 0 and no value, whatever offset and value were
        // written.
        if (responseNeeded) {
            try {
                gattServer.sendResponse(deviceArg, requestId, SEND_SUCCESS, 0, null);
            } catch (SecurityException ex) {
                ex.printStackTrace();
                Logger.logInfo(TAG, "BLE gattServer_onCharacteristicWriteRequest() SecurityException: " + ex);
            }
        }
        try {
            if (value == null) {
                Logger.logInfo(TAG, "BLE gattServer_onCharacteristicWriteRequest() value == null");
            }
            // A 01 00 written to the characteristic is handled like the notification subscription:
            // the pending command goes out, and outside bonding the host request "D1" follows 200
            // ms later on a worker thread.
            if (value.length == 2 && value[0] == 1 && value[1] == 0) {
                Logger.logInfo(TAG, "BLE gattServer_onCharacteristicWriteRequest() call sendBLEPacket() after receive 0x01 0x00");
                sendBlePacket(deviceArg);
                if (!bondCommandPending) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(BLE_INTERVAL_DELAY);
                                Logger.logInfo(TAG, "BLE gattServer_onCharacteristicWriteRequest() in Thread value 0x01 0x00 call sendBLE_getHost()");
                                sendGetHost(deviceArg);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            } else if (value[0] == 'S' && value[1] == 'N' && value[2] == ':') {
                // "SN:" + 8 bytes central ID + 4 bytes little-endian bond ID
                String snCentralIdHex = String.format("%02x%02x%02x%02x%02x%02x%02x%02x", value[3], value[4], value[5], value[6], value[7], value[8], value[9], value[10]);
                int snBondId = 0;
                try {
                    // Little-endian from bytes 11 to 14: 01 02 00 00 gives 0x201, that is 513,
                    // stored as the text "00000201". A value shorter than 15 bytes leaves 0.
                    snBondId = (value[11] & 0xFF) + ((value[12] << 8) & 0xFF00) + ((value[13] << 16) & 0xFF0000) + ((value[14] << 24) & 0xFF000000);
                } catch (Exception ex) {
                    ex.toString();
                    Logger.logInfo(TAG, "BLE gattServer_onCharacteristicWriteRequest() get ID bond Exception:" + ex.toString());
                }
                String snBondIdHex = String.format("%08X", snBondId);
                Logger.logInfo(TAG, "BLE gattServer_onCharacteristicWriteRequest() centralID:0x" + snCentralIdHex + "   IDbond:0x" + snBondIdHex);

                try {
                    if (bleContext != null) {
                        byte[] snCentralId = new byte[8];
                        int parsedBondId;
                        for (parsedBondId = 0; parsedBondId < 8; parsedBondId++) {
                            snCentralId[parsedBondId] = value[parsedBondId + 3];
                        }
                        parsedBondId = 0;
                        try {
                            parsedBondId = (value[11] & 0xFF) + ((value[12] & 0xFF) << 8) + ((value[13] & 0xFF) << 16) + ((value[14] & 0xFF) << 24);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Logger.logInfo(TAG, "BLE gattServer_onCharacteristicWriteRequest() get bondID Exception:" + ex.toString());
                        }
                        Logger.logInfo(TAG, "BLE gattServer_onCharacteristicWriteRequest() bondID:" + parsedBondId);
                        // The name comes from the Device Name read made during bonding.
                        // snBondIdHex is stored, not parsedBondId.
                        saveSnAndNameAndId(bleContext, snCentralId, readDeviceName, deviceArg, snBondIdHex);
                        if (stateListener != null) {
                            stateListener.onRefresh();
                        }
                    } else {
                        Logger.logInfo(TAG, "BLE gattServer_onCharacteristicWriteRequest() contextFromInit == null");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Logger.logInfo(TAG, "BLE gattServer_onCharacteristicWriteRequest() get SN Exception:" + ex.toString());
                }
            } else {
                if (value.length == DATA_LENGTH) {
                    // A 0x8C reply cancels bonding only during a new bond (bondRequested) while
                    // commandBusy is set; otherwise it goes on to the later checks.
                    if (bondRequested && commandBusy && value[0] == (byte) 0x8C) {
                        cancelBonding();
                        if (stateListener != null) {
                            stateListener.onRefresh();
                            stateListener.onModuleEvent(2, null, null);
                        }
                    } else if (value[0] == COMMAND_PHONE_PANEL_CONFIRM_PASSWORD) {
                        Logger.logInfo(TAG, "BLE gattServer_onCharacteristicWriteRequest() COMMAND_PHONE_PANEL_CONFIRM_PASSWORD");
                    } else if (value[0] == (byte) 0xD1) {
                        // The host reply is stored for the active car, not for a car looked up
                        // from the writing device.
                        setVehicleHost(bleContext, value, MainActivity.getActiveCarId());
                        bleUseEnabled = true;
                        if (stateListener != null) {
                            stateListener.onDataReceived(value);
                        }
                    } else if (value[0] == COMMAND_PHONE_PANEL_CONFIRM_BONDED_LIST) {
                        Logger.logInfo(TAG, "BLE gattServer_onCharacteristicWriteRequest() COMMAND_PHONE_PANEL_CONFIRM_BONDED_LIST");
                        if (stateListener != null) {
                            stateListener.onDataReceived(value);
                        }
                    } else if (value[0] == COMMAND_CONFIRM_STATUS) {
                        Logger.logInfo(TAG, "BLE gattServer_onCharacteristicWriteRequest() COMMAND_CONFIRM_STATUS");
                        if (stateListener != null) {
                            stateListener.onDataReceived(value);
                        }
                    } else if (value[0] == (byte) 0xD3 || value[0] == 0x7A || value[0] == 0x7E || value[0] == 0x79 || value[0] == (byte) 0xD4 || value[0] == (byte) 0xD5 || value[0] == (byte) 0x8D || value[0] == (byte) 0xD6 || value[0] == (byte) 0xD7 || value[0] == (byte) 0xD8 || value[0] == 0x72 || isDfuConfirm(value)) {
                        Logger.logInfo(TAG, "BLE gattServer_onCharacteristicWriteRequest() COMMAND_PHONE_PANEL_CONFIRM_...");
                        if (stateListener != null) {
                            stateListener.onDataReceived(value);
                        }
                    } else {
                        String replyText = new String(value);
                        // Text replies: "setRSSI OK" followed by dashes shows a toast. An "RSSI:"
                        // reply takes characters 5 to 7 (for example "RSSI:-65" gives "-65") and
                        // only checks that they parse as a number. An "INFO:" reply carries a
                        // length in byte 5 and its payload from byte 6 on.
                        if (replyText.equalsIgnoreCase("setRSSI OK----------")) {
                            if (MainActivity.instance != null)
                                MainActivity.instance.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (bleContext != null) {
                                            Toast.makeText(bleContext, "set RSSI OK", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            return;
                        } else if (replyText.indexOf("RSSI:") == 0) {
                            String rssiValue = replyText.substring(5, 8).trim();
                            Logger.logInfo(TAG, "BLE gattServer_onCharacteristicWriteRequest() received RSSI:" + rssiValue);
                            try {
                                Integer.parseInt(rssiValue);
                                if (stateListener != null) {
                                    stateListener.onRefresh();
                                }
                                if (MainActivity.instance != null)
                                    MainActivity.instance.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (bleContext != null) {
                                                Toast.makeText(bleContext, "get RSSI OK", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });

                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Logger.logInfo(TAG, "BLE gattServer_onCharacteristicWriteRequest() Exception:" + ex.toString());
                            }
                            return;
                        } else if (replyText.indexOf(INFO) == 0) {
                            int infoLength = value[5];
                            byte[] infoPayload = new byte[infoLength];
                            for (int i = 0; i < infoLength; i++) {
                                infoPayload[i] = value[i + 6];
                            }
                            return;
                        }
                    }
                } else {
                    Logger.logInfo(TAG, "BLE gattServer_onCharacteristicWriteRequest() value.length != 20");
                    try {
                        // Text replies of other lengths are acted on only for this device model
                        // and only while an active car is set. After a 500 ms delay each
                        // one queues a follow-up command at step 0.
                        if (isMotorolaXt1572() && hasActiveCar(bleContext)) {
                            String str = new String(value);
                            if (str.startsWith("rawJOKEROK")) {
                                Thread jokerOkThread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(500);
                                            // The follow-up goes out only if the active car's
                                            // device is still connected 500 ms later: "rawJOKEROK"
                                            // repeats "C7" and "rawRANGEOK" repeats "CC".
                                            if (hasBluetoothDevice(MainActivity.getActiveCarId())) {
                                                Logger.logInfo(TAG, "BLE gattServer_onCharacteristicWriteRequest() sendBLEPacket() for motorola XT1572");
                                                currentCommand = "C7        ----------";
                                                commandStep = STEP_0;
                                                sendBlePacket(deviceArg);
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                                jokerOkThread.start();
                            } else if (str.startsWith("rawRANGEOK")) {
                                Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(500);
                                            if (hasBluetoothDevice(MainActivity.getActiveCarId())) {
                                                Logger.logInfo(TAG, "BLE gattServer_onCharacteristicWriteRequest() sendBLEPacket() for motorola XT1572");
                                                currentCommand = "CC        ----------";
                                                commandStep = STEP_0;
                                                sendBlePacket(deviceArg);
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                                thread.start();
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Reached by the 20-byte replies above that do not return early, and by the path
                // for other lengths.
                if (stateListener != null) {
                    stateListener.onRefresh();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logInfo(TAG, "BLE gattServer_onCharacteristicWriteRequest() at end Exception:" + ex.toString());
        }
    }

    /**
     * Stops advertising and closes the GATT server, dropping both references so the next
     * initBleService and startBleAdvertising create fresh ones. It clears isAdvertising and
     * commandSent and refreshes the listener. A failure in one half does not stop the other.
     */
    public static void resetBle() {
        Logger.logInfo(TAG, "BLE resetBLE()");
        isAdvertising = false;
        commandSent = false;
        try {
            if (leAdvertiser != null && advertiseCallback != null) {
                Logger.logInfo(TAG, "BLE resetBLE() call stopAdvertising()");
                leAdvertiser.stopAdvertising(advertiseCallback);
            }
            leAdvertiser = null;
            advertiseCallback = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            if (gattServer != null) {
                Logger.logInfo(TAG, "BLE resetBLE() mGattServer.getServices().size():" + gattServer.getServices().size());
                gattServer.clearServices();
                gattServer.close();
                gattServer = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logInfo(TAG, "BLE resetBLE() EXCEPTION:" + ex.toString());
        }
        if (stateListener != null) {
            stateListener.onRefresh();
        }
    }

    /**
     * Runs one timer thread at a time: a call while isAdvertising is set only resets hostRetry,
     * restarting the 2 s wait. Outside bonding, the thread waits for the active car's device to
     * connect; during a bond, for commandSent to rise. On timeout, outside bonding it cancels
     * connectedDevice's connection; in both cases it then resets BLE and clears range status and
     * currentCommand.
     */
    public static void startTimeoutTimer() {
        if (isAdvertising) {
            hostRetry = 0;
            return;
        }
        isAdvertising = true;
        Thread timer = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result = true;
                isAdvertising = true;
                try {
                    // The bond wait starts from the current commandSent value, so a connection
                    // that already happened does not end it; only a new rise does.
                    boolean commandSentSaved = commandSent;
                    hostRetry = 0;
                    BluetoothDevice dev = null;
                    while (true) {
                        int interval = 100;
                        try {
                            Thread.sleep(interval);
                            hostRetry++;
                            if (bondCommandPending) {
                                // finish when commandSent first becomes true
                                if (commandSent && !commandSentSaved) {
                                    break;
                                }
                                commandSentSaved = commandSent;
                            } else {
                                dev = getConnectedDeviceForVehicleId(MainActivity.getActiveCarId());
                                if (dev != null) {
                                    break;
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // The limit is checked after every tick, including ticks whose check
                        // threw.
                        if (hostRetry * interval >= CONNECTED_RETRY_DURATION) {
                            result = false;
                            break;
                        }
                    }
                    if (!result) {
                        // The connection is cancelled before resetBle, which closes and clears the
                        // GATT server.
                        if (!bondCommandPending && gattServer != null) {
                            Logger.logInfo(TAG, "BLE startTimeoutTimerBLEAdvertising() - mGattServer.cancelConnection");
                            if (gattServer != null && connectedDevice != null) {
                                gattServer.cancelConnection(connectedDevice);
                            }
                        }
                        Logger.logInfo(TAG, "BLE startTimeoutTimerBLEAdvertising() call resetBLE()");
                        resetBle();
                        updateDeviceInRangeStatus(false);
                        Logger.logInfo(TAG, "- - - - - command advertising timeout");
                        BleLogUtils.log("...command advertising timeout, " + System.currentTimeMillis());
                        advertisingStarted = false;
                        currentCommand = "";
                    }
                    if (stateListener != null) {
                        stateListener.onRefresh();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    BleLogUtils.log("startTimeoutTimerBLEAdvertising() in Thread Exception:" + ex.toString());
                }
                isAdvertising = false;
            }
        });
        timer.start();
        timer.setName("BLE-advertising-timeout-" + System.currentTimeMillis());
    }

    /**
     * Filters and records a connection to the GATT server. Outside bonding, a device other than
     * the active car's is ignored, and if it is in the paired list it is disconnected 10 ms later.
     * During bonding, an already bonded device is accepted only if it is pairedMacAddress, and
     * then the server is closed. Accepted connections set commandSent and connectedDevice, reset
     * commandStep, stop advertising outside bonding, and during bonding open a client connection.
     */
    static void onGattServerConnected(final BluetoothDevice device, int status, int newState) {
        try {
            Logger.logInfo(TAG, device != null ? ("+++ gattServer_onConnected() device MAC: " + device.getAddress() + "   name:" + MainActivity.getCarNameByBleAddress(device.getAddress())) : "+++ gattServer_onConnected()");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        BleLogUtils.log("+++ gattServer_onConnected(), " + System.currentTimeMillis() + ", " + eventCounter);
        if (device != null) {
            try {
                getDeviceAliasName(device);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        try {
            // Outside bonding, the active car's entry is looked up; a connect from its address
            // clears bleUseEnabled until the host reply sets it again.
            if (!bondCommandPending) {
                BleDeviceEntry activeCarDevice = findActiveVehicle();
                Logger.logInfo(TAG, "+++ gattServer_onConnected() active vehicle MAC: " + activeCarDevice.address);
                if (device != null && device.getAddress() != null && activeCarDevice.address != null) {
                    if (!device.getAddress().equalsIgnoreCase(activeCarDevice.address)) {
                        Logger.logInfo(TAG, "+++ gattServer_onConnected() NOT active vehicle BLE device (" + device.getAddress() + "), return");
                        // Only devices in the paired list are disconnected; unknown devices are
                        // left connected but ignored.
                        if (hasDeviceByAddress(device.getAddress()) && gattServer != null) {
                            Logger.logInfo(TAG, "+++ gattServer_onConnected() NOT active vehicle BLE device" + " - mGattServer.cancelConnection()");
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(10);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        gattServer.cancelConnection(device);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        Logger.logInfo(TAG, "+++ gattServer_onConnected() Thread Exception: " + ex);
                                    }
                                }
                            }).start();
                        }
                        return;
                    } else {
                        bleUseEnabled = false;
                    }
                }
            } else if (device != null) {
                // On Android 12 and later without the connect permission, the permission is
                // requested and the handler returns, leaving the connection as it is.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(MainActivity.instance, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    Logger.logInfo(TAG, "+++ gattServer_onConnected() requestPermissions: BLUETOOTH_CONNECT, return...");
                    ActivityCompat.requestPermissions(MainActivity.instance, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 1208);
                    return;
                }
                final String address2 = device.getAddress();
                // During bonding, a device already bonded in the system is accepted only if it is
                // the bond target. The module is then reported with event 4 and the server is
                // closed, so no command is sent on this connection.
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    Logger.logInfo(TAG, "+++ gattServer_onConnected() getBondState: BOND_BONDED " + " address: " + address2 + " name: " + device.getName());
                    if (!isMacEqual(pairedMacAddress, device.getAddress())) {
                        Logger.logInfo(TAG, "+++ gattServer_onConnected() getBondState: BOND_BONDED" + ", ignore connection, return..." + " address: " + address2 + " name: " + device.getName());
                        return;
                    }
                    if (stateListener != null)
                        stateListener.onModuleEvent(4, device.getName(), device.getAddress());
                    if (gattServer != null) {
                        Logger.logInfo(TAG, "+++ gattServer_onConnected() getBondState: BOND_BONDED, mGattServer != null");
                        gattServer.cancelConnection(device);
                        gattServer.clearServices();
                        gattServer.close();
                        gattServer = null;
                    } else {
                        Logger.logInfo(TAG, "+++ gattServer_onConnected() getBondState: BOND_BONDED, mGattServer == null");
                    }
                    return;
                } else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                    Logger.logWarning(TAG, "+++ gattServer_onConnected() getBondState: BOND_NONE");
                    if (isMacEqual(pairedMacAddress, device.getAddress()) && pairLoopRunning) {
                        bleReady = true;
                    }
                } else if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
                    Logger.logWarning(TAG, "+++ gattServer_onConnected() getBondState: BOND_BONDING");
                } else {
                    Logger.logWarning(TAG, "+++ gattServer_onConnected() unknown device state ...");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logWarning(TAG, "+++ gattServer_onConnected() device filter Exception: " + ex);
        }
        try {
            if (AppSettings.hapticFeedbackEnabled && isJokerEnabled() && isBleUseEnabled() && isJokerManConfirmed()) {
                Logger.logInfo(TAG, "+++ gattServer_onConnected() jokerManAuthThrottleTime: " + lastBondTime);
                // Both gaps must be exceeded. Example: with jokerManAuthDisconnectTimeSeconds at
                // 60, a connect 70 s after lastBondTime and 10 s after lastAuthAttemptTime shows
                // the notification, and lastBondTime is set to now.
                if (System.currentTimeMillis() - lastBondTime > AppSettings.jokerManAuthDisconnectTimeSeconds * 1000L && System.currentTimeMillis() - lastAuthAttemptTime > AUTH_THROTTLE_SECOND) {
                    showJokerAuthNotification(appContext);
                    lastBondTime = System.currentTimeMillis();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logInfo(TAG, "+++ gattServer_onConnected() Exception: " + ex);
        }
        // Once an accepted module has connected outside bonding, advertising stops 10 ms later on
        // a worker thread; during bonding it keeps running.
        if (!bondCommandPending) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(10);
                        advertisingStarted = false;
                        stopBleAdvertising();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }).start();
        }
        try {
            commandSent = true;
            // btCycleCount counts connections since the last successful notify. sendBlePacket
            // resets it, and onDisconnected cycles the adapter once it reaches 3 while
            // alarmPending is set.
            btCycleCount++;
            lastServerConnectTime = System.currentTimeMillis();
            connectedDevice = device;
            // The client connection uses LE transport without auto-connect; its callback reads the
            // Device Name used when the pairing is saved.
            if (bondCommandPending && device != null) {
                nameCharacteristic = null;
                Logger.logInfo(TAG, "+++ gattServer_onConnected() device.getName()  " + device.getName());
                bluetoothGatt = device.connectGatt(bleContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                nameCharacteristic = null;
                bluetoothGatt = null;
            }
            commandStep = STEP_0;
            lastEventTime = System.currentTimeMillis();
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logInfo(TAG, "+++ gattServer_onConnected() Exception:" + ex.toString());
        }
    }

    /*
     * Static BLE state and GATT server handling: advertising, descriptor writes,
     * disconnects and paired device bookkeeping.
     */
    static String statusMessage;
    public static int lastDrivingVehicleId = -1;
    public static long connectTime;
    public static long disconnectTime;
    public static boolean pilotFunctionEnabled;

    // Vehicle commands
    public static final byte[] alarmCommand = {(byte)0x79, 0x02, 0x03, 0x04, (byte)0x05, (byte)0x06, (byte)0x07, (byte)0x08, 0x00, 0x09 };

    /**
     * Moves lastOffOnTime 61 s into the past so the next offOnBtInThisThread passes its 60 s check
     * at once; for example, called at t = 100000 ms it stores 39000.
     */
    public static void  expireResetWindow(){
        lastOffOnTime= System.currentTimeMillis()- 60000- 1000;
    }

    /**
     * Stops advertising only when the adapter is on and an advertiser exists, and keeps the
     * advertiser and callback references; resetBle is the call that drops them.
     */
    public static void stopBleAdvertising() {
        Logger.logInfo(TAG, "stopAdvertising()");
        try {
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() &&
                leAdvertiser != null) {
                leAdvertiser.stopAdvertising(advertiseCallback);
            }
            BleStateListener currentListener = stateListener;
            if (currentListener != null)
                currentListener.onRefresh();
        } catch (Exception e0) {
            e0.printStackTrace();
            Logger.logInfo(TAG, "stopAdvertising() Exception:" + e0.toString());
        }
    }

    /**
     * Handles writes to any descriptor of the service. After answering, a 01 00 (notifications on)
     * sends the pending command. If that command is the persistent start "C4", the car has BLE
     * use, and joker is on without man confirmation, "C7" follows at once with commandStep reset,
     * so the second call is not turned into the default packet.
     */
    static void onGattServerDescriptorWrite(BluetoothDevice device, int requestId,
            BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        Logger.logInfo(TAG, "BLE gattServer_onDescriptorWriteRequest(): " + descriptor.getUuid() + " " + Arrays.toString(value));
        BleLogUtils.log("BLE gattServer_onDescriptorWriteRequest(): " + descriptor.getUuid() + " " + Arrays.toString(value));
        try{
            if (responseNeeded)
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
            // Only react to Notifications (Value = 01 00). Indications (02 00) are ignored.
            if (value.length == 2 && value[0] == (byte)0x01 && value[1] == (byte)0x00) {
                Logger.logInfo(TAG, "BLE gattServer_onDescriptorWriteRequest() call sendBLEPacket(device)");
                sendBlePacket(device);
                // currentCommand still starts with the C4 code and padding here, because
                // sendBlePacket changes only its last two characters.
                if (BleController.isBleUseEnabled() && BleController.currentCommand.startsWith("C4        ")) {
                    boolean jokerOn = BleController.isJokerEnabled();
                    boolean manConfirmedOn = BleController.isJokerManConfirmed();
                    if (jokerOn && !manConfirmedOn) {
                        Logger.logInfo(TAG, "BLE gattServer_onDescriptorWriteRequest() call 2 sendBLEPacket() " + "STR_COMMAND_RAW_RAWJOKER");
                        BleController.currentCommand = "C7        ----------";
                        BleController.commandStep = 0;
                        sendBlePacket(device);
                    }
                }
            }
        }catch(Exception e2){
            e2.printStackTrace();
            Logger.logInfo(TAG,"BLE gattServer_onDescriptorWriteRequest() Exception: " + e2.toString());
        }
    }

    /**
     * Records a pairing reported by an "SN:" reply. It moves or adds the central ID to the front
     * of the recent lists, stores the full entry through savePairedVehicleBleDevice, then saves
     * settings with the given context. Example: bytes 12 34 56 78 give 0x12345678; if that value
     * is already at position 3, it and its name move to position 0.
     */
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
                    if (centralIdInt == (int) item){
                        index = position;
                        break;
                    }

                    position++;
                }
            }

            //we have centralID on list
            if (index >= 0) {
                // The same position is moved in both lists, and the name placed at the front is
                // the newly read one.
                pairedDevices.removeElementAt(index);
                pairedDevices.insertElementAt(centralIdInt, 0);
                connectedDevices.removeElementAt(index);
                connectedDevices.insertElementAt(strName, 0);
            }
            else {
                //if new one then add to vectors and drop the oldest beyond 10 (the paired-car limit)
                pairedDevices.insertElementAt(centralIdInt, 0);
                pairedDevices.setSize(Math.min(pairedDevices.size(), 10));
                if(strName != null)
                    connectedDevices.insertElementAt(strName, 0);
                else
                    connectedDevices.insertElementAt("---", 0);
                connectedDevices.setSize(Math.min(connectedDevices.size(), 10));
            }
            connectCount = 0;

            // Persist paired device
            try {
                if (appContext == null) appContext = MainActivity.instance;
                if (appContext != null) {
                    final String address = mDevice.getAddress();
                    savePairedVehicleBleDevice(appContext, bytes, strName, address,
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

    /**
     * Removes the system bond of the bonded device with this address through the hidden removeBond
     * method; when several devices match, the last one found is unbonded.
     */
    public static  void unpairBleDeviceInSystem(String bleDeviceAddress) {
        Logger.logInfo(TAG,"BLE unpairBLEDeviceInSystem() bleDeviceAddress:" + bleDeviceAddress);
        try{
            // Get a list of bonded (paired) devices
            Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
            BluetoothDevice myDevice=null;
            int count=0;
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

    /**
     * Outside bonding, disconnects of devices other than the active car's are ignored. Otherwise
     * the pending flags are cleared and range status set false, and a worker thread closes the
     * server, waits 50 ms and resets BLE. It then either cycles the adapter, or empties the queue,
     * waits 500 ms and restarts the persistent connection when canStartBle allows.
     */
    static void onDisconnected(final BluetoothDevice device, int status, int newState) {
        String sMessage="--- gattServer_onDisconnected()";
        if(device!=null) {
            String deviceAlias = getDeviceAliasName(device);
            sMessage += " device: " + device.getAddress() +
                    "   deviceAlias:" + deviceAlias;
        }
        Logger.logInfo(TAG,sMessage);
        try {
            if(!bondCommandPending) {
                BleDeviceEntry item = findActiveVehicle();
                // The filter applies only when the active car's entry and both addresses are
                // known; otherwise the disconnect is handled as the active car's.
                if(device != null && device.getAddress() != null && item!=null && item.address!=null) {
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

            commandPending=false;
        }catch (Exception ex){
            ex.printStackTrace();
        }

        commandPending=false;

        bondCommandPending = false;
        commandSent = false;

        updateDeviceInRangeStatus(false);

        Thread resetThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    // When the server is closed here, resetBle afterwards finds it null and only
                    // stops advertising and clears flags.
                    if(device!=null && gattServer!=null) {
                        gattServer.cancelConnection(device);
                        gattServer.clearServices();
                        gattServer.close();
                        gattServer=null;
                    }

                    connectedDevice=null;

                    int sleepTime=50;
                    Thread.sleep(sleepTime);
                    Logger.logInfo(TAG, "--- gattServer_onDisconnected() Thread  call resetBLE()");
                    resetBle();
                    advertisingStarted = false;

                    long elapsed = System.currentTimeMillis() - lastBtCycleTime;
                    // Example: three connects without a successful notify, alarmPending set, and
                    // the last such cycle 90 s ago lead to an adapter cycle; with the last cycle
                    // 30 s ago, the connection is restarted instead.
                    if (alarmPending && btCycleCount >= 3 && elapsed >= 60000) {
                        lastBtCycleTime = System.currentTimeMillis();
                        Logger.logInfo(TAG,"--- gattServer_onDisconnected call offOnBTInThisThread() 3");
                        offOnBtInThisThread();
                    } else {
                        commandQueue.clear();
                        Thread.sleep(500);

                        // The restart uses appContext and the active car; sendPersistConnStart
                        // does nothing when that car has no central ID.
                        if (canStartBle(appContext)) {
                            sendPersistConnStart(appContext, MainActivity.getActiveCarId());
                        }
                    }
                    alarmPending = false;

                    Activity activity = MainActivity.instance;
                    if(activity!=null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                BleStateListener listener = stateListener;
                                if(listener!=null)
                                    listener.onRefresh();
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

        resetThread.start();
        resetThread.setName("BLE-gattServer_onDisconnected-resetBLE" + System.currentTimeMillis());

        Logger.logInfo(TAG,"command time: " + (System.currentTimeMillis() - commandStartTime) + " ms");
    }

    /**
     * Saves settings and, when the active car has a paired entry (BLE use implies one), sets the
     * alarm 6 s ahead and schedules the connection job; the notification is updated either way.
     * Nothing happens while MainActivity is not running.
     */
    public static void saveVehicleFlagsAndUpdateBackgroundTask(Context context, boolean jokerFlag, boolean armDisarmFlag) {
        Logger.logInfo(TAG,"BLE saveFlagsAndUpdateBackgroundTask() joker:"
                + jokerFlag +"   BLEArmDisarm:"
                + armDisarmFlag);
        try {
            MainActivity activity = MainActivity.instance;
            if (activity != null) {
                AppSettings.saveSettings(activity);
                // jokerEnabled here holds the BLE-use flag and armDisarm whether the active car
                // has an entry; either one leads to scheduling.
                final boolean jokerEnabled = BleController.isBleUseEnabled();
                final boolean armDisarm = BleController.hasActiveVehicle();

                if (jokerEnabled || armDisarm) {
                    scheduleJokerAlarm(MainActivity.instance, 6000, true,
                            jokerEnabled ? 101 : 102);
                    BleConnectionHelper.scheduleJob(context);
                }

                updateBleNotification(MainActivity.instance);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unbonds the device through the hidden removeBond method; a null device throws inside the try
     * and is logged.
     */
    private static void unpairBleDevice(BluetoothDevice mDevice) {
        String strMessage="";
        if(mDevice!=null) {
            strMessage=getDeviceAliasName(mDevice);
            strMessage+="   "+mDevice.getAddress();
        }
        Logger.logInfo(TAG,"BLE +++ unpairDevice() "+strMessage);
        BleLogUtils.log("BLE +++ unpairDevice() "+strMessage);
        try{
            Method m = mDevice.getClass().getMethod("removeBond" , (Class[])null);
            m.invoke(mDevice, (Object[])null);
        }catch(Exception e3){
            e3.printStackTrace();
            Logger.logWarning(TAG,"BLE unpairDevice Exception: " + e3.getMessage());
        }
    }

    /**
     * Answer to addService. It clears the watchdog flag first, so startTimeoutOffOnBt does not
     * also cycle the adapter, then starts advertising on success or cycles the adapter on failure.
     */
    static void onGattServerServiceAdded(int addStatus, BluetoothGattService addedService) {

        Logger.logInfo(TAG,"BLE gattServer_onServiceAdded() status:" + addStatus);
        BleLogUtils.log("gattServer_onServiceAdded(), "+System.currentTimeMillis());

        waitingForServiceAdded = false;
        if (addStatus == BluetoothGatt.GATT_SUCCESS) {
            startBleAdvertising();
        }else{
            Logger.logInfo(TAG,"BLE gattServer_onServiceAdded() error...");
            BleLogUtils.log("gattServer_onServiceAdded(), "+System.currentTimeMillis()+", errroCode:"+addStatus);
            Logger.logInfo(TAG,"BLE call offOnBTInThisThread() 2");
            offOnBtInThisThread();
        }
    }

    /**
     * Replaces the paired entry for this module. It removes entries with the same central ID or
     * for MainActivity.addedCarId, and adds a new enabled entry for addedCarId if fewer than 10
     * remain. Then it saves, raises event 1, clears bondInProgress and reloads settings.
     */
    static void savePairedVehicleBleDevice(Context context, byte[] bytes, String name, String address,
            String bleName, String password, String bondId) {
        String centralIdHex = "";
        int i = 0;
        try {
            for (; i < bytes.length; i++) {
                centralIdHex = centralIdHex + String.format("%02X", Byte.valueOf(bytes[i]));
            }
            Logger.logInfo(TAG, "BLE savePairedVehicleBLEDevice() centralID: 0x" + centralIdHex + "   " + name
                    + "   " + address + "   " + bleName + "   id:" + MainActivity.getActiveCarId()
                    + "   strBondID:" + bondId + "   MainActivity.carIDAdded:" + MainActivity.addedCarId);
            // drop entries with the same central ID or the same car id
            int size = MainActivity.pairedBleDevices.size();
            // Each pass removes the first match, and there are as many passes as entries at the
            // start, so every match goes. Example: three entries, two of them matching: passes 1
            // and 2 remove one each, and pass 3 finds none.
            for (int pass = 0; pass < size; pass++) {
                int index = -1;
                int position = 0;
                for (Object item : MainActivity.pairedBleDevices) {
                    BleDeviceEntry entry = (BleDeviceEntry) item;
                    if (entry.centralId.equalsIgnoreCase(centralIdHex) || entry.carId == MainActivity.addedCarId) {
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
            entry.carId = MainActivity.addedCarId;
            entry.bleName = bleName;
            entry.bondId = bondId;
            entry.paired = true;
            entry.enabled = true;
            entry.connectable = true;
            entry.visible = true;
            // With ten entries still present, the new one is not added, but settings are still
            // saved and event 1 is still raised.
            if (MainActivity.pairedBleDevices.size() < 10) {
                Logger.logInfo(TAG, "BLE savePairedVehicleBLEDevice() add BLE device to vPairedBLEDevices");
                MainActivity.pairedBleDevices.add(entry);
            }
            AppSettings.saveSettings(context);
            BleStateListener listener = stateListener;
            if (listener != null) {
                listener.onRefresh();
                stateListener.onModuleEvent(1, null, null);
            }
            bondInProgress = false;
            AppSettings.loadSettings(MainActivity.instance);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo(TAG, "savePairedVehicleBLEDevice() exception:" + e.toString());
        }
    }

    /**
     * Refreshes the moving service, then either restarts BLE for the active car (BLE use with
     * joker or pilot on), or stops the persistent connection for the car at activeCarIndex and
     * clears the command state.
     */
    public static void updateActiveVehicleUseBt(Context context) {
        Logger.logDebug(TAG,"BLE updateActiveVehicleUseBT()");
        try {
            updateJokerMovingService(context, MainActivity.getActiveCarId());
            if (isBleUseEnabled()
                    && (isJokerEnabled()
                    || isPilotFunctionEnabled())) {
                updateBleStateForVehicleId(MainActivity.instance, MainActivity.getActiveCarId(), true);
            } else {
                sendPersistConnStop(MainActivity.instance, MainActivity.getCarIdByIndex(MainActivity.activeCarIndex));
                clearCommandState();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void initialize(Context context) {
    }


    /**
     * Twenty dashes, sent by sendBlePacket whenever commandStep is not 0.
     */
    private static final String STR_DEFAULT_DEVICE_ALIAS = "--------------------";
    public static final byte[] cmdChangePassword = { 0x7E, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x09 };
    public static final byte[] cmdChangePeerName = { (byte)0x83, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x09 };
    public static final byte[] cmdGetScannedSensors = { (byte)0x84, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x09 };
    /**
     * 60000 ms, the minimum gap between problem notifications from the service-added watchdog.
     */
    static long problemIntervalMs = 1*60*1000l;

    //----------------------------------------------------------------------------------------------------------------------
    //Builds the packet for the current command and notifies it to the device.
    //----------------------------------------------------------------------------------------------------------------------
    static void sendBlePacket(final BluetoothDevice device) {

        // A null device is logged, and nothing changes, commandStep included.
        if (device == null) {
            BleLogUtils.log("error-sendBLEPacket(), "+System.currentTimeMillis()+", device == null");
            return;
        }
        try {
            // Runs first, so the last two characters of currentCommand hold the battery level
            // before the bytes are taken; at 57 % the command ends in "57".
            updateBatteryLevel(appContext);
            // A second call for the same command, for example from a later 01 00 write, sends the
            // default dashes instead of repeating the command.
            if (commandStep != 0) {
                Logger.logInfo(TAG, "sendBLEPacket() default:" + STR_DEFAULT_DEVICE_ALIAS);
                try {
                    gattCharacteristic.setValue(STR_DEFAULT_DEVICE_ALIAS.getBytes());
                    boolean notifySent = gattServer.notifyCharacteristicChanged(device, gattCharacteristic, false);
                    Logger.logDebug(TAG, "sendBLEPacket() default status:" + notifySent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Logger.logInfo(TAG, "sendBLEPacket() 1 Exception: " + ex);
                }
            } else {
                boolean isBondCommand = bondCommandPending;
                if (isBondCommand)
                {
                    // During a bond, the command goes out unchanged, without prefix rewrites or
                    // version, 1 s later on a worker thread. The Device Name read uses the client
                    // connection from onGattServerConnected and starts only after discovery has
                    // set nameCharacteristic. btCycleCount is reset whether or not the notify
                    // succeeded.
                    if(nameCharacteristic!=null && bluetoothGatt != null){
                        boolean readNameStatus = bluetoothGatt.readCharacteristic(nameCharacteristic);
                        Logger.logInfo(TAG, "sendBLEPacket() isBondCommand readNameStatus:" + readNameStatus);
                    }
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000);
                                Logger.logInfo(TAG, "sendBLEPacket() isBondCommand strBLECommand:" + currentCommand);
                                boolean valueSet = gattCharacteristic.setValue(currentCommand.getBytes());
                                boolean notifySent = gattServer.notifyCharacteristicChanged(device, gattCharacteristic, false);
                                btCycleCount = 0;
                                if(valueSet==false || notifySent==false){
                                    Logger.logInfo(TAG, "ERROR - sendBLEPacket() isBondCommand strBLECommand:" + currentCommand+", valueSet:"+valueSet+", notifySent"+notifySent);
                                    BleLogUtils.log("error-sendBLEPacket(), "+System.currentTimeMillis()+", strBLECommand:"+currentCommand+", valueSet:"+valueSet+", notifySent"+notifySent);
                                }

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }).start();
                }
                else {
                    try {
                        if (gattCharacteristic != null && gattServer != null) {
                            byte[] buff = currentCommand.getBytes();
                            boolean isInsertAppVersion = false;
                            if (currentCommand.startsWith("C0")) {
                                fullBleReset();
                            }
                            // Flag rewrite for "C6" and "CA". If byte 11 is '1', byte 10 becomes
                            // '0' and byte 11 the value 1; else if byte 12 is '1', byte 10 becomes
                            // '0' and byte 11 the value 2; otherwise both stay. Both commands get
                            // the app version, and "CA" also zeroes bytes 14 and 15.
                            if (currentCommand.startsWith("C6"))
                            {
                                if(buff[11]=='1'){
                                    buff[10]='0';
                                    buff[11]=1;
                                }
                                else if(buff[12]=='1'){
                                    buff[10]='0';
                                    buff[11]=2;
                                }
                                isInsertAppVersion = true;
                            }
                            else if (currentCommand.startsWith("CA")) {
                                if(buff[11]=='1'){
                                    buff[10]='0';
                                    buff[11]=1;
                                }
                                else if(buff[12]=='1'){
                                    buff[10]='0';
                                    buff[11]=2;
                                }
                                buff[14]=0;
                                buff[15]=0;
                                isInsertAppVersion = true;
                            }
                            else if (currentCommand.startsWith("CFD5"))
                            {
                                // The four "CFD" commands share one layout: "CF" stays in bytes 0
                                // and 1, bytes 4 to 19 are zeroed (the battery digits too), and
                                // the four decoded bytes go to bytes 2 to 5.
                                byte[] bytesDFU = hexStringToBytesStrict("040900F2");
                                for (int idx = 4; idx < buff.length; idx++) {
                                    buff[idx] = 0;
                                }
                                if (bytesDFU != null) {
                                    for (int idx = 0; idx < buff.length - 2; idx++) {
                                        try {
                                            if (idx < bytesDFU.length) {
                                                buff[idx + 2] = bytesDFU[idx];
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            Logger.logInfo(TAG, "sendBLEPacket() strLockSilent Exception:" + ex);
                                        }
                                    }
                                }
                            }
                            else if (currentCommand.startsWith("CFD6"))
                            {
                                byte[] bytesDFU = hexStringToBytesStrict("040A00F1");
                                for (int idx = 4; idx < buff.length; idx++) {
                                    buff[idx] = 0;
                                }
                                if (bytesDFU != null) {
                                    for (int idx = 0; idx < buff.length - 2; idx++) {
                                        try {
                                            if (idx < bytesDFU.length) {
                                                buff[idx + 2] = bytesDFU[idx];
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            Logger.logInfo(TAG, "sendBLEPacket() strLockSilent Exception:" + ex);
                                        }
                                    }
                                }
                            }
                            else if (currentCommand.startsWith("CFD7"))				{
                                Logger.logInfo(TAG, "sendBLEPacket() STR_COMMAND_RAW_STATUS");
                                try {
                                    byte[] bytesDFU = hexStringToBytesStrict("040800F3");
                                    for (int idx = 4; idx < buff.length; idx++) {
                                        buff[idx] = 0;
                                    }
                                    if (bytesDFU != null) {
                                        for (int idx = 0; idx < buff.length - 2; idx++) {
                                            try {
                                                if (idx < bytesDFU.length) {
                                                    buff[idx + 2] = bytesDFU[idx];
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                                Logger.logInfo(TAG, "sendBLEPacket() strStatus Exception:" + ex);
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    Logger.logInfo(TAG, "sendBLEPacket() STR_COMMAND_RAW_STATUS Exception:" + ex);
                                }
                            }
                            else if (currentCommand.startsWith("CFD8"))
                            {
                                byte[] bytesDFU = hexStringToBytesStrict("DFDFDFDF");
                                for (int idx = 4; idx < buff.length; idx++) {
                                    buff[idx] = 0;
                                }
                                if (bytesDFU != null) {
                                    for (int idx = 0; idx < buff.length - 2; idx++) {
                                        try {
                                            if (idx < bytesDFU.length) {
                                                buff[idx + 2] = bytesDFU[idx];
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            Logger.logInfo(TAG, "sendBLEPacket() bytesDFU Exception:" + ex);
                                        }
                                    }
                                }
                            }
                            else if (currentCommand.startsWith("0E"))
                            {
                                // The "0E", "0F", "03", "06", "07", "09" and "11" templates
                                // overwrite bytes 0 to 9 only. Bytes 10 to 17 keep their dashes,
                                // bytes 18 and 19 keep the battery digits, and no app version is
                                // added.
                                for (int i = 0; i < getConfigFrame.length; i++) {
                                    buff[i] = getConfigFrame[i];
                                }
                            }
                            else if (currentCommand.startsWith("0F"))
                            {
                                for (int i = 0; i < cmdGetConfigNext.length; i++) {
                                    buff[i] = cmdGetConfigNext[i];
                                }
                            }
                            else if (currentCommand.startsWith("03"))
                            {
                                for (int i = 0; i < cmdGetBondedStart.length; i++) {
                                    buff[i] = cmdGetBondedStart[i];
                                }
                            }
                            else if (currentCommand.startsWith("06"))
                            {
                                for (int i = 0; i < cmdGetBondedNext.length; i++) {
                                    buff[i] = cmdGetBondedNext[i];
                                }
                            }
                            else if (currentCommand.startsWith("D1  "))
                            {
                                // Only "D1" remains; the battery digits and padding become zeros.
                                Arrays.fill(buff, (byte)0);
                                byte[] d1CommandBytes = "D1        ----------".getBytes();
                                if (d1CommandBytes != null) {
                                    buff[0] = d1CommandBytes[0];
                                    buff[1] = d1CommandBytes[1];
                                }
                            }
                            else if (currentCommand.startsWith("07"))
                            {
                                for (int i = 0; i < cmdStartBond.length; i++) {
                                    buff[i] = cmdStartBond[i];
                                }
                            }
                            else if (currentCommand.startsWith("09"))
                            {
                                for (int i = 0; i < cmdBytes1.length; i++) {
                                    buff[i] = cmdBytes1[i];
                                }
                            }
                            else if (currentCommand.startsWith("11"))
                            {
                                for (int i = 0; i < cmdConfirm.length; i++) {
                                    buff[i] = cmdConfirm[i];
                                }
                            }
                            else if (currentCommand.startsWith("08"))
                            {
                                for (int i = 0; i < alarmCommand.length; i++) {
                                    buff[i] = alarmCommand[i];
                                }
                                // Only the low byte of selectedIndex fits; 258 would be sent as 2.
                                final byte bondIndexByte = (byte) selectedIndex;
                                buff[1] = bondIndexByte;
                            }
                            else if (currentCommand.startsWith("10"))
                            {
                                for (int i = 0; i < cmdDeletePeer.length; i++) {
                                    buff[i] = cmdDeletePeer[i];
                                }
                                // Example: bondIdToDelete 0x01020304 gives 04 03 02 01 in bytes 1
                                // to 4.
                                final int nIndex = bondIdToDelete;
                                buff[1] = (byte) (nIndex & 0xff);
                                buff[2] = (byte) ((nIndex >> 8) & 0xff);
                                buff[3] = (byte) ((nIndex >> 16) & 0xff);
                                buff[4] = (byte) ((nIndex >> 24) & 0xff);
                            }
                            else if (currentCommand.startsWith("0A"))
                            {
                                buff[0] = cmdAddSensorKaipule[0];
                                // At most 19 sensor bytes fit after the command byte; any extra
                                // bytes are cut off.
                                int max = (kaipuleSensorData.length > buff.length - 1) ? (buff.length - 1): kaipuleSensorData.length;
                                for (int idx = 0; idx < max; idx++)
                                {
                                    buff[idx + 1] = kaipuleSensorData[idx];
                                }
                            }
                            else if (currentCommand.startsWith("0B"))
                            {
                                buff[0] = cmdBondList[0];
                                for (int idx = 1; idx < buff.length; idx++)
                                {
                                    buff[idx] = 0;
                                }
                            }
                            else if (currentCommand.startsWith("12"))
                            {
                                buff[0] = getBatteryAndRssiStartFrame[0];
                                for (int idx = 1; idx < buff.length; idx++) {
                                    buff[idx] = 0;
                                }
                            }
                            else if (currentCommand.startsWith("13"))
                            {
                                buff[0] = cmdGetBatteryAndRssi[0];
                                for (int idx = 1; idx < buff.length; idx++) {
                                    buff[idx] = 0;
                                }
                            }
                            else if (currentCommand.startsWith("0D  "))
                            {
                                buff[0] = cmdGetScannedSensors[0];
                                for (int idx = 1; idx < buff.length; idx++) {
                                    buff[idx] = 0;
                                }
                                buff[1] = 1;
                            }
                            else if (currentCommand.startsWith("0C"))
                            {
                                buff[0] = cmdChangePeerName[0];
                                for (int idx = 1; idx < buff.length; idx++) {
                                    buff[idx] = 0;
                                }
                                // Layout: byte 0 is the command, bytes 1 to 4 hold peerNameIndex
                                // little-endian, and bytes 5 to 19 hold up to 15 name characters.
                                // Example: index 2 and name "Car" give 02 00 00 00, then 'C' 'a'
                                // 'r', then zeros.
                                buff[1] = (byte) (peerNameIndex & 0xff);
                                buff[2] = (byte) ((peerNameIndex >> 8) & 0xff);
                                buff[3] = (byte) ((peerNameIndex >> 16) & 0xff);
                                buff[4] = (byte) ((peerNameIndex >> 24) & 0xff);
                                byte[] bytesName = peerName.getBytes();
                                // The limit counts characters, so a 16-character name such as
                                // "LongVehicleName1" keeps its first 15.
                                int len = peerName.length();
                                if (len > buff.length - 5)
                                {
                                    len = buff.length - 5;
                                }
                                for (int idx = 0; idx < len; idx++)
                                {
                                    buff[5+idx] = bytesName[idx];
                                }
                            }
                            else if (currentCommand.startsWith("05"))
                            {
                                // The low bytes of alarmId and failCount go into bytes 10 and 11;
                                // the app version is added afterwards in bytes 12 and 13.
                                buff[10] = (byte) alarmId;
                                buff[11] = (byte) failCount;
                                isInsertAppVersion = true;
                            }
                            else if (currentCommand.startsWith("C5") ||
                                     currentCommand.startsWith("C1") ||
                                     currentCommand.startsWith("C7") )
                            {
                                // These commands mark the device in range before the notify,
                                // whether or not the notify then succeeds.
                                updateDeviceInRangeStatus(true);
                                isInsertAppVersion = true;
                            }
                            else if (currentCommand.startsWith("C2"))
                            {
                                // The whole packet comes from the "CA" manual template, so the
                                // "C2" string and its battery digits are replaced; bytes 10 and 11
                                // are then set.
                                byte[] bytesId = ("CA        0-1-------").getBytes();
                                if (bytesId != null) {
                                    for (int i=0;i<buff.length;i++) {
                                        if (i < bytesId.length) {
                                            buff[i] = bytesId[i];
                                        }
                                    }
                                }
                                buff[10] = 0x33;
                                buff[11] = ' ';
                            }
                            else if (currentCommand.startsWith("7E"))
                            {
                                Logger.logInfo(TAG, "sendBLEPacket() STR_COMMAND_PASSWORD_CHANGE strBLECommand:'"+currentCommand+"'  buff.length:"+buff.length);
                                try {
                                    // Bytes 4 to 9 come from the template, and bytes 10 to 19 stay
                                    // zero apart from the index bytes.
                                    for (int i=0;i<20;i++){
                                        buff[i]=0;
                                    }
                                    for (int i=0;i<cmdChangePassword.length;i++){
                                        buff[i] = cmdChangePassword[i];
                                    }
                                    int idx = bleCommandIndex;
                                    buff[1] = (byte) (idx & 0xff);
                                    buff[2] = (byte) ((idx >> 8) & 0xff);
                                    buff[3] = (byte) ((idx >> 16) & 0xff);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    Logger.logInfo(TAG, "sendBLEPacket() STR_COMMAND_PASSWORD_CHANGE Exception:" + ex);
                                }
                            }
                            else if (currentCommand.startsWith("CC"))
                            {
                                updateDeviceInRangeStatus(true);
                                isInsertAppVersion = true ;
                            }
                            else if (currentCommand.startsWith("C4"))
                            {
                                updateDeviceInRangeStatus(true);
                                isInsertAppVersion = true;
                            }
                            else
                            {
                                // Any other command gets the app version; the stop command "CB"
                                // also marks the device out of range.
                                if (currentCommand.startsWith("CB")) {
                                    updateDeviceInRangeStatus(false);
                                }
                                isInsertAppVersion = true;
                            }

                            // The version reads "major.minor.patch". Byte 12 holds the major in
                            // its high nibble and the minor in its low nibble, and byte 13 holds
                            // the patch, so "2.3.15" gives 0x23 and 0x0F. A version with fewer
                            // than three numeric parts leaves the bytes unchanged.
                            if(isInsertAppVersion){
                                String appVersion = AppSettings.getAppVersion(appContext).trim();
                                Logger.logInfo(TAG, "sendBLEPacket() isInsertAppVersion strAppVersion:" + appVersion);
                                if (appVersion != null &&
                                    appVersion.length() > 0 )
                                {
                                    int versionMajor = 0;
                                    int versionMinor = 0;
                                    int versionPatch = 0;
                                    try {
                                        String versionParts[] = appVersion.split("\\.");
                                        versionMajor = Integer.parseInt(versionParts[0].trim());
                                        versionMinor = Integer.parseInt(versionParts[1].trim());
                                        versionPatch = Integer.parseInt(versionParts[2].trim());

                                        byte a = (byte)((versionMajor << 4) & 0xF0);
                                        byte c = (byte)(versionMinor & 0xF);
                                        buff[12] = (byte)(a | c);

                                        byte b = (byte)(versionPatch & 0xFF);
                                        buff[13] = b;
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        Logger.logInfo(TAG, "sendBLEPacket() isInsertAppVersion Exception:" + ex);
                                    }
                                }
                            }

                            StringBuilder sb = new StringBuilder();
                            for (byte b : buff) {
                                sb.append(String.format("%02X ", b));
                            }

                            Logger.logInfo(TAG, "sendBLEPacket() to device: "+ getDeviceAliasName(device)+"  strBLECommand:" + currentCommand + "  bytes (hex):" + sb.toString());

                            // Sent as a notification, without asking for confirmation; a
                            // successful notify resets btCycleCount.
                            boolean valueSet = gattCharacteristic.setValue(buff);
                            boolean notifySent = gattServer.notifyCharacteristicChanged(device, gattCharacteristic, false);
                            if (valueSet && notifySent)
                            {
                                btCycleCount = 0;
                                BleLogUtils.log("sendBLEPacket(), "+System.currentTimeMillis()+", strBLECommand:"+currentCommand);
                            }
                            else
                            {
                                BleLogUtils.log("error-sendBLEPacket(), "+System.currentTimeMillis()+", strBLECommand:"+currentCommand+", valueSet:"+valueSet+", notifySent"+notifySent);
                                Logger.logDebug(TAG, "sendBLEPacket() ERROR setValue:" + valueSet + ", notifyCharacteristicChanged:" + notifySent);
                            }
                        } else {
                            Logger.logInfo(TAG, "sendBLEPacket() not send, null !!! ");
                            if (gattCharacteristic == null) {
                                Logger.logInfo(TAG, "sendBLEPacket() mBLETytanCharacteristic == null");
                            }
                            if (gattServer == null) {
                                Logger.logInfo(TAG, "sendBLEPacket() mGattServer == null");
                            }

                            // With no server or characteristic, the service is rebuilt through
                            // initBleService, commandStep is incremented, and the command is not
                            // sent now.
                            if(gattCharacteristic == null ||
                               gattServer == null )
                            {
                                Logger.logInfo(TAG, "sendBLEPacket() mGattServer == null ------------ CALL initBLEService()");
                                initBleService(appContext);
                                commandStep++;
                                return;
                            }
                            BleLogUtils.log("error-sendBLEPacket(), "+System.currentTimeMillis()+", some null");
                            if (gattCharacteristic == null) {
                                BleLogUtils.log("error-sendBLEPacket(), "+System.currentTimeMillis()+", mBLETytanCharacteristic == null");
                            }
                            if (gattServer == null) {
                                BleLogUtils.log("error-sendBLEPacket(), "+System.currentTimeMillis()+", mGattServer == null");
                            }
                            fullBleReset();
                        }
                    } catch (Exception ex) {
                        Logger.logInfo(TAG, "sendBLEPacket() 2 Exception: " + ex);
                        ex.printStackTrace();
                    }
                }
            }
            // Incremented after both the full and the default sends, so the next call for this
            // command sends the default unless a sender resets commandStep.
            commandStep++;
        } catch (final Exception ex) {
            ex.printStackTrace();
            Logger.logInfo(TAG,"BLE sendBLEPacket() end Exception:" + ex.toString());
        }
    }

    static String statusText;
    /**
     * Index for the "0C" command, set by sendChangePeerName.
     */
    static int peerNameIndex;
    static byte[] packetBuffer = new byte[20];
    public static final byte[] TEST_PACKET_2 = {1, 2, 3, 4, 5, 6, 7, 8, 9, 2};
    public static final byte[] TEST_PACKET_3 = {1, 2, 3, 4, 5, 6, 7, 8, 9, 3};
    public static final byte[] TEST_PACKET_4 = {1, 2, 3, 4, 5, 6, 7, 8, 9, 4};
    public static final byte[] PACKET_72 = {114, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    public static final byte[] PACKET_73 = {115, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    public static final byte[] PACKET_75 = {117, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    public static final byte[] PACKET_76 = {118, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    public static final byte[] PACKET_79 = {121, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    public static final byte[] PACKET_7B = {123, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    public static final byte[] PACKET_7C = {124, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    public static final byte[] PACKET_7E = {126, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    public static final byte[] PACKET_81 = {-127, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    static boolean started = false;
    /**
     * Context stored with the queued command; clearCommandState clears it.
     */
    static Context queuedContext = null;
    public static boolean scanActive = false;
    public static boolean pairingActive = false;
    static int attemptCount = 0;
    static int commandRetryCount = 0;
    /**
     * When true, the client connect handler starts service discovery; nameCharacteristic, and so
     * the Device Name read, depends on that discovery.
     */
    static boolean discoverServicesOnConnect = false;
    static long lastNotifyTime = 0L;
    /**
     * Counts sendBLEQueue calls made while a command is running; the third triggers fullBleReset.
     * It resets to 0 when a command starts.
     */
    static int commandStartedTimeoutCount = 0;
    static int pendingVehicleId = 0;
    /**
     * Last value given to updateDeviceInRangeStatus; it is stored after the listener has been
     * notified.
     */
    static boolean deviceInRange = false;

    /**
     * Saves settings. Then it starts the alarm, the job and the connect service when the pilot
     * function is on together with BLE use or man confirmation, or stops the connect service
     * otherwise, and refreshes the notification. Nothing happens while MainActivity is not
     * running.
     */
    public static void updateBackgroundTaskForActiveVehicle(Context context) {
        Logger.logInfo("DS700APP-BLE", "BLE updateBLEBackgroundTaskForActiveVehicle()");
        try {
            MainActivity mainActivity = MainActivity.instance;
            if (mainActivity != null) {
                AppSettings.saveSettings(mainActivity);
                // The pilot function and BLE use or man confirmation are needed. BLE use
                // chooses between task id 101 (BLE use) and 102 (man-confirmed only).
                boolean pilotEnabled = isPilotFunctionEnabled();
                boolean manConfirmed = isJokerManConfirmed();
                boolean bleUse = isBleUseEnabled();
                if (pilotEnabled && (bleUse || manConfirmed)) {
                    scheduleJokerAlarm(context, 6000L, true, bleUse ? 101 : 102);
                    BleConnectionHelper.scheduleJob(context);
                    BLEConnectService.startBLEConnect(context);
                } else {
                    Logger.logInfo("DS700APP-BLE", "BLE updateBLEBackgroundTaskForActiveVehicle() disable BLE tasks");
                    BLEConnectService.stopBLEConnect(context);
                }
                updateBleNotification(MainActivity.instance);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void noOp() {}

    // Sends the command right away, or queues it while another command is still running.
    public static boolean sendBLEQueue(Context context, byte[] data, String commandCode, boolean withResponse) {
        // withResponse is passed on as the bond flag of startBleCommunication. While a command
        // runs, the next call is queued (count 1), the one after is refused because the queue is
        // full (count 2), and the third such call resets everything and is refused (count 3).
        Logger.logInfo("DS700APP-BLE", "BLE sendBLEQueue()");
        if (isBLECommandStarted) {
            Logger.logInfo("DS700APP-BLE", "!!! BLE sendBLEQueue() ----- isBLECommandStarted TRUE");
            if (++commandStartedTimeoutCount >= 3) {
                Logger.logInfo("DS700APP-BLE", "!!! BLE sendBLEQueue() ----- commandStartedTimeoutCnt, fullReset -----");
                fullBleReset();
                return false;
            }
            if (commandQueue.size() > 0) {
                Logger.logInfo("DS700APP-BLE",
                        " !!!!!! BLE sendBLEQueue() - cancel send command, isBLECommandStarted = true, vCommandsQueue.size() > 0 !!!!!!");
                BleLogUtils.log("sendBLEQueue(), " + System.currentTimeMillis()
                        + ", cancel send command: isBLECommandStarted = true and vCommandsQueue.size() > 0");
                return false;
            }
            // The entry holds the command code, the response flag as "1" or "0", and the active
            // car's central ID as text, which is "null" when none is stored.
            Vector commandInfo = new Vector<>();
            commandInfo.add(commandCode);
            commandInfo.add(withResponse ? "1" : "0");
            commandInfo.add("" + getCentralIdForVehicleId(MainActivity.getActiveCarId()));
            commandQueue.add(commandInfo);
            queuedContext = context;
            return true;
        }
        commandStartedTimeoutCount = 0;
        // Starting a command stores its code as currentCommand, which sendBlePacket notifies once
        // the module subscribes.
        currentCommand = commandCode;
        commandRetryCount = 0;
        isBLECommandStarted = true;
        startBleCommunication(context, data, withResponse);
        return true;
    }

    public static void updateJokerMovingService(Context context, int vehicleId) {
        // The moving service runs only when pilot and BLE use are on, the joker is moving, and the
        // joker is enabled. In every other case it is stopped.
        if (isPilotFunctionEnabled() && isBleUseEnabled() && isJokerMoving() && isJokerEnabled()) {
            BLEJokerMovingService.startMovingService(context);
        } else {
            BLEJokerMovingService.stopMovingService(context);
        }
    }

    /**
     * On a successful read, the value becomes readDeviceName, which saveSnAndNameAndId later
     * stores with the pairing, and it is set as the device's alias.
     */
    static void gattOnCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Logger.logInfo("DS700APP-BLE",
                status == BluetoothGatt.GATT_SUCCESS ? "BluetoothGattCallback onCharacteristicRead() GATT_SUCCESS"
                : "BluetoothGattCallback onCharacteristicRead() status: " + status);
        BleLogUtils.log("gatt_onCharacteristicRead(), " + System.currentTimeMillis());
        try {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] value = characteristic.getValue();
                if (value != null && value.length > 0) {
                    readDeviceName = new String(value);
                    Logger.logInfo("DS700APP-BLE", "BluetoothGattCallback onCharacteristicRead() val:" + readDeviceName);
                    Logger.logInfo("DS700APP-BLE", "BluetoothGattCallback onCharacteristicRead() set device name");
                    BluetoothDevice device = gatt.getDevice();
                    if (device != null) {
                        setDeviceAlias(device, readDeviceName);
                    }
                }
            } else {
                Logger.logInfo("DS700APP-BLE", "BluetoothGattCallback onCharacteristicRead() val==null");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "BluetoothGattCallback onCharacteristicRead()  Exception:" + e.toString());
        }
    }

    /**
     * Keeps a copy of the sensor bytes, so later changes by the caller do not alter the packet,
     * then sends "0A" or starts the persistent connection.
     */
    public static void sendAddSensorKaipule(Context context, int vehicleId, byte[] sensorData) {
        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BTC_AddSensorKaipule()");
        try {
            if (sensorData != null) {
                kaipuleSensorData = sensorData.clone();
            } else {
                kaipuleSensorData = null;
            }
            BluetoothDevice device = getConnectedDeviceForVehicleId(vehicleId);
            if (device != null) {
                currentCommand = "0A        ----------";
                commandStep = 0;
                sendBlePacket(device);
            } else {
                sendPersistConnStart(context, vehicleId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BTC_AddSensorKaipule() Exception: " + e);
        }
    }

    /**
     * Shows the ongoing notification when the pilot function is on, the active car has an entry,
     * and BLE use or man confirmation is on; otherwise hides it.
     */
    public static void updateBleNotification(Context context) {
        try {
            boolean pilotEnabled = isPilotFunctionEnabled();
            boolean activeVehicle = hasActiveVehicle();
            boolean useEnabled = isBleUseEnabled();
            boolean manConfirmed = isJokerManConfirmed();
            if (pilotEnabled && activeVehicle && (useEnabled || manConfirmed)) {
                showBleNotification(context);
            } else {
                hideNotification(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "BLE updateBLENotification() Exception:" + e.toString());
        }
    }

    /**
     * Service discovery runs only when discoverServicesOnConnect is set; high connection priority
     * is requested in both cases.
     */
    static void gattOnConnected(BluetoothGatt gatt, int status, int newState) {
        Logger.logInfo("DS700APP-BLE", "--- gatt_onConnected()");
        try {
            if (discoverServicesOnConnect) {
                try {
                    BluetoothDevice device = gatt.getDevice();
                    if (device != null) {
                        Logger.logInfo("DS700APP-BLE", "--- gatt_onConnected()  gatt.Device name: " + device.getName());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.logWarning("DS700APP-BLE", "--- gatt_onConnected() Exception: " + e);
                }
                Logger.logInfo("DS700APP-BLE", "--- gatt_onConnected() gattDiscServicesStatus: " + gatt.discoverServices());
            }
            Logger.logInfo("DS700APP-BLE", "--- gatt_onConnected() call requestConnectionPriority()");
            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        } catch (Exception e) {
            Logger.logInfo("DS700APP-BLE", "--- gatt_onConnected()  Exception:" + e.toString());
        }
    }

    /**
     * Stores the slot index for the "08" command only when the device is connected; otherwise it
     * starts the persistent connection and the index is not kept.
     */
    public static void sendBondDeleteAtIndex(Context context, int vehicleId, int bondIndex) {
        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BTC_BondDeleteAtIndex()");
        try {
            BluetoothDevice device = getConnectedDeviceForVehicleId(vehicleId);
            if (device != null) {
                selectedIndex = bondIndex;
                currentCommand = "08        ----------";
                commandStep = 0;
                sendBlePacket(device);
            } else {
                sendPersistConnStart(context, vehicleId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BTC_BondDeleteAtIndex() Exception: " + e);
        }
    }

    /**
     * Applies the stored flags of vehicleId. It saves and reschedules, and clears range status
     * when joker and pilot are both off. Then, on a worker thread and optionally after 500 ms, it
     * sends the joker command (joker on, not confirmed) or range (pilot on); both go to the active
     * car's id, not to vehicleId. For a car with no usable entry, the tasks are updated, range
     * cleared and the moving service stopped.
     */
    public static void updateBleStateForVehicleId(Context context, int vehicleId, boolean delayed) {
        Logger.logInfo("DS700APP-BLE", "BLE updateBLEStateForVehicleID()  clickedVehicleID:" + vehicleId);
        if (bleContext == null) {
            bleContext = context;
        }
        try {
            try {
                Iterator iterator = MainActivity.pairedBleDevices.iterator();
                int position = 0;
                while (iterator.hasNext()) {
                    BleDeviceEntry entry = (BleDeviceEntry) iterator.next();
                    Logger.logInfo("DS700APP-BLE",
                            "BLE updateBLEStateForVehicleID() [" + position + "]  BLE name:" + entry.bleName + "  vehicle name:" + entry.vehicleName
                            + "  ID:" + entry.carId + "  centralID:" + entry.centralId + "  joker:" + entry.jokerEnabled + "  armdisarm:" + entry.pilotFunctionEnabled);
                    position++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // getPairedIndexForVehicleId also returns -1 when the module is not bonded in the
            // system while the adapter is on, which leads to the stop path below.
            int index = getPairedIndexForVehicleId(context, vehicleId);
            Logger.logInfo("DS700APP-BLE", "BLE updateBLEStateForVehicleID()  idx:" + index);
            if (index >= 0) {
                BleDeviceEntry entry = MainActivity.pairedBleDevices.get(index);
                saveVehicleFlagsAndUpdateBackgroundTask(context, entry.jokerEnabled, entry.pilotFunctionEnabled);
                if (!entry.jokerEnabled && !entry.pilotFunctionEnabled) {
                    updateDeviceInRangeStatus(false);
                }
                Thread thread;
                String threadName;
                // Joker on without man confirmation takes precedence over the pilot flag; a
                // confirmed joker with pilot off sends nothing here.
                if (entry.jokerEnabled && !entry.jokerManConfirmed) {
                    thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            BleController.bleReady2 = true;
                            if (MainActivity.instance != null) {
                                if (delayed) {
                                    try {
                                        Thread.sleep(500L);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                BleController.sendJoker(MainActivity.instance, MainActivity.getActiveCarId());
                            }
                        }
                    });
                    thread.start();
                    threadName = "BLE-updateBLEStateForVehicleID-joker" + System.currentTimeMillis();
                    thread.setName(threadName);
                } else if (entry.pilotFunctionEnabled) {
                    thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (MainActivity.instance != null) {
                                if (delayed) {
                                    try {
                                        Thread.sleep(500L);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                BleController.sendRange(MainActivity.instance, MainActivity.getActiveCarId());
                            }
                        }
                    });
                    thread.start();
                    threadName = "BLE-updateBLEStateForVehicleID-range" + System.currentTimeMillis();
                    thread.setName(threadName);
                }
                updateJokerMovingService(context, vehicleId);
                return;
            }
            saveVehicleFlagsAndUpdateBackgroundTask(context, false, false);
            updateDeviceInRangeStatus(false);
            BLEJokerMovingService.stopMovingService(context);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logWarning("DS700APP-BLE", "BLE updateBLEStateForVehicleID()  Exception:" + e);
        }
    }

    static void gattOnDisconnected(BluetoothGatt gatt, int status, int newState) {
        Logger.logInfo("DS700APP-BLE", "BLE --- gatt_onDisconnected()");
    }

    /**
     * peerNameIndex and peerName are stored before the connection check, so they stay set for a
     * later "0C" even when the persistent connection is started instead.
     */
    public static void sendChangePeerName(Context context, int vehicleId, int peerIndex, String name) {
        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BTC_ChangePeerName()");
        try {
            peerNameIndex = peerIndex;
            peerName = name;
            BluetoothDevice device = getConnectedDeviceForVehicleId(vehicleId);
            if (device != null) {
                currentCommand = "0C        ----------";
                commandStep = 0;
                sendBlePacket(device);
            } else {
                sendPersistConnStart(context, vehicleId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BTC_ChangePeerName() Exception: " + e);
        }
    }

    // Replaces the last two characters of the current command with the phone's battery level.
    static void updateBatteryLevel(Context context) {
        // The level is capped at 99 so it fits two digits: 100 gives "99" and 7 gives "07". A null
        // context throws, and the command stays unchanged.
        try {
            int capacity = ((BatteryManager) context.getSystemService(Context.BATTERY_SERVICE)).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            int level = capacity > 99 ? 99 : capacity;
            String command = currentCommand;
            currentCommand = command.substring(0, command.length() - 2) + String.format("%02d", Integer.valueOf(level));
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "updateBatteryLevel() Exception:" + e);
        }
    }

    /**
     * Looks in each discovered service for the Device Name characteristic, and for each service
     * starts a thread that reads nameCharacteristic 200 ms later; the result arrives in
     * gattOnCharacteristicRead.
     */
    static void gattOnServicesDiscovered(BluetoothGatt gatt, int status) {
        Logger.logInfo("DS700APP-BLE", "BLE gatt_onServicesDiscovered()");
        try {
            BluetoothDevice device = gatt.getDevice();
            if (device != null) {
                Logger.logInfo("DS700APP-BLE", "BLE gatt_onServicesDiscovered()  gatt.Device name: " + device.getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logWarning("DS700APP-BLE", "BLE gatt_onServicesDiscovered() Exception: " + e);
        }
        if (gatt.getServices().size() > 0) {
            for (BluetoothGattService service : gatt.getServices()) {
                if (service.getCharacteristics().size() > 0) {
                    // Device Name characteristic
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        if (characteristic.getUuid().toString()
                                .equalsIgnoreCase("00002a00-0000-1000-8000-00805f9b34fb")) {
                            nameCharacteristic = characteristic;
                            break;
                        }
                    }
                }
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(200L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        boolean readCharacteristic;
                        try {
                            readCharacteristic = gatt.readCharacteristic(BleController.nameCharacteristic);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.logInfo("DS700APP-BLE", "BLE --- gatt_onServicesDiscovered() !!! Exception:" + e);
                            readCharacteristic = false;
                        }
                        Logger.logInfo("DS700APP-BLE",
                                "BLE --- gatt_onServicesDiscovered() readCharacteristic(charactNameUUID) in Thread status:"
                                + readCharacteristic);
                    }
                });
                thread.start();
                thread.setName("BLE-gatt_onServicesDiscovered-call-readCharacteristic" + System.currentTimeMillis());
            }
        } else {
            Logger.logInfo("DS700APP-BLE", "BLE gatt_onServicesDiscovered() gatt.getServices().size() = 0 ...");
        }
    }

    /**
     * Command "13": byte 0 comes from cmdGetBatteryAndRssi, followed by 19 zero bytes.
     */
    public static void sendGetBatteryAndRssi(Context context, int vehicleId) {
        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BTC_GetBatteryAndRSSI()");
        try {
            BluetoothDevice device = getConnectedDeviceForVehicleId(vehicleId);
            if (device != null) {
                currentCommand = "13        ----------";
                commandStep = 0;
                sendBlePacket(device);
            } else {
                sendPersistConnStart(context, vehicleId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BTC_GetBatteryAndRSSI() Exception: " + e);
        }
    }

    public static void updateDeviceInRangeStatus(boolean inRange) {
        Logger.logInfo("DS700APP-BLE", "BLE updateDeviceInRangeStatus() isInRange:" + inRange);
        if (bleContext == null) {
            Logger.logInfo("DS700APP-BLE", "BLE updateDeviceInRangeStatus() contextFromInit == null !!!");
        }
        // The connection state is recomputed from the active vehicle, not from the caller. The
        // listener is notified before deviceInRange is updated, so listener.onRefresh() still sees
        // the old range value.
        connected = getConnectedDeviceForVehicleId(MainActivity.getActiveCarId()) != null;
        updateBleNotification(bleContext);
        BleStateListener listener = BleController.stateListener;
        if (listener != null) {
            listener.onRefresh();
        }
        BleController.deviceInRange = inRange;
    }

    /**
     * Returns the last entry for the active car, unlike the loops above that stop at the first;
     * null when none matches.
     */
    public static BleDeviceEntry findActiveVehicle() {
        int size = MainActivity.pairedBleDevices.size();
        BleDeviceEntry active = null;
        if (size > 0) {
            for (BleDeviceEntry entry : MainActivity.pairedBleDevices) {
                if (entry.carId == MainActivity.getActiveCarId()) {
                    active = entry;
                }
            }
        }
        return active;
    }

    /**
     * Command "12": byte 0 comes from getBatteryAndRssiStartFrame, followed by 19 zero bytes.
     */
    public static void sendGetBatteryAndRssiStart(Context context, int vehicleId) {
        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BTC_GetBatteryAndRSSIStart()");
        try {
            BluetoothDevice device = getConnectedDeviceForVehicleId(vehicleId);
            if (device != null) {
                currentCommand = "12        ----------";
                commandStep = 0;
                sendBlePacket(device);
            } else {
                sendPersistConnStart(context, vehicleId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BTC_GetBatteryAndRSSIStart() Exception: " + e);
        }
    }

    /**
     * Applies a joker switch from the edit screen to the active car. When the value changes and
     * the pilot flag is on, a joker command is sent if joker was on before, otherwise range.
     * Whatever the argument, pilotFunctionEnabled is then set to true before saving and
     * rescheduling.
     */
    public static void updateEditedActiveVehicleFlagJokerFunction(Context context, boolean functionEnabled) {
        Logger.logInfo("DS700APP-BLE", "BLE updateEditedActiveVehicleFlagJokerFunction()  isFunctionEnabled:" + functionEnabled);
        try {
            if (!functionEnabled) {
                updateDeviceInRangeStatus(false);
            }
            int index = -1;
            if (MainActivity.pairedBleDevices.size() > 0) {
                Iterator iterator = MainActivity.pairedBleDevices.iterator();
                int position = 0;
                while (iterator.hasNext()) {
                    if (((BleDeviceEntry) iterator.next()).carId == MainActivity.getActiveCarId()) {
                        index = position;
                        break;
                    }
                    position++;
                }
            }
            if (index >= 0) {
                BleDeviceEntry entry = MainActivity.pairedBleDevices.get(index);
                boolean previousEnabled = entry.jokerEnabled;
                // An unchanged value sends nothing, but it is still stored and saved.
                if (previousEnabled != functionEnabled) {
                    boolean armDisarm = entry.pilotFunctionEnabled;
                    Thread thread;
                    String threadName;
                    // entry.jokerEnabled still holds the old value here, so this branch means the
                    // joker was on and is being switched off.
                    if (armDisarm && previousEnabled && entry.jokerEnabled) {
                        thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity mainActivity = MainActivity.instance;
                                if (mainActivity != null) {
                                    BleController.sendJoker(mainActivity, MainActivity.getActiveCarId());
                                }
                            }
                        });
                        thread.start();
                        threadName = "BLE-updateEditedActiveVehicleFlagJokerFunction-joker-" + System.currentTimeMillis();
                        thread.setName(threadName);
                    } else if (armDisarm) {
                        thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity mainActivity = MainActivity.instance;
                                if (mainActivity != null) {
                                    BleController.sendRange(mainActivity, MainActivity.getActiveCarId());
                                }
                            }
                        });
                        thread.start();
                        threadName = "BLE-updateEditedActiveVehicleFlagJokerFunction-joker-" + System.currentTimeMillis();
                        thread.setName(threadName);
                    }
                }
                entry.jokerEnabled = functionEnabled;
                entry.pilotFunctionEnabled = true;
                MainActivity.pairedBleDevices.set(index, entry);
                saveVehicleFlagsAndUpdateBackgroundTask(context, entry.jokerEnabled, entry.pilotFunctionEnabled);
            } else {
                saveVehicleFlagsAndUpdateBackgroundTask(context, false, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
