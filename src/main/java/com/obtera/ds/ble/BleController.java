package com.obtera.ds.ble;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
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
import android.content.Context;
import android.content.res.Resources;

import com.obtera.ds.tytanbt.Common;
import com.obtera.ds.tytanbt.EditCarFragment;
import com.obtera.ds.tytanbt.Logger;
import com.obtera.ds.tytanbt.MainActivity;
import java.util.UUID;
import java.util.Vector;
import model.BleConnectionCallback;
import model.BleScreenLock;
import model.PairedCarDevice;

/**
 * Shared BLE state and commands for the paired vehicles. Every field is static, so all callers
 * share one connection state, one command buffer and one advertiser, and nothing here guards them
 * against concurrent access.
 */
public abstract class BleController {

    private static AdvertiseCallback advertiseCallback;
    private static BluetoothGattServerCallback gattServerCallback;
    private static BluetoothGattCallback gattCallback;
    static byte[] centralIdBytes;
    static String centralPassword;
    static String vehicleName;
    static String vehicleAddress;
    static byte[] responseBytes;
    static int scanState;
    static String lastDeviceAddress;
    static long lastScanTime;
    public static int bleCommandIndex;
    /**
     * -1 means no device is selected. Indices count from 0.
     */
    public static int activeDeviceIndex = -1;
    static boolean scanning;
    /**
     * -1 means there is no bond to delete. It is set by sendDeletePeerWithBondId.
     */
    public static int bondIdToDelete = -1;
    public static boolean jokerFunctionEnabled;
    static BluetoothGattService gattService;
    static long lastNotificationTime;
    public static long lastBondTime;
    private static BluetoothGattCharacteristic gattCharacteristic;
    public static long jokerTimestamp;
    public static String advertisedName = "TytanBT";
    static long lastActivityTime;
    public static boolean bondInProgress;
    public static boolean commandPending;
    public static BluetoothManager bluetoothManager;
    static int retryCount;
    public static BluetoothAdapter bluetoothAdapter;
    public static int hostRetry;
    static AdvertiseData advertiseData;
    public static boolean serviceRunning;
    static AdvertiseData advertiseData2;
    public static boolean connected;
    static AdvertiseSettings advertiseSettings;
    public static boolean gattConnected;
    private static BluetoothLeAdvertiser leAdvertiser;
    public static boolean bleUseEnabled = true;
    public static boolean advertising;
    public static int signalLevel;
    public static boolean bleReady;
    public static boolean notificationShown;
    public static boolean isReadingDevice;
    private static BluetoothGattServer gattServer;
    /**
     * Receive buffer of 20 bytes, one BLE packet with the default ATT MTU of 23 less the 3-byte
     * header.
     */
    static byte[] receiveBuffer = new byte[20];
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
    static Context appContext = null;
    static Context serviceContext = null;
    static Context activityContext = null;
    static Vector deviceQueue = new Vector();
    static long lastScanResultTime = 0L;
    static int scanResultCount = 0;
    static long lastCheckTime = 0L;
    /**
     * The check interval is 60000 ms, one minute.
     */
    static long checkIntervalMs = 60000L;
    /**
     * These service and characteristic UUIDs identify the link to the vehicle module. Changing
     * them breaks communication with devices that expect these values.
     */
    private static final UUID serviceUuid = UUID.fromString("cab33f91-41dc-12b3-0945-28a614b77eee");
    private static final UUID characteristicUuid = UUID.fromString("cab34f91-41dc-12b3-0945-28a614b76eee");
    private static final UUID descriptorUuid = UUID.fromString("8216ddc9-3bdc-c188-9f4d-23d210215809");
    public static BleConnectionCallback stateListener = null;
    public static BleScreenLock bleListener = null;
    public static boolean advertisingStarted = false;
    public static Vector pairedDevices = new Vector();
    public static Vector connectedDevices = new Vector();
    public static int connectCount = 0;
    public static boolean connecting = false;
    public static boolean gattServerStarted = false;
    public static boolean commandSent = false;
    static int commandBusyCount = 0;
    static int commandStep = 0;
    static String currentCommand = "";
    static int responseLength = 0;
    static boolean bondCommandPending = false;
    static boolean bondRequested = false;
    public static boolean commandBusy = false;
    static int connectionState = 0;
    static long lastConnectionStateTime = 0L;
    static BluetoothGattCharacteristic bondCharacteristic = null;
    static BluetoothGatt bluetoothGatt = null;
    static String connectedAddress = null;
    static long connectStartTime = 0L;
    static long lastConnectTime = 0L;
    static BluetoothDevice connectedDevice = null;
    static long bondStartTime = 0L;
    static boolean isOffOnInProgress = false;
    static long lastOffOnTime = 0L;
    static int activeSlot = 0;
    static int failCount = 0;
    static int alarmId = 0;
    static long lastSendTime = 0L;
    static boolean alarmPending = false;
    static boolean isDfuMode = false;
    static boolean reconnectPending = false;
    /**
     * Time in milliseconds allowed for one command exchange.
     */
    public static int commandTimeoutMs = 2200;
    public static BroadcastReceiver bluetoothStateReceiver = null;
    static Notification notification = null;

