package com.obtera.ds.ble;
import android.app.Notification;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.BatteryManager;

import com.obtera.ds.tytanbt.AppSettings;
import com.obtera.ds.tytanbt.Logger;
import com.obtera.ds.tytanbt.MainActivity;
import java.util.Iterator;
import java.util.Vector;
import devices.BleConnectionHelper;
import devices.BleDeviceEntry;
import devices.BleStateListener;

public abstract class BleController {
    static String statusText;
    static byte[] kaipuleSensorData;
    static int peerNameIndex;
    static String peerName;
    public static int bleCommandIndex;
    public static int selectedIndex = -1;
    public static int activeDeviceIndex = -1;
    public static boolean bleUseEnabled;
    static BluetoothGattService gattService;
    static long lastEventTime;
    public static long lastBondTime;
    public static long lastAuthAttemptTime;
    static long lastCommandTime;
    public static boolean bondRequested2;
    public static int connectionState;
    public static boolean connected;
    public static boolean jokerFunctionEnabled;
    public static boolean bleReady2;
    private static BluetoothGattServer gattServer;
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
    public static final byte[] PACKET_82 = {-126, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    static boolean started = false;
    static Context contextFromInit = null;
    static Context queuedContext = null;
    static Vector commandQueue = new Vector<>();
    static int retryCount = 0;
    public static BleStateListener stateListener = null;
    public static boolean commandStarted = false;
    public static boolean serviceRunning = false;
    public static boolean scanActive = false;
    public static boolean pairingActive = false;
    static int attemptCount = 0;
    static int commandStep = 0;
    static String currentCommand = "";
    static int commandRetryCount = 0;
    static boolean discoverServicesOnConnect = false;
    static long lastNotifyTime = 0L;
    static BluetoothGattCharacteristic nameCharacteristic = null;
    static String readDeviceName = null;
    static long lastScanTime = 0L;
    static long lastRangeTime = 0L;
    static int commandStartedTimeoutCount = 0;
    static int pendingVehicleId = 0;
    static boolean deviceInRange = false;
    static boolean bondInProgress = false;
    public static BroadcastReceiver bluetoothReceiver = null;
    static Notification bleNotification = null;

    public static void updateBackgroundTaskForActiveVehicle(Context context) {
        Logger.logInfo("DS700APP-BLE", "BLE updateBLEBackgroundTaskForActiveVehicle()");
        try {
            MainActivity mainActivity = MainActivity.instance;
            if (mainActivity != null) {
                AppSettings.load(mainActivity);
                // The pilot check is made twice, around the man-confirmed check. The second result
                // chooses between task id 101 (pilot) and 102 (man-confirmed only).
                boolean pilotEnabled = isPilotFunctionEnabled();
                boolean manConfirmed = isJokerManConfirmed();
                boolean pilotEnabledAgain = isPilotFunctionEnabled();
                if (pilotEnabled && (pilotEnabledAgain || manConfirmed)) {
                    // Schedules the background task with a 6000 ms delay. Notice that the helper
                    // is initialised and the service started only on this branch, while the else
                    // branch stops the service.
                    scheduleBackgroundTask(context, 6000L, true, pilotEnabledAgain ? 101 : 102);
                    BleConnectionHelper.init(context);
                    BLEConnectService.startService(context);
                } else {
                    Logger.logInfo("DS700APP-BLE", "BLE updateBLEBackgroundTaskForActiveVehicle() disable BLE tasks");
                    BLEConnectService.stopService(context);
                }
                // The notification is refreshed on both branches, but only while
                // MainActivity.instance is non-null. Without an activity instance this method does
                // nothing except log.
                updateBleNotification(MainActivity.instance);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void noOp() {}

    // Sends the command right away, or queues it while another command is still running.
    public static boolean sendBLEQueue(Context context, byte[] data, String commandCode, boolean withResponse) {
        Logger.logInfo("DS700APP-BLE", "BLE sendBLEQueue()");
        if (commandStarted) {
            Logger.logInfo("DS700APP-BLE", "!!! BLE sendBLEQueue() ----- isBLECommandStarted TRUE");
            // Every call made while a command is still marked as started counts toward a reset. On
            // the third such call in a row, everything is reset and nothing is queued. Only a
            // direct send sets the counter back to zero.
            if (++commandStartedTimeoutCount >= 3) {
                Logger.logInfo("DS700APP-BLE", "!!! BLE sendBLEQueue() ----- commandStartedTimeoutCnt, fullReset -----");
                fullReset2();
                return false;
            }
            // The queue holds at most one pending command. A second command that arrives while one
            // is running and one is already waiting is dropped, and the method returns false.
            if (commandQueue.size() > 0) {
                Logger.logInfo("DS700APP-BLE",
                        " !!!!!! BLE sendBLEQueue() - cancel send command, isBLECommandStarted = true, vCommandsQueue.size() > 0 !!!!!!");
                BleLog.append("sendBLEQueue(), " + System.currentTimeMillis()
                        + ", cancel send command: isBLECommandStarted = true and vCommandsQueue.size() > 0");
                return false;
            }
            // The queued entry keeps only the command code, the response flag as "1" or "0", and
            // the central id as a string. The data bytes are not stored, so whatever replays the
            // queue has to rebuild the packet from the code.
            Vector commandInfo = new Vector<>();
            commandInfo.add(commandCode);
            commandInfo.add(withResponse ? "1" : "0");
            commandInfo.add("" + getCentralIdForVehicleId(MainActivity.getActiveVehicleId()));
            commandQueue.add(commandInfo);
            // Only the context of the most recent queued call is kept, and it overwrites any
            // earlier one.
            queuedContext = context;
            return true;
        }
        commandStartedTimeoutCount = 0;
        currentCommand = commandCode;
        commandRetryCount = 0;
        // The flag is set before the write, so a send that arrives during the write goes to the
        // queue rather than overlapping it.
        commandStarted = true;
        writeCommand(context, data, withResponse);
        return true;
    }

    public static void updateJokerMovingService(Context context, int vehicleId) {
        // The moving service runs only when pilot and BLE use are on, the joker is moving, and the
        // joker is not enabled. In every other case it is stopped.
        if (isPilotFunctionEnabled() && isBleUseEnabled() && isJokerMoving() && !isJokerEnabled()) {
            BLEJokerMovingService.startService(context);
        } else {
            BLEJokerMovingService.stopService(context);
        }
    }

    static void gattOnCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Logger.logInfo("DS700APP-BLE",
                status == 0 ? "BluetoothGattCallback onCharacteristicRead() GATT_SUCCESS"
                : "BluetoothGattCallback onCharacteristicRead() status: " + status);
        BleLog.append("gatt_onCharacteristicRead(), " + System.currentTimeMillis());
        try {
            // Status 0 is BluetoothGatt.GATT_SUCCESS.
            if (status == 0) {
                byte[] value = characteristic.getValue();
                if (value != null && value.length > 0) {
                    // The name is decoded with the platform default charset. An empty or null
                    // value leaves the previous readDeviceName in place.
                    readDeviceName = new String(value);
                    Logger.logInfo("DS700APP-BLE", "BluetoothGattCallback onCharacteristicRead() val:" + readDeviceName);
                    Logger.logInfo("DS700APP-BLE", "BluetoothGattCallback onCharacteristicRead() set device name");
                    BluetoothDevice device = gatt.getDevice();
                    if (device != null) {
                        setDeviceName(device, readDeviceName);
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

    public static void sendAddSensorKaipule(Context context, int vehicleId, byte[] sensorData) {
        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BTC_AddSensorKaipule()");
        try {
            if (sensorData != null) {
                // The sensor data is cloned so that later changes by the caller do not affect the
                // pending command. Passing null clears any earlier data.
                kaipuleSensorData = (byte[]) sensorData.clone();
            } else {
                kaipuleSensorData = null;
            }
            BluetoothDevice device = getConnectedDeviceForVehicle(vehicleId);
            if (device != null) {
                // Each command code is padded to the fixed "XX        ----------" layout.
                // commandStep resets to 0 so the packet sequence starts from the first step.
                currentCommand = "0A        ----------";
                commandStep = 0;
                sendBLEPacket2(device);
            } else {
                // With no connected device, only a persistent connection is started. This command
                // is not sent, and it is not queued for later.
                sendPersistConnStart(context, vehicleId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BTC_AddSensorKaipule() Exception: " + e);
        }
    }

    public static void updateBleNotification(Context context) {
        try {
            boolean pilotEnabled = isPilotFunctionEnabled();
            boolean activeVehicle = hasActiveVehicle();
            boolean useEnabled = isBleUseEnabled();
            boolean manConfirmed = isJokerManConfirmed();
            // The notification is shown only when the pilot function is on, a vehicle is active,
            // and either BLE use or man confirmation is set. Otherwise it is hidden.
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

    static void gattOnConnected(BluetoothGatt gatt, int status, int newState) {
        Logger.logInfo("DS700APP-BLE", "--- gatt_onConnected()");
        try {
            // Service discovery is started from here only when discoverServicesOnConnect is set.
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
            // Value 1 is BluetoothGatt.CONNECTION_PRIORITY_HIGH. It is requested on every connect,
            // whether or not service discovery runs.
            gatt.requestConnectionPriority(1);
        } catch (Exception e) {
            Logger.logInfo("DS700APP-BLE", "--- gatt_onConnected()  Exception:" + e.toString());
        }
    }

    public static void sendBondDeleteAtIndex(Context context, int vehicleId, int bondIndex) {
        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BTC_BondDeleteAtIndex()");
        try {
            BluetoothDevice device = getConnectedDeviceForVehicle(vehicleId);
            if (device != null) {
                // The index is handed to the packet builder through a static field, so overlapping
                // calls overwrite each other's index.
                selectedIndex = bondIndex;
                currentCommand = "08        ----------";
                commandStep = 0;
                sendBLEPacket2(device);
            } else {
                sendPersistConnStart(context, vehicleId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BTC_BondDeleteAtIndex() Exception: " + e);
        }
    }

    public static void updateBleStateForVehicleId(Context context, int vehicleId, boolean delayed) {
        Logger.logInfo("DS700APP-BLE", "BLE updateBLEStateForVehicleID()  clickedVehicleID:" + vehicleId);
        // The first context seen is kept for later callbacks that have none of their own, such as
        // updateDeviceInRangeStatus.
        if (contextFromInit == null) {
            contextFromInit = context;
        }
        try {
            try {
                Iterator iterator = MainActivity.pairedBleDevices.iterator();
                int position = 0;
                while (iterator.hasNext()) {
                    BleDeviceEntry entry = (BleDeviceEntry) iterator.next();
                    Logger.logInfo("DS700APP-BLE",
                            "BLE updateBLEStateForVehicleID() [" + position + "]  BLE name:" + entry.bleName + "  vehicle name:" + entry.vehicleName
                            + "  ID:" + entry.vehicleId + "  centralID:" + entry.centralId + "  joker:" + entry.jokerEnabled + "  armdisarm:" + entry.armDisarmEnabled);
                    position++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            int index = getPairedIndexForVehicleId(context, vehicleId);
            Logger.logInfo("DS700APP-BLE", "BLE updateBLEStateForVehicleID()  idx:" + index);
            if (index >= 0) {
                BleDeviceEntry entry = (BleDeviceEntry) MainActivity.pairedBleDevices.get(index);
                updateActiveFlags(context, entry.jokerEnabled, entry.armDisarmEnabled);
                // A vehicle with neither joker nor arm/disarm enabled is marked out of range right
                // away.
                if (!entry.jokerEnabled && !entry.armDisarmEnabled) {
                    updateDeviceInRangeStatus(false);
                }
                Thread thread;
                String threadName;
                // Joker takes precedence over range. A paused joker falls through to range only
                // when arm/disarm is enabled.
                if (entry.jokerEnabled && !entry.jokerPaused) {
                    thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            BleController.bleReady2 = true;
                            if (MainActivity.instance != null) {
                                // When delayed is set, the thread waits 500 ms before sending. The
                                // send always targets the active vehicle, not vehicleId.
                                if (delayed) {
                                    try {
                                        Thread.sleep(500L);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                BleController.sendJoker(MainActivity.instance, MainActivity.getActiveVehicleId());
                            }
                        }
                    });
                    thread.start();
                    threadName = "BLE-updateBLEStateForVehicleID-joker" + System.currentTimeMillis();
                    // The name is set after start(), so early log lines from the thread may show
                    // the default name.
                    thread.setName(threadName);
                } else if (entry.armDisarmEnabled) {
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
                                BleController.sendRange(MainActivity.instance, MainActivity.getActiveVehicleId());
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
            // No paired entry matches this vehicle, so the flags are cleared, the vehicle is
            // marked out of range, and the moving service is stopped.
            updateActiveFlags(context, false, false);
            updateDeviceInRangeStatus(false);
            BLEJokerMovingService.stopService(context);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logWarning("DS700APP-BLE", "BLE updateBLEStateForVehicleID()  Exception:" + e);
        }
    }

    static void gattOnDisconnected(BluetoothGatt gatt, int status, int newState) {
        Logger.logInfo("DS700APP-BLE", "BLE --- gatt_onDisconnected()");
    }

    public static void sendChangePeerName(Context context, int vehicleId, int peerIndex, String name) {
        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BTC_ChangePeerName()");
        try {
            // Like the bond index, the peer index and name are passed through static fields before
            // the send, so they are set even when no device is connected.
            peerNameIndex = peerIndex;
            peerName = name;
            BluetoothDevice device = getConnectedDeviceForVehicle(vehicleId);
            if (device != null) {
                currentCommand = "0C        ----------";
                commandStep = 0;
                sendBLEPacket2(device);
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
        try {
            // Property 4 is BatteryManager.BATTERY_PROPERTY_CAPACITY, the remaining charge as a
            // percentage.
            int capacity = ((BatteryManager) context.getSystemService("batterymanager")).getIntProperty(4);
            // Clamps the level to 99 so it always fits the two characters it replaces; for
            // example, 100 becomes "99" and 7 becomes "07".
            int level = capacity > 99 ? 99 : capacity;
            String command = currentCommand;
            // The command code must be at least two characters long. A shorter value makes
            // substring throw, and the catch below then leaves currentCommand unchanged. With "12
            // ----------" the last two dashes become the level, for example "12
            // --------57".
            currentCommand = command.substring(0, command.length() - 2) + String.format("%02d", Integer.valueOf(level));
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "updateBatteryLevel() Exception:" + e);
        }
    }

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
                        // This is the standard Device Name characteristic UUID. The loop stops at
                        // the first match within a service, but a later service that also has one
                        // replaces it.
                        if (characteristic.getUuid().toString()
                                .equalsIgnoreCase("00002a00-0000-1000-8000-00805f9b34fb")) {
                            nameCharacteristic = characteristic;
                            break;
                        }
                    }
                }
                // A read thread is started once per service, not once per match. Each thread reads
                // whatever nameCharacteristic holds when it runs, which may still be null if no
                // service carried the name characteristic.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Waits 200 ms so the read is not issued inside the discovery
                            // callback.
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

    public static void sendGetBatteryAndRssi(Context context, int vehicleId) {
        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BTC_GetBatteryAndRSSI()");
        try {
            BluetoothDevice device = getConnectedDeviceForVehicle(vehicleId);
            if (device != null) {
                currentCommand = "13        ----------";
                commandStep = 0;
                sendBLEPacket2(device);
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
        if (contextFromInit == null) {
            Logger.logInfo("DS700APP-BLE", "BLE updateDeviceInRangeStatus() contextFromInit == null !!!");
        }
        // The connection state is recomputed from the active vehicle, not from the caller. The
        // listener is notified before deviceInRange is updated, so listener.refresh() still sees
        // the old range value.
        connected = getConnectedDeviceForVehicle(MainActivity.getActiveVehicleId()) != null;
        updateBleNotification(contextFromInit);
        BleStateListener listener = BleController.stateListener;
        if (listener != null) {
            listener.refresh();
        }
        BleController.deviceInRange = inRange;
    }

    /**
     * If several entries share the active vehicle id, the last one wins. Returns null when there
     * are none.
     */
    public static BleDeviceEntry findActiveVehicle() {
        int size = MainActivity.pairedBleDevices.size();
        BleDeviceEntry active = null;
        if (size > 0) {
            for (BleDeviceEntry entry : (Vector<BleDeviceEntry>) MainActivity.pairedBleDevices) {
                if (entry.vehicleId == MainActivity.getActiveVehicleId()) {
                    active = entry;
                }
            }
        }
        return active;
    }

    public static void sendGetBatteryAndRssiStart(Context context, int vehicleId) {
        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BTC_GetBatteryAndRSSIStart()");
        try {
            BluetoothDevice device = getConnectedDeviceForVehicle(vehicleId);
            if (device != null) {
                currentCommand = "12        ----------";
                commandStep = 0;
                sendBLEPacket2(device);
            } else {
                sendPersistConnStart(context, vehicleId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BTC_GetBatteryAndRSSIStart() Exception: " + e);
        }
    }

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
                    if (((BleDeviceEntry) iterator.next()).vehicleId == MainActivity.getActiveVehicleId()) {
                        index = position;
                        break;
                    }
                    position++;
                }
            }
            if (index >= 0) {
                BleDeviceEntry entry = (BleDeviceEntry) MainActivity.pairedBleDevices.get(index);
                boolean previousEnabled = entry.functionEnabled;
                if (previousEnabled != functionEnabled) {
                    boolean armDisarm = entry.armDisarmEnabled;
                    Thread thread;
                    String threadName;
                    // Joker is sent only when the function was previously enabled and is now being
                    // turned off. Arm/disarm without joker sends range instead.
                    if (armDisarm && previousEnabled && entry.jokerEnabled) {
                        thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity mainActivity = MainActivity.instance;
                                if (mainActivity != null) {
                                    BleController.sendJoker(mainActivity, MainActivity.getActiveVehicleId());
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
                                    BleController.sendRange(mainActivity, MainActivity.getActiveVehicleId());
                                }
                            }
                        });
                        thread.start();
                        // This thread sends range, although its name says joker.
                        threadName = "BLE-updateEditedActiveVehicleFlagJokerFunction-joker-" + System.currentTimeMillis();
                        thread.setName(threadName);
                    }
                }
                entry.functionEnabled = functionEnabled;
                // Saving an edit always turns arm/disarm on, whatever its earlier value.
                entry.armDisarmEnabled = true;
                // The entry is written back into the shared list at the index found above. Because
                // the list is shared, changes made meanwhile by other threads can shift that
                // index.
                MainActivity.pairedBleDevices.set(index, entry);
                updateActiveFlags(context, entry.jokerEnabled, entry.armDisarmEnabled);
            } else {
                updateActiveFlags(context, false, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
