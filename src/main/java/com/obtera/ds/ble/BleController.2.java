package com.obtera.ds.ble;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Build;

import androidx.core.content.ContextCompat;
import com.obtera.ds.tytanbt.Logger;
import com.obtera.ds.tytanbt.MainActivity;
import java.lang.reflect.Method;
import java.util.Vector;
import model.PairedCarDevice;

/**
 * Static holder of the app's BLE session state; every field is shared across all callers and
 * threads with no locking, so the send methods overwrite each other's currentCommand, commandStep
 * and commandCode if they run concurrently.
 */
public abstract class BleController {

    static String centralPassword;
    static String pairedMacAddress;
    static int state;
    static long lastStateChangeTime;
    public static int bleCommandIndex;
    public static int selectedIndex = -1;
    private static BluetoothGattCharacteristic gattCharacteristic;
    public static String channelId = "TytanBT";
    public static boolean advertising;
    public static BluetoothManager bluetoothManager;
    public static BluetoothAdapter bluetoothAdapter;
    public static int commandCode;
    public static boolean connecting;
    public static boolean bleReady2;
    private static BluetoothGattServer gattServer;
    static byte[] receiveBuffer = new byte[20];
    /**
     * Fixed 10-byte packets that differ only in their first byte; the remaining bytes are
     * identical across all four.
     */
    public static final byte[] PACKET_82 = {-126, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    public static final byte[] PACKET_8B = {-117, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    public static final byte[] PACKET_8D = {-115, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    public static final byte[] PACKET_8E = {-114, 2, 3, 4, 5, 6, 7, 8, 0, 9};

    static boolean alarmPending = false;

    static int btCycleCount = 0;
    static long lastBtCycleTime = 0;

    static Context appContext = null;
    static Context bleContext = null;
    static Context mainContext = null;

    static Vector commandQueue = new Vector();

    static long commandStartTime = 0;

    static int eventCounter = 0;
    static long lastEventTime = 0;
    public static Vector connectedDevices = new Vector();
    public static Vector pendingDevices = new Vector();
    public static int connectCount = 0;
    public static boolean commandSent = false;
    static int commandStep = 0;
    static String currentCommand = "";
    static boolean bondInProgress = false;
    static boolean bondRequested = false;
    public static boolean commandBusy = false;
    static int failCount = 0;
    static long bondStartTime = 0;
    static BluetoothGattCharacteristic writeCharacteristic = null;
    static BluetoothGatt bluetoothGatt = null;
    static String deviceAddress = null;
    static long lastConnectTime = 0;
    static long lastDisconnectTime = 0;
    static BluetoothDevice connectedDevice = null;
    static long lastWriteTime = 0;
    static boolean writePending = false;
    static long lastReadTime = 0;
    static int retryCount = 0;
    static long lastSendTime = 0;
    static boolean receiverRegistered = false;

    public static BroadcastReceiver bleReceiver = null;

    public static void sendBondNew(Context context, String phoneMac, String password, String centralBleMac) {
        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BondNew()");

        // parse the central ID hex string to bytes; if invalid, send zeros
        byte[] centralId = hexStringToBytesStrict(phoneMac);
        // An odd-length or unparsable phoneMac yields null from the strict parser, and the bond
        // request then goes out with an 8-byte all-zero central ID instead.
        if (centralId == null) {
            centralId = new byte[8];
            for (int i = 0; i < 8; i++)
                centralId[i] = 0;
        }

        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_BondNew() pCentralID: " + bytesToHex(centralId) + "   strCentralMAC: " + centralBleMac);

        centralPassword = password;
        pairedMacAddress = centralBleMac;
        bondRequested = true;
        // bondRequested, centralPassword and pairedMacAddress must be set before queueing, since
        // the queued bond is sent later and reads them from these statics.
        sendBleQueue(context, centralId, "C0        1---------", true);
    }

    /**
     * These per-vehicle flag getters each do a linear search by vehicleId and return false when no
     * paired entry matches.
     */
    public static boolean isVehicleActive(int carId) {
        int idx = -1;
        if (MainActivity.pairedBleDevices.size() > 0) {
            int i = 0;
            for (PairedCarDevice paired : (Vector<PairedCarDevice>) MainActivity.pairedBleDevices) {
                if (paired.vehicleId == carId) {
                    idx = i;
                    break;
                }
                i++;
            }
        }
        if (idx >= 0) {
            return ((PairedCarDevice) MainActivity.pairedBleDevices.get(idx)).active;
        }
        return false;
    }

    public static void sendCfd8Command(Context context, int carId) {
        commandCode = 207;
        String centralIdHex = getCentralIdForVehicleId(carId);
        if (centralIdHex == null) return;
        // The parsed bytes are discarded here; the call only logs on malformed hex. The same holds
        // in the other send methods that ignore the return value.
        parseHexToBytes(centralIdHex);
        // Find device among previously connected
        BluetoothDevice d = getConnectedDeviceForVehicle(carId);
        if (d != null) {
            currentCommand = "CFD8                ";
            commandStep = 0;
            sendBLEPacket2(d);
        } else {
            sendPersistConnStart(context, carId);
        }
    }

    /**
     * Lenient hex parser: an odd trailing character is ignored, so "ABC" gives one byte 0xAB. On a
     * bad digit the exception is logged and the partly filled array is returned, not null; a null
     * input returns null.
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

    public static void sendBle11Command(Context context, int carId) {
        commandCode = 208;
        String centralIdHex = getCentralIdForVehicleId(carId);
        if (centralIdHex == null) return;
        parseHexToBytes(centralIdHex);
        BluetoothDevice d = getConnectedDeviceForVehicle(carId);
        if (d != null) {
            currentCommand = "11        ----------";
            commandStep = 0;
            sendBLEPacket2(d);
        } else {
            sendPersistConnStart(context, carId);
        }
    }

    /**
     * Strict hex parser: odd length returns null, for example "ABC" gives null while "AB0C" gives
     * {0xAB, 0x0C}. A bad digit is caught and the partly filled array is returned, not null. A
     * null input throws inside the try and also returns null.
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

    public static void sendGetHost(Context context, int carId) {
        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_getHost() public");
        try {
            BluetoothDevice d = getConnectedDeviceForVehicle(carId);
            if (d != null) {
                requestHost(d);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Looks up the central ID hex string of the paired device for the given vehicle
    public static String getCentralIdForVehicleId(int carId) {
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
            int size = MainActivity.pairedBleDevices.size();
            for (int i = 0; i < MainActivity.pairedBleDevices.size(); i++) {
                PairedCarDevice paired = (PairedCarDevice) MainActivity.pairedBleDevices.get(i);
                if (paired.vehicleId == carId) {
                    idx = i;
                    break;
                }
            }
            // connectCount receives the matched index, or -1 when nothing matched, as a side
            // effect of every lookup.
            connectCount = idx;
            String carName = null;
            if (idx >= 0) {
                PairedCarDevice paired = (PairedCarDevice) MainActivity.pairedBleDevices.get(idx);
                centralId = paired.centralId;
                carName = MainActivity.getCarNameById(paired.vehicleId);
            }
            // The log tags use the name getSNForVehicleID while the method is
            // getCentralIdForVehicleId; search for both when tracing.
            Logger.logInfo("DS700APP-BLE", "BLE getSNForVehicleID() idx: " + idx + "   strCentralID: " + centralId + "  vehicleName: " + carName);
            return centralId;
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "BLE getSNForVehicleID() Exception: " + ex);
            return centralId;
        }
    }


    public static void sendJoker(Context context, int carId) {
        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_Joker() vehicleID:" + carId);
        commandCode = 203;
        commandBusy = false;

        String centralIdHex = getCentralIdForVehicleId(carId);

        if (centralIdHex == null) return;
        parseHexToBytes(centralIdHex);

        // Try to use existing connection
        BluetoothDevice d = getConnectedDeviceForVehicle(carId);
        // Unlike sendCfd8Command, a direct send here also requires the characteristic and the GATT
        // server to exist; otherwise the command goes through the persistent-connection queue.
        if (d != null && gattCharacteristic != null && gattServer != null) {
            currentCommand = "C7        ----------";
            commandStep = 0;
            sendBLEPacket2(d);
        } else {
            // connect via persistent connection with queued command

            sendPersistConnStart(context, carId);
        }
    }

    /**
     * Returns the system alias through reflection when getAliasName exists, otherwise the plain
     * name. A missing BLUETOOTH_CONNECT permission is only logged, and the result may be "" or
     * null on failure.
     */
    static String getDeviceAlias2(BluetoothDevice device) {
        String deviceName = "";
        try {
            // A non-zero result from checkSelfPermission means PERMISSION_DENIED.
            int perm = ContextCompat.checkSelfPermission(bleContext, "android.permission.BLUETOOTH_CONNECT");
            if (perm != 0) {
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

    public static void sendJokerManual(Context context, int carId) {
        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_JokerManual()");
        commandBusy = false;
        try {
            String centralHex = getCentralIdForVehicleId(carId);
            Logger.logInfo("DS700APP-BLE", "BLE sendBLE_JokerManual() strCentralID: '" + centralHex + "'");
            if (centralHex == null) return;
            parseHexToBytes(centralHex);
            // Manual Joker sends only over an existing link marked by commandSent; there is no
            // queueing fallback, so with no link the call silently does nothing.
            if (commandSent && connectedDevice != null) {
                currentCommand = "C2        3-----1---";
                commandStep = 0;
                sendBLEPacket2(connectedDevice);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "BLE sendBLE_JokerManual() Exception: " + ex);
        }
    }

    public static boolean isSpecialOptionEnabled(int carId) {
        int idx = -1;
        if (MainActivity.pairedBleDevices.size() > 0) {
            int i = 0;
            for (PairedCarDevice paired : (Vector<PairedCarDevice>) MainActivity.pairedBleDevices) {
                if (paired.vehicleId == carId) {
                    idx = i;
                    break;
                }
                i++;
            }
        }
        if (idx >= 0) {
            return ((PairedCarDevice) MainActivity.pairedBleDevices.get(idx)).specialOptionEnabled;
        }
        return false;
    }

    public static void sendJokerInBackground(Context context, int vehicleId) {
        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_Joker_InBackground() vehicleIdx:" + vehicleId);
        BleLogUtils.log("BLE sendBLE_Joker_InBackground()");
        String centralIdHex = getCentralIdForVehicleId(vehicleId);
        if (centralIdHex == null) return;
        parseHexToBytes(centralIdHex);
        // When MainActivity is not available the background path sends CB and never falls back to
        // a persistent connection; with no connected device it does nothing.
        if (!isMainActivityAvailable(bleContext)) {
            BluetoothDevice d = getConnectedDeviceForVehicle(vehicleId);
            if (d == null) return;
            currentCommand = "CB        ----------";
            commandStep = 0;
            sendBLEPacket2(d);
        } else {
            BluetoothDevice d = getConnectedDeviceForVehicle(vehicleId);
            if (d == null || gattCharacteristic == null || gattServer == null) {
                sendPersistConnStart(context, vehicleId);
                return;
            }
            long now = System.currentTimeMillis();
            // Sends that arrive within 500 ms of the previous one are dropped, but only on the
            // device that isMotorolaXt1572 matches; everywhere else a repeat within that window
            // goes through.
            if (now - lastSendTime < 500L && isMotorolaXt1572()) {
                // ignore duplicates
                return;
            }
            currentCommand = "C7        ----------";
            commandStep = 0;
            sendBLEPacket2(d);
        }
        // lastSendTime is set only after a send or a no-device return in the first branch; the
        // early returns in the second branch (persist start, dropped duplicate) leave it
        // unchanged, so a dropped repeat does not extend the 500 ms window.
        lastSendTime = System.currentTimeMillis();
    }

    public static boolean isExtraOptionEnabled(int carId) {
        int idx = -1;
        if (MainActivity.pairedBleDevices.size() > 0) {
            int i = 0;
            for (PairedCarDevice paired : (Vector<PairedCarDevice>) MainActivity.pairedBleDevices) {
                if (paired.vehicleId == carId) {
                    idx = i;
                    break;
                }
                i++;
            }
        }
        if (idx >= 0) {
            return ((PairedCarDevice) MainActivity.pairedBleDevices.get(idx)).extraOptionEnabled;
        }
        return false;
    }


    public static void sendCommandCA(Context context, int carId) {
        commandCode = 200;
        commandBusy = false;
        String centralIdHex = getCentralIdForVehicleId(carId);
        if (centralIdHex == null) return;
        parseHexToBytes(centralIdHex);
        BluetoothDevice d = getConnectedDeviceForVehicle(carId);
        if (d != null) {
            currentCommand = "CA        0-1-------";
            commandStep = 0;
            sendBLEPacket2(d);
        } else {
            sendPersistConnStart(context, carId);
        }
    }

    public static boolean isOptionEnabled(int carId) {
        int idx = -1;
        if (MainActivity.pairedBleDevices.size() > 0) {
            int i = 0;
            for (PairedCarDevice paired : (Vector<PairedCarDevice>) MainActivity.pairedBleDevices) {
                if (paired.vehicleId == carId) {
                    idx = i;
                    break;
                }
                i++;
            }
        }
        if (idx >= 0) {
            return ((PairedCarDevice) MainActivity.pairedBleDevices.get(idx)).optionEnabled;
        }
        return false;
    }

    // -------------------- PasswordChange --------------------
    public static void sendPasswordChange(Context context, int carId, int index) {
        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_PasswordChange() " + String.format("%06X", index));
        BluetoothDevice d = getConnectedDeviceForVehicle(carId);
        if (d != null) {
            try {
                if (gattCharacteristic != null && gattServer != null) {
                    currentCommand = "7E        ----------";
                    commandStep = 0;
                    // bleCommandIndex is set before sending so the packet builder can pick up the
                    // index from this static.
                    bleCommandIndex = index;
                    sendBLEPacket2(d);
                }
            } catch (Exception ex) {
                Logger.logInfo("DS700APP-BLE", "BLE sendBLE_getHost() Exception: " + ex);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns -1 when the adapter is on and the matched MAC is not bonded in the system, even
     * though a paired entry exists; with the adapter off the list index is returned unchecked.
     */
    public static int getPairedIndexForVehicleId(Context context, int carId) {
        int idx = -1;
        try {
            // Try get BT adapter
            if (bluetoothAdapter == null) {
                // The adapter is created lazily because this may run before initBle has been
                // called.
                bluetoothManager = (BluetoothManager) context.getSystemService("bluetooth");
                bluetoothAdapter = bluetoothManager.getAdapter();
            }
            if (MainActivity.pairedBleDevices.size() > 0) {
                int i = 0;
                PairedCarDevice target = null;
                for (PairedCarDevice paired : (Vector<PairedCarDevice>) MainActivity.pairedBleDevices) {
                    if (paired.vehicleId == carId) {
                        idx = i;
                        target = paired;
                        break;
                    }
                    i++;
                }
                if (idx >= 0) {
                    if (target != null) {
                        boolean paired = isPairedInSystem2(target.macAddress);
                        if (bluetoothAdapter.isEnabled() && !paired) {
                            // not paired in the system
                            if (idx >= 0) {
                                Vector bleDevices = MainActivity.bleDevices;
                            }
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
        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_PersistConn_Start()");
        String centralIdHex = getCentralIdForVehicleId(carId);
        if (centralIdHex == null) return;
        byte[] centralIdBytes = parseHexToBytes(centralIdHex);

        BluetoothDevice d = getConnectedDeviceForVehicle(carId);
        if (d != null && gattCharacteristic != null && gattServer != null) {
            currentCommand = "C4        ----------";
            commandStep = 0;
            sendBLEPacket2(d);
        } else {
            // queue persist start
            sendBleQueue(context, centralIdBytes, "C4        ----------", false);
        }
    }

    public static boolean isAdvancedOptionEnabled(int carId) {
        int idx = -1;
        if (MainActivity.pairedBleDevices.size() > 0) {
            int i = 0;
            for (PairedCarDevice paired : (Vector<PairedCarDevice>) MainActivity.pairedBleDevices) {
                if (paired.vehicleId == carId) {
                    idx = i;
                    break;
                }
                i++;
            }
        }
        if (idx >= 0) {
            return ((PairedCarDevice) MainActivity.pairedBleDevices.get(idx)).advancedOptionEnabled;
        }
        return false;
    }

    public static void sendPersistConnStop(Context context, int carId) {
        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_PersistConn_Stop() carID:" + carId);
        String centralIdHex = getCentralIdForVehicleId(carId);
        if (centralIdHex == null) return;
        parseHexToBytes(centralIdHex);
        BluetoothDevice d = getConnectedDeviceForVehicle(carId);
        if (d != null) {
            currentCommand = "CB        ----------";
            commandStep = 0;
            sendBLEPacket2(d);
        }
        // Close GATT server after small delay
        if (d != null && gattServer != null) {
            final BluetoothDevice dev = d;
            // The GATT server is closed on a separate thread after a 100 ms sleep so the CB packet
            // sent just above has a chance to go out before cancelConnection and close tear the
            // link down.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(100);
                        // gattServer is re-read after the sleep because another path may have
                        // nulled it in the meantime; the field is written to null here only after
                        // close.
                        if (gattServer != null) {
                            Logger.logInfo("DS700APP-BLE", "BLE sendBLE_PersistConn_Stop() call mGattServer.close()");
                            if (dev != null) {
                                Logger.logInfo("DS700APP-BLE", "BLE sendBLE_PersistConn_Stop() call mGattServer.cancelConnection() for " + getDeviceAlias2(dev));
                                gattServer.cancelConnection(dev);
                            }
                            gattServer.clearServices();
                            gattServer.close();
                            gattServer = null;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_PersistConn_Stop() Exception2:" + ex);
                    }
                }
            }).start();
        }
    }

    public static boolean isDeviceActive(int carId) {
        int idx = -1;
        if (MainActivity.pairedBleDevices.size() > 0) {
            int i = 0;
            for (PairedCarDevice paired : (Vector<PairedCarDevice>) MainActivity.pairedBleDevices) {
                if (paired.vehicleId == carId) {
                    idx = i;
                    break;
                }
                i++;
            }
        }
        if (idx >= 0) {
            return ((PairedCarDevice) MainActivity.pairedBleDevices.get(idx)).active;
        }
        return false;
    }

    public static void sendRange(Context context, int vehicleId) {
        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_Range() vehicleIdx:" + vehicleId);
        String centralIdHex = getCentralIdForVehicleId(vehicleId);
        if (centralIdHex == null) return;
        parseHexToBytes(centralIdHex);
        commandCode = 202;
        BluetoothDevice d = getConnectedDeviceForVehicle(vehicleId);
        if (d != null) {
            currentCommand = "CC        ----------";
            commandStep = 0;
            sendBLEPacket2(d);
        } else {
            sendPersistConnStart(context, vehicleId);
        }
    }

    public static void hideNotification(Context context) {
        Logger.logInfo("DS700APP-BLE", "BLE hideNotificationBLE()");
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService("notification");
            // Notification channels exist only on API 26 and later. If the channel was never
            // created, the method returns before cancelling, so notification 1237 stays visible.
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
        Logger.logDebug("DS700APP-BLE", "BLE sendBLE_Status()");
        commandCode = 206;
        commandBusy = false;
        String centralIdHex = getCentralIdForVehicleId(vehicleId);
        if (centralIdHex == null) return;
        parseHexToBytes(centralIdHex);
        BluetoothDevice d = getConnectedDeviceForVehicle(vehicleId);
        if (d != null) {
            currentCommand = "CFD7                ";
            commandStep = 0;
            sendBLEPacket2(d);
        }
        else
        {
            // Queue-based behavior
            sendPersistConnStart(context, vehicleId);

        }
    }

    /**
     * Stores the context used later for permission checks. On the Huawei model that isHuaweiPra
     * matches, it exits early when Bluetooth is off, leaving connecting at its previous value.
     */
    public static void initBle(Context context) {
        Logger.logInfo("DS700APP-BLE", "BLE init()");
        bleContext = context;
        try {
            bluetoothManager = (BluetoothManager) context.getSystemService("bluetooth");
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (isHuaweiPra() && !bluetoothAdapter.isEnabled()) {
                Logger.logInfo("DS700APP-BLE", "BLE init() Huawei_P9Lite, BT adapter is off, return");
                return;
            }
            connecting = false;
            connecting = bluetoothAdapter.isMultipleAdvertisementSupported();
            // The Huawei model is treated as supporting multiple advertisement regardless of what
            // the adapter reports.
            if (isHuaweiPra()) connecting = true;
            Logger.logInfo("DS700APP-BLE", "BLE init() " + "is_MultipleAdvertisementSupported(): " + connecting);
            // Without advertisement support the device is marked out of range right away.
            if (!connecting) {
                updateDeviceInRangeStatus2(false);
            }
            debugPrintPairedDevices();
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logWarning("DS700APP-BLE", "BLE init() Exception: " + ex.toString());
            // Any failure during init leaves connecting false.
            connecting = false;
        }
    }

    public static void sendCa01Command(Context context, int vehicleId) {
        String centralIdHex = getCentralIdForVehicleId(vehicleId);
        if (centralIdHex == null) return;
        parseHexToBytes(centralIdHex);
        commandCode = 201;
        commandBusy = false;
        BluetoothDevice d = getConnectedDeviceForVehicle(vehicleId);
        if (d != null) {
            currentCommand = "CA        01--------";
            commandStep = 0;
            sendBLEPacket2(d);
        } else {
            sendPersistConnStart(context, vehicleId);
        }
    }

}