    /**
     * Reads a flag of the active car. The five getters below share this lookup and all return
     * false when no paired car matches the active id, so a missing vehicle reads as "off".
     */
    public static boolean isJokerMoving() {
        int index = -1;
        // The size check only skips the loop for an empty list, which would leave index at -1 in
        // any case.
        if (MainActivity.pairedBleDevices.size() > 0) {
            int i = 0;
            for (PairedCarDevice car : (Vector<PairedCarDevice>) MainActivity.pairedBleDevices) {
                if (car.vehicleId == MainActivity.getActiveCarId()) {
                    index = i;
                    break;
                }
                i++;
            }
        }
        // Looked up again by index after the scan. If the list changes between the loop and get(),
        // this can throw or read a different car.
        if (index >= 0) return ((PairedCarDevice) MainActivity.pairedBleDevices.get(index)).jokerMoving;
        return false;
    }

    public static boolean isJokerManConfirmed() {
        int index = -1;
        if (MainActivity.pairedBleDevices.size() > 0) {
            int i = 0;
            for (PairedCarDevice car : (Vector<PairedCarDevice>) MainActivity.pairedBleDevices) {
                if (car.vehicleId == MainActivity.getActiveCarId()) {
                    index = i;
                    break;
                }
                i++;
            }
        }
        if (index >= 0) return ((PairedCarDevice) MainActivity.pairedBleDevices.get(index)).jokerManConfirmed;
        return false;
    }

    public static boolean isBleUseEnabled() {
        int index = -1;
        if (MainActivity.pairedBleDevices.size() > 0) {
            int i = 0;
            for (PairedCarDevice car : (Vector<PairedCarDevice>) MainActivity.pairedBleDevices) {
                if (car.vehicleId == MainActivity.getActiveCarId()) {
                    index = i;
                    break;
                }
                i++;
            }
        }
        if (index >= 0) return ((PairedCarDevice) MainActivity.pairedBleDevices.get(index)).bleUse;
        return false;
    }

    public static boolean isJokerEnabled() {
        int index = -1;
        if (MainActivity.pairedBleDevices.size() > 0) {
            int i = 0;
            for (PairedCarDevice car : (Vector<PairedCarDevice>) MainActivity.pairedBleDevices) {
                if (car.vehicleId == MainActivity.getActiveCarId()) {
                    index = i;
                    break;
                }
                i++;
            }
        }
        if (index >= 0) return ((PairedCarDevice) MainActivity.pairedBleDevices.get(index)).jokerEnabled;
        return false;
    }

    public static boolean isPilotFunctionEnabled() {
        int index = -1;
        if (MainActivity.pairedBleDevices.size() > 0) {
            int i = 0;
            for (PairedCarDevice car : (Vector<PairedCarDevice>) MainActivity.pairedBleDevices) {
                if (car.vehicleId == MainActivity.getActiveCarId()) {
                    index = i;
                    break;
                }
                i++;
            }
        }
        if (index >= 0) return ((PairedCarDevice) MainActivity.pairedBleDevices.get(index)).pilotFunctionEnabled;
        return false;
    }

    public static void sendGetBondedNextPacket(Context context, int vehicleId) {
        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BTC_Command_GetBondedNextPacket()");
        try {
            BluetoothDevice device = getConnectedDeviceForVehicleId(vehicleId);
            if (device != null) {
                // The command string is code, padding, then a ten-character field. sendBLEPacket2
                // reads it, so keep the same layout and length when adding commands.
                currentCommand = "06        ----------";
                // commandStep is reset before each send so that sendBLEPacket2 starts the new
                // command from its first step and does not continue an earlier one.
                commandStep = 0;
                sendBLEPacket2(device);
            } else {
                // With no connected device the command is not queued. Only a connection attempt is
                // started, so the caller has to issue the command again once connected.
                startConnectionForVehicle(context, vehicleId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BTC_Command_GetBondedNextPacket() Exception: " + ex);
        }
    }

    public static void sendGetBondedStart(Context context, int vehicleId) {
        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BTC_GetBondedStart()");
        try {
            BluetoothDevice device = getConnectedDeviceForVehicleId(vehicleId);
            if (device != null) {
                currentCommand = "03        ----------";
                commandStep = 0;
                sendBLEPacket2(device);
            } else {
                startConnectionForVehicle(context, vehicleId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BTC_GetBondedStart() Exception: " + ex);
        }
    }

    /**
     * Unlike the bonded/peer commands, this one does nothing when the vehicle is not connected. It
     * starts no connection and gives no error.
     */
    public static void sendGetConfig(int vehicleId) {
        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BTC_GetConfig()");
        try {
            BluetoothDevice device = getConnectedDeviceForVehicleId(vehicleId);
            if (device != null) {
                currentCommand = "0E        ----------";
                commandStep = 0;
                sendBLEPacket2(device);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BTC_GetConfig() Exception: " + ex);
        }
    }

    /**
     * Like sendGetConfig, this is silent when there is no connected device. It is meant to follow
     * a config response on a live link.
     */
    public static void sendGetConfigNextPacket(int vehicleId) {
        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BTC_GetConfigNextPacket()");
        try {
            BluetoothDevice device = getConnectedDeviceForVehicleId(vehicleId);
            if (device != null) {
                currentCommand = "0F        ----------";
                commandStep = 0;
                sendBLEPacket2(device);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BTC_GetConfigNextPacket() Exception: " + ex);
        }
    }

    public static void sendGetConnectedPeers(Context context, int vehicleId) {
        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BTC_GetConnectedPeers()");
        try {
            BluetoothDevice device = getConnectedDeviceForVehicleId(vehicleId);
            if (device != null) {
                currentCommand = "0B        ----------";
                commandStep = 0;
                sendBLEPacket2(device);
            } else {
                startConnectionForVehicle(context, vehicleId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BTC_GetConnectedPeers() Exception: " + ex);
        }
    }

    public static void sendGetScannedSensorsKaipule(Context context, int vehicleId) {
        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BTC_GetScannedSensorsKaipule()");
        try {
            BluetoothDevice device = getConnectedDeviceForVehicleId(vehicleId);
            if (device != null) {
                currentCommand = "0D        ----------";
                commandStep = 0;
                sendBLEPacket2(device);
            } else {
                startConnectionForVehicle(context, vehicleId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BTC_GetScannedSensorsKaipule() Exception: " + ex);
        }
    }

    // Returns the connected LE device whose address matches the stored address of the vehicle.
    public static BluetoothDevice getConnectedDeviceForVehicleId(int vehicleId) {
        // Returns null when the vehicle id is unknown, its stored address is null, no connected
        // GATT device matches, or any exception occurs. Callers treat null as "not connected".
        BluetoothDevice device = null;
        try {
            int index = -1;
            String address = null;
            // The first car whose vehicleId matches wins, so duplicate ids in pairedBleDevices
            // resolve to the earliest entry.
            if (MainActivity.pairedBleDevices.size() > 0) {
                int i = 0;
                for (PairedCarDevice car : (Vector<PairedCarDevice>) MainActivity.pairedBleDevices) {
                    if (car.vehicleId == vehicleId) {
                        index = i;
                        address = car.address;
                        break;
                    }
                    i++;
                }
            }
            if (index >= 0 && address != null) {
                // Only devices the manager reports as GATT-connected are considered. A bonded but
                // disconnected device is not returned.
                for (BluetoothDevice candidate : bluetoothManager.getConnectedDevices(BluetoothProfile.GATT)) {
                    // The type must be LE, and the address is compared without regard to case, so
                    // the stored address may be in upper or lower case.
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

    public static void sendStartBond(Context context, int vehicleId) {
        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_StartBond()");
        try {
            BluetoothDevice device = getConnectedDeviceForVehicleId(vehicleId);
            if (device != null) {
                currentCommand = "07        ----------";
                commandStep = 0;
                sendBLEPacket2(device);
            } else {
                startConnectionForVehicle(context, vehicleId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BTC_StartBond() Exception: " + ex);
        }
    }

    /**
     * Like the config commands, this does not try to connect when the vehicle is offline. The
     * request is dropped.
     */
    public static void sendDeletePeerWithBondId(Context context, int vehicleId, int bondId) {
        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BTC_deletePeerWithBondID() - TODO");
        try {
            BluetoothDevice device = getConnectedDeviceForVehicleId(vehicleId);
            if (device != null) {
                // bondIdToDelete is set only when a device is connected. sendBLEPacket2 reads it
                // from this static field, so it stays set after the call.
                bondIdToDelete = bondId;
                currentCommand = "10        ----------";
                commandStep = 0;
                sendBLEPacket2(device);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BTC_deletePeerWithBondID() Exception: " + ex);
        }
    }

    /**
     * Returns "" rather than null for an unknown vehicle, so callers can concatenate the result
     * directly.
     */
    public static String getVehicleName(int vehicleId) {
        PairedCarDevice car = findVehicle(vehicleId);
        return car != null ? car.name : "";
    }

    /**
     * Returns the first car with the id, or null when none matches or the list is empty.
     */
    public static PairedCarDevice findVehicle(int vehicleId) {
        if (MainActivity.pairedBleDevices.size() > 0) {
            for (PairedCarDevice car : (Vector<PairedCarDevice>) MainActivity.pairedBleDevices) {
                if (car.vehicleId == vehicleId) return car;
            }
        }
        return null;
    }

    /**
     * When turning BLE use off, the in-range status is cleared first. Callbacks are cleared last,
     * after the background task has been updated with the new flag, so that update still runs with
     * the callbacks in place.
     */
    public static void setBleUseForVehicle(Context context, boolean bleUse, int vehicleId) {
        Logger.logDebug("DS700APP-BLE", "BLE updateEditedActiveVehicleBLEUse()  pIsBLEUse:" + bleUse);
        try {
            if (!bleUse) {
                updateDeviceInRangeStatus2(false);
            }
            int vehicleIndex = -1;
            if (MainActivity.pairedBleDevices.size() > 0) {
                int index = 0;
                for (PairedCarDevice car : (Vector<PairedCarDevice>) MainActivity.pairedBleDevices) {
                    if (car.vehicleId == vehicleId) {
                        vehicleIndex = index;
                        break;
                    }
                    index++;
                }
            }

            if (vehicleIndex >= 0) {
                PairedCarDevice carWriteFlags = (PairedCarDevice) MainActivity.pairedBleDevices.get(vehicleIndex);
                // The list entry is changed in place. The following set() writes back the same
                // object and does not copy it.
                carWriteFlags.bleUse = bleUse;
                MainActivity.pairedBleDevices.set(vehicleIndex, carWriteFlags);
                // This passes the editor's current connection toggle rather than bleUse. The
                // choice between the stop, joker and range commands therefore follows that toggle
                // together with the car's flags.
                notifyJokerEnabled(vehicleId,  EditCarFragment.bleConnectionEnabled);
            }

            // This runs even when no car matched the id, so the background task is refreshed for
            // the active vehicle anyway.
            updateBackgroundTaskForActiveVehicle(context);

            if (!bleUse) {
                clearCallbacks();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logWarning("DS700APP-BLE", "BLE updateEditedActiveVehicleBLEUse()  Exception:" + ex);
        }
    }

    /**
     * Same order as setBleUseForVehicle: in-range status is cleared before the flag changes.
     * Settings are saved and the task refreshed even if the id is unknown.
     */
    public static void setVehiclePilotFunction(Context context, boolean enabled, int vehicleId) {
        Logger.logInfo("DS700APP-BLE", "BLE updateEditedActiveVehicleBLEPilotFunction()  isFunctionEnabled:" + enabled);
        try {
            if (!enabled) {
                updateDeviceInRangeStatus2(false);
            }
            int index = -1;
            if (MainActivity.pairedBleDevices.size() > 0) {
                int i = 0;
                for (PairedCarDevice car : (Vector<PairedCarDevice>) MainActivity.pairedBleDevices) {
                    if (car.vehicleId == vehicleId) {
                        index = i;
                        break;
                    }
                    i++;
                }
            }
            if (index >= 0) {
                PairedCarDevice car = (PairedCarDevice) MainActivity.pairedBleDevices.get(index);
                car.pilotFunctionEnabled = enabled;
                MainActivity.pairedBleDevices.set(index, car);
                notifyJokerEnabled(vehicleId, EditCarFragment.bleConnectionEnabled);
            }
            saveFlagsAndUpdateBackgroundTask2(context, false, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Saves through MainActivity.instance rather than a passed context, so the save depends on
     * that activity instance existing.
     */
    public static void setJokerManConfirmed(boolean confirmed, int vehicleId) {
        Logger.logInfo("DS700APP-BLE", "BLE updateEditedActiveVehicleBLEJokerManConfirm()  isChecked:" + confirmed);
        try {
            int index = -1;
            if (MainActivity.pairedBleDevices.size() > 0) {
                int i = 0;
                for (PairedCarDevice car : (Vector<PairedCarDevice>) MainActivity.pairedBleDevices) {
                    if (car.vehicleId == vehicleId) {
                        index = i;
                        break;
                    }
                    i++;
                }
            }
            if (index >= 0) {
                PairedCarDevice car = (PairedCarDevice) MainActivity.pairedBleDevices.get(index);
                car.jokerManConfirmed = confirmed;
                MainActivity.pairedBleDevices.set(index, car);
                Common.saveSettings(MainActivity.instance);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Saves only when the vehicle is found. An unknown id leaves the settings untouched.
     */
    public static void setVehicleJokerMoving(Context context, boolean moving, int vehicleId) {
        Logger.logInfo("DS700APP-BLE", "BLE updateEditedActiveVehicleBLEFlagJokerMoving()  isChecked:" + moving);
        try {
            int index = -1;
            if (MainActivity.pairedBleDevices.size() > 0) {
                int i = 0;
                for (PairedCarDevice car : (Vector<PairedCarDevice>) MainActivity.pairedBleDevices) {
                    if (car.vehicleId == vehicleId) {
                        index = i;
                        break;
                    }
                    i++;
                }
            }
            if (index >= 0) {
                PairedCarDevice car = (PairedCarDevice) MainActivity.pairedBleDevices.get(index);
                car.jokerMoving = moving;
                MainActivity.pairedBleDevices.set(index, car);
                Common.saveSettings(context);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logWarning("DS700APP-BLE", "BLE updateEditedActiveVehicleBLEFlagJokerMoving() Exception: " + ex);
        }
    }

    /**
     * A missing or unparsable central id is replaced with eight zero bytes, so the bond command is
     * still sent with a payload of the expected length.
     */
    public static void sendBond(Context context, int vehicleId) {
        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_Bond()");
        byte[] centralId = parseHexToBytes(getCentralIdForVehicleId(vehicleId));
        if (centralId == null) {
            centralId = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        }
        // Both flags are cleared before queueing so that a stale bond request or busy state cannot
        // block or repeat this bond command.
        bondRequested = false;
        commandBusy = false;
        // BLE Cmd C0 1 -------- xx xx xx xx xx xx xx xx
        sendBleQueue(context, centralId, "C0        1---------", true);
    }

    /**
     * Picks one command per call, each on its own thread so the caller is not blocked. A stop is
     * sent when enabled is false, the vehicle is inactive, or neither flag K nor L is set. Joker
     * is sent when K is set without J. Range is sent in every other case, for example when L is
     * set, or when both K and J are set.
     */
    public static void notifyJokerEnabled(final int vehicleId, final boolean enabled) {
        boolean active = isVehicleActive(vehicleId);
        boolean flagL = isVehicleFlagL(vehicleId);
        boolean flagK = isVehicleFlagK(vehicleId);
        boolean flagJ = isVehicleFlagJ(vehicleId);

        Thread thread;
        if (!enabled || !active || (!flagK && !flagL)) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // MainActivity.instance is read inside the thread, at run time. If there is no
                    // activity by then, nothing is sent.
                    MainActivity activity = MainActivity.instance;
                    if (activity != null) {
                        sendPersistConnStop(activity, vehicleId);
                    }
                }
            });
            thread.start();
            // The name is set after start(), so the thread may already be running under its
            // default name. The same name is used for all three branches.
            thread.setName("BLE-updateEditedActiveVehicleBLEJokerEnabled-joker-" + System.currentTimeMillis());
        } else if (flagK && !flagJ) {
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
     * True only when a paired car matches the active car id. An empty list gives false.
     */
    public static boolean hasActiveVehicle() {
        int index = -1;
        if (MainActivity.pairedBleDevices.size() > 0) {
            int i = 0;
            for (PairedCarDevice car : (Vector<PairedCarDevice>) MainActivity.pairedBleDevices) {
                if (car.vehicleId == MainActivity.getActiveCarId()) {
                    index = i;
                    break;
                }
                i++;
            }
        }
        return index >= 0;
    }

    /**
     * Builds the status-notification text. An optional joker prefix and a space are followed by
     * the in-range or out-of-range message for the active car.
     */
    public static String buildNotificationText(Context context) {
        // Range comes from the static connected flag, not from a per-vehicle lookup, so it shows
        // the last known link state.
        boolean inRange = connected;
        // The result is discarded. The call has no effect on the text.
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
        // The space is added only when a joker prefix exists. With joker off the text is just the
        // range message, for example "In range: Car".
        return status + (status.length() > 0 ? " " : "") + message;
    }
}
