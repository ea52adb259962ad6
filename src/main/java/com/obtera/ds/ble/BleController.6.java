package com.obtera.ds.ble;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obtera.ds.tytanbt.AppSettings;
import com.obtera.ds.tytanbt.Logger;
import com.obtera.ds.tytanbt.MainActivity;

import common.BleConnectionCallback;
import common.BleScreenLock;
import common.PairedCarDevice;

public abstract class BleController {

    private static final String TAG = "DS700APP-BLE";
    private static final byte COMMAND_CONFIRM_STATUS = (byte) 0xD2;
    private static final byte COMMAND_PHONE_PANEL_CONFIRM_BONDED_LIST = 124;
    private static final byte COMMAND_PHONE_PANEL_CONFIRM_PASSWORD = 125;
    private static final int SEND_SUCCESS = 0;
    private static final int BLE_INTERVAL_DELAY = 200;
    private static final long AUTH_THROTTLE_SECOND = 5000;
    private static final long CONNECTED_RETRY_DURATION = 2000;
    private static final int DATA_LENGTH = 20;
    private static final String INFO = "INFO:";
    private static final int STEP_0 = 0;

    private static AdvertiseCallback mAdvertisingCallback;
    private static BluetoothGattCallback gattCallback;
    static String lastHostName;
    static String pairedMacAddress;
    static int connectionState;
    static String lastAddress;
    public static int bondIndex;
    public static long lastBondTime;
    private static BluetoothGattCharacteristic writeCharacteristic;
    public static long lastAuthAttemptTime;
    static long lastActivityTime2;
    public static boolean bondRequested2;
    public static boolean bleReady;
    static int retryCount;
    public static boolean scanning;
    static AdvertiseData mAdvertiseData;
    public static boolean paired;
    private static BluetoothLeAdvertiser mLEAdvertiser;
    private static BluetoothGattServer mGattServer;

    public static final byte[] cmdFrame6 = new byte[]{0x75, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x09};
    public static final byte[] cmdAck = new byte[]{0x76, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x09};
    public static final byte[] cmdFrame9 = new byte[]{0x7b, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x09};
    public static final byte[] alarmPacket = new byte[]{0x7c, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x09};
    public static final byte[] cmdBondList = new byte[]{(byte) 0x82, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x09};

    public static int selectedIndex = -1;
    public static boolean bleUseEnabled;
    public static final byte[] cmdConfirm = new byte[]{(byte) 0x8b, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x09};

    static int btCycleCount = 0;
    static Context appContext = null;
    static Context initContext = null;
    public static String channelId = "TytanBT";

    static int eventCounter = 0;

    public static BleConnectionCallback stateListener = null;
    public static BleScreenLock bleListener = null;
    public static boolean advertisingStarted = false;
    public static int activeIndex = 0;
    public static boolean commandSent = false;
    public static boolean isAdvertising = false;
    static int commandStep = 0;
    static long lastEventTime;
    static String currentCommand = "";
    static boolean bondCommandPending = false;
    static boolean bondRequested = false;
    public static boolean commandBusy = false;
    static int hostRetry = 0;

    static BluetoothGattCharacteristic bondCharacteristic = null;
    static BluetoothGatt bluetoothGatt = null;
    static String connectedAddress = null;

    static BluetoothDevice connectedDevice = null;
    static int packetCount = 0;
    static long lastPacketTime = 0L;
    static boolean connectionLost = false;

    public static BroadcastReceiver bleReceiver = null;

    static void handleCharacteristicWrite(final BluetoothDevice deviceArg, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        BleLogUtils.log("gattServer_onCharacteristicWriteRequest(), " + System.currentTimeMillis());
        // Any write starting with "ER:" unpairs the sender and returns early, so no GATT response
        // is sent for it even when one was requested.
        if (value != null && value.length > 0) {
            String dummyA1 = new String(value);
            Logger.logInfo(TAG, "BLE gattServer_onCharacteristicWriteRequest()  bytes: " + bytesToHexTrimmed(value));
            BleLogUtils.log("BLE gattServer_onCharacteristicWriteRequest() ASCII:" + dummyA1);
            if (dummyA1.startsWith("ER:")) {
                unpairDevice2(deviceArg);
                if (stateListener != null) {
                    stateListener.onChanged();
                    stateListener.onStateUpdate(2, null, null);
                }
                return;
            }
        }

        // The response is sent before the payload is parsed, so the client is acknowledged even if
        // parsing below fails or throws.
        if (responseNeeded) {
            try {
                mGattServer.sendResponse(deviceArg, requestId, SEND_SUCCESS, 0, null);
            } catch (SecurityException ex) {
                ex.printStackTrace();
                Logger.logInfo(TAG, "BLE gattServer_onCharacteristicWriteRequest() SecurityException: " + ex);
            }
        }
        try {
            if (value == null) {
                Logger.logInfo(TAG, "BLE gattServer_onCharacteristicWriteRequest() value == null");
            }
            // This branch is reached even when value is null, because the check above only logs. A
            // null value then throws here and is only logged by the outer catch.
            if (value.length == 2 && value[0] == 1 && value[1] == 0) {
                Logger.logInfo(TAG, "BLE gattServer_onCharacteristicWriteRequest() call sendBLEPacket() after receive 0x01 0x00");
                // After the 0x01 0x00 write, the packet is sent at once. The host query follows
                // BLE_INTERVAL_DELAY ms later on its own thread, so the two writes are not sent
                // back to back, and only when no bond command is pending.
                sendBLEPacket2(deviceArg);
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
                String dummyA = String.format("%02x%02x%02x%02x%02x%02x%02x%02x", value[3], value[4], value[5], value[6], value[7], value[8], value[9], value[10]);
                int dummyA2 = 0;
                try {
                    // Bytes 11..14 are combined low byte first, each masked to one byte; for
                    // example 0x78 0x56 0x34 0x12 gives 0x12345678. A frame shorter than 15 bytes
                    // throws here, is caught, and the ID stays 0.
                    dummyA2 = (value[11] & 0xFF) + ((value[12] << 8) & 0xFF00) + ((value[13] << 16) & 0xFF0000) + ((value[14] << 24) & 0xFF000000);
                } catch (Exception ex) {
                    ex.toString();
                    Logger.logInfo(TAG, "BLE gattServer_onCharacteristicWriteRequest() get ID bond Exception:" + ex.toString());
                }
                String dummyB = String.format("%08X", dummyA2);
                Logger.logInfo(TAG, "BLE gattServer_onCharacteristicWriteRequest() centralID:0x" + dummyA + "   IDbond:0x" + dummyB);

                try {
                    if (initContext != null) {
                        byte[] dummyC = new byte[8];
                        int dummyD;
                        for (dummyD = 0; dummyD < 8; dummyD++) {
                            dummyC[dummyD] = value[dummyD + 3];
                        }
                        dummyD = 0;
                        try {
                            // Same little-endian read as above, masking each byte before the
                            // shift. A frame shorter than 15 bytes leaves bondID at 0.
                            dummyD = (value[11] & 0xFF) + ((value[12] & 0xFF) << 8) + ((value[13] & 0xFF) << 16) + ((value[14] & 0xFF) << 24);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Logger.logInfo(TAG, "BLE gattServer_onCharacteristicWriteRequest() get bondID Exception:" + ex.toString());
                        }
                        Logger.logInfo(TAG, "BLE gattServer_onCharacteristicWriteRequest() bondID:" + dummyD);
                        saveSnAndNameAndId(initContext, dummyC, connectedAddress, deviceArg, dummyB);
                        if (stateListener != null) {
                            stateListener.onChanged();
                        }
                    } else {
                        Logger.logInfo(TAG, "BLE gattServer_onCharacteristicWriteRequest() contextFromInit == null");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Logger.logInfo(TAG, "BLE gattServer_onCharacteristicWriteRequest() get SN Exception:" + ex.toString());
                }
            } else {
                // Only frames of exactly DATA_LENGTH (20) bytes are matched against the command
                // bytes below. Any other length goes to the raw-text branch.
                if (value.length == DATA_LENGTH) {
                    // 0x8C cancels the bond only while both bondRequested and commandBusy are set.
                    // Otherwise it is matched against the other commands and, being in none of the
                    // lists, falls through to the text checks.
                    if (bondRequested && commandBusy && value[0] == (byte) 0x8C) {
                        cancelBond2();
                        if (stateListener != null) {
                            stateListener.onChanged();
                            stateListener.onStateUpdate(2, null, null);
                        }
                    } else if (value[0] == COMMAND_PHONE_PANEL_CONFIRM_PASSWORD) {
                        Logger.logInfo(TAG, "BLE gattServer_onCharacteristicWriteRequest() COMMAND_PHONE_PANEL_CONFIRM_PASSWORD");
                    } else if (value[0] == (byte) 0xD1) {
                        setVehicleHost(initContext, value, MainActivity.getActiveCarId());
                        bleUseEnabled = true;
                        if (stateListener != null) {
                            stateListener.onPacket(value);
                        }
                    } else if (value[0] == COMMAND_PHONE_PANEL_CONFIRM_BONDED_LIST) {
                        Logger.logInfo(TAG, "BLE gattServer_onCharacteristicWriteRequest() COMMAND_PHONE_PANEL_CONFIRM_BONDED_LIST");
                        if (stateListener != null) {
                            stateListener.onPacket(value);
                        }
                    } else if (value[0] == COMMAND_CONFIRM_STATUS) {
                        Logger.logInfo(TAG, "BLE gattServer_onCharacteristicWriteRequest() COMMAND_CONFIRM_STATUS");
                        if (stateListener != null) {
                            stateListener.onPacket(value);
                        }
                    } else if (value[0] == (byte) 0xD3 || value[0] == 0x7A || value[0] == 0x7E || value[0] == 0x79 || value[0] == (byte) 0xD4 || value[0] == (byte) 0xD5 || value[0] == (byte) 0x8D || value[0] == (byte) 0xD6 || value[0] == (byte) 0xD7 || value[0] == (byte) 0xD8 || value[0] == 0x72 || isDfuConfirm(value)) {
                        Logger.logInfo(TAG, "BLE gattServer_onCharacteristicWriteRequest() COMMAND_PHONE_PANEL_CONFIRM_...");
                        if (stateListener != null) {
                            stateListener.onPacket(value);
                        }
                    } else {
                        String dummyE = new String(value);
                        // These text replies return before the final onChanged call below, so the
                        // listener is notified only where this branch calls it itself.
                        if (dummyE.equalsIgnoreCase("setRSSI OK----------")) {
                            if (MainActivity.instance != null)
                                MainActivity.instance.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (initContext != null) {
                                            Toast.makeText(initContext, "set RSSI OK", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            return;
                        } else if (dummyE.indexOf("RSSI:") == 0) {
                            // The value is taken from characters 5 to 7 after "RSSI:", for example
                            // "RSSI:-65" gives "-65". parseInt only validates it, and a bad number
                            // skips the listener and toast.
                            String dummyRSSI = dummyE.substring(5, 8).trim();
                            Logger.logInfo(TAG, "BLE gattServer_onCharacteristicWriteRequest() received RSSI:" + dummyRSSI);
                            try {
                                Integer.parseInt(dummyRSSI);
                                if (stateListener != null) {
                                    stateListener.onChanged();
                                }
                                if (MainActivity.instance != null)
                                    MainActivity.instance.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (initContext != null) {
                                                Toast.makeText(initContext, "get RSSI OK", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });

                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Logger.logInfo(TAG, "BLE gattServer_onCharacteristicWriteRequest() Exception:" + ex.toString());
                            }
                            return;
                        } else if (dummyE.indexOf(INFO) == 0) {
                            // Byte 5 is the payload length and the payload starts at byte 6. A
                            // length over 14 runs past the 20-byte frame and throws, and a
                            // negative length throws on allocation. The outer catch logs both.
                            int lenA = value[5];
                            byte[] dummyC = new byte[lenA];
                            for (int i = 0; i < lenA; i++) {
                                dummyC[i] = value[i + 6];
                            }
                            return;
                        }
                    }
                } else {
                    Logger.logInfo(TAG, "BLE gattServer_onCharacteristicWriteRequest() value.length != 20");
                    try {
                        // Text replies of other lengths are acted on only for this device model
                        // and only while the main activity is available. After a 500 ms delay each
                        // one queues a follow-up command at step 0.
                        if (isMotorolaXt1572() && isMainActivityAvailable(initContext)) {
                            String str = new String(value);
                            if (str.startsWith("rawJOKEROK")) {
                                Thread threadB = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(500);
                                            if (hasBluetoothDevice(MainActivity.getActiveCarId())) {
                                                Logger.logInfo(TAG, "BLE gattServer_onCharacteristicWriteRequest() sendBLEPacket() for motorola XT1572");
                                                currentCommand = "C7        ----------";
                                                commandStep = STEP_0;
                                                sendBLEPacket2(deviceArg);
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                                threadB.start();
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
                                                sendBLEPacket2(deviceArg);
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

                if (stateListener != null) {
                    stateListener.onChanged();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logInfo(TAG, "BLE gattServer_onCharacteristicWriteRequest() at end Exception:" + ex.toString());
        }
    }

    public static void resetBle() {
        Logger.logInfo(TAG, "BLE resetBLE()");
        // The flags are cleared before teardown, so a timer loop still running sees commandSent
        // false even if stopping the advertiser throws.
        isAdvertising = false;
        commandSent = false;
        try {
            if (mLEAdvertiser != null && mAdvertisingCallback != null) {
                Logger.logInfo(TAG, "BLE resetBLE() call stopAdvertising()");
                mLEAdvertiser.stopAdvertising(mAdvertisingCallback);
            }
            // The advertiser and callback are dropped even when stopping them throws, so the next
            // start always builds new ones.
            mLEAdvertiser = null;
            mAdvertisingCallback = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            if (mGattServer != null) {
                Logger.logInfo(TAG, "BLE resetBLE() mGattServer.getServices().size():" + mGattServer.getServices().size());
                mGattServer.clearServices();
                mGattServer.close();
                mGattServer = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logInfo(TAG, "BLE resetBLE() EXCEPTION:" + ex.toString());
        }
        if (stateListener != null) {
            stateListener.onChanged();
        }
    }

    public static void startTimeoutTimer() {
        // Only one timer runs at a time. A second call just restarts the count of the running loop
        // through hostRetry.
        if (isAdvertising) {
            hostRetry = 0;
            return;
        }
        Thread timer = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result = true;
                isAdvertising = true;
                try {
                    // The value is captured at start so that only a false-to-true change of
                    // commandSent ends the wait, not a value that was already true.
                    boolean commandSentSaved = commandSent;
                    hostRetry = 0;
                    BluetoothDevice dev = null;
                    while (true) {
                        int interval = 100;
                        try {
                            Thread.sleep(interval);
                            // The loop polls every 100 ms. It gives up once hostRetry * 100
                            // reaches CONNECTED_RETRY_DURATION, that is after 20 polls or about 2
                            // s.
                            hostRetry++;
                            if (bondCommandPending) {
                                // finish when commandSent first becomes true
                                if (commandSent && !commandSentSaved) {
                                    break;
                                }
                                commandSentSaved = commandSent;
                            } else {
                                dev = getConnectedDeviceForVehicle(MainActivity.getActiveCarId());
                                if (dev != null) {
                                    break;
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // hostRetry is shared, so a reset from another call lengthens this wait.
                        if (hostRetry * interval >= CONNECTED_RETRY_DURATION) {
                            result = false;
                            break;
                        }
                    }
                    if (!result) {
                        Logger.logInfo(TAG, "BLE startTimeoutTimerBLEAdvertising() call resetBLE()");
                        resetBle();
                        updateDeviceInRangeStatus2(false);
                        Logger.logInfo(TAG, "- - - - - command advertising timeout");
                        BleLogUtils.log("...command advertising timeout, " + System.currentTimeMillis());
                        advertisingStarted = false;
                        currentCommand = "";
                        // The dev != null check can never pass here, because the loop breaks on a
                        // found device with result still true. So no connection is cancelled on
                        // timeout.
                        if (!bondCommandPending && dev != null && mGattServer != null) {
                            Logger.logInfo(TAG, "BLE startTimeoutTimerBLEAdvertising() - mGattServer.cancelConnection");
                            if (mGattServer != null && connectedDevice != null) {
                                mGattServer.cancelConnection(connectedDevice);
                            }
                        }
                    }
                    if (stateListener != null) {
                        stateListener.onChanged();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    BleLogUtils.log("startTimeoutTimerBLEAdvertising() in Thread Exception:" + ex.toString());
                }
                // The flag is cleared outside the try block so a later start is not blocked after
                // an exception.
                isAdvertising = false;
            }
        });
        timer.start();
        timer.setName("BLE-advertising-timeout-" + System.currentTimeMillis());
    }

    public static boolean connected;

    static void onGattServerConnected(final BluetoothDevice device, int status, int newState) {
        try {
            Logger.logInfo(TAG, device != null ? ("+++ gattServer_onConnected() device MAC: " + device.getAddress() + "   name:" + MainActivity.getCarNameByBleName(device.getAddress())) : "+++ gattServer_onConnected()");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        BleLogUtils.log("+++ gattServer_onConnected(), " + System.currentTimeMillis() + ", " + eventCounter);
        if (device != null) {
            try {
                getDeviceAlias2(device);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        try {
            if (!bondCommandPending) {
                // When no bond command is pending, only the active vehicle's MAC is accepted.
                // Other known devices are disconnected shortly after on a separate thread, and the
                // method returns before any state is changed.
                PairedCarDevice activeCarDevice = findActiveVehicle();
                Logger.logInfo(TAG, "+++ gattServer_onConnected() active vehicle MAC: " + activeCarDevice.macAddress);
                if (device != null && device.getAddress() != null && activeCarDevice.macAddress != null) {
                    if (!device.getAddress().equalsIgnoreCase(activeCarDevice.macAddress)) {
                        Logger.logInfo(TAG, "+++ gattServer_onConnected() NOT active vehicle BLE device (" + device.getAddress() + "), return");
                        if (hasDeviceByAddress(device.getAddress()) && mGattServer != null) {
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
                                        mGattServer.cancelConnection(device);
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
                // On Android 12 and later, bond-state and name calls need BLUETOOTH_CONNECT.
                // Without it, this only requests the permission and returns, so this connection is
                // not handled.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(MainActivity.instance, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    Logger.logInfo(TAG, "+++ gattServer_onConnected() requestPermissions: BLUETOOTH_CONNECT, return...");
                    ActivityCompat.requestPermissions(MainActivity.instance, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 1208);
                    return;
                }
                final String address2 = device.getAddress();
                // A device that is already bonded is accepted only if it matches pairedMacAddress.
                // The listener is then told and the GATT server is torn down, which means a later
                // connection needs a new server.
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    Logger.logInfo(TAG, "+++ gattServer_onConnected() getBondState: BOND_BONDED " + " address: " + address2 + " name: " + device.getName());
                    if (!isMacEqual(pairedMacAddress, device.getAddress())) {
                        Logger.logInfo(TAG, "+++ gattServer_onConnected() getBondState: BOND_BONDED" + ", ignore connection, return..." + " address: " + address2 + " name: " + device.getName());
                        return;
                    }
                    // stateListener is not null-checked here, unlike elsewhere. A null listener
                    // throws, and the catch below logs it, which skips the server teardown.
                    stateListener.onStateUpdate(4, device.getName(), device.getAddress());
                    if (mGattServer != null) {
                        Logger.logInfo(TAG, "+++ gattServer_onConnected() getBondState: BOND_BONDED, mGattServer != null");
                        mGattServer.cancelConnection(device);
                        mGattServer.clearServices();
                        mGattServer.close();
                        mGattServer = null;
                    } else {
                        Logger.logInfo(TAG, "+++ gattServer_onConnected() getBondState: BOND_BONDED, mGattServer == null");
                    }
                    return;
                } else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                    Logger.logWarning(TAG, "+++ gattServer_onConnected() getBondState: BOND_NONE");
                    if (isMacEqual(pairedMacAddress, device.getAddress()) && bondRequested2) {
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
                // The notification needs both the configured disconnect time in seconds since
                // lastBondTime and AUTH_THROTTLE_SECOND (5000 ms) since the last auth attempt to
                // pass.
                if (System.currentTimeMillis() - lastBondTime > AppSettings.jokerManAuthDisconnectTimeSeconds * 1000L && System.currentTimeMillis() - lastAuthAttemptTime > AUTH_THROTTLE_SECOND) {
                    showJokerAuthNotification(appContext);
                    lastBondTime = System.currentTimeMillis();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logInfo(TAG, "+++ gattServer_onConnected() Exception: " + ex);
        }
        // Advertising is stopped only for normal connections. During bonding it is left running.
        if (!bondCommandPending) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(10);
                        advertisingStarted = false;
                        stopAdvertising2();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }).start();
        }
        try {
            // Setting commandSent here is what ends the wait in startTimeoutTimer while a bond
            // command is pending.
            commandSent = true;
            btCycleCount++;
            lastActivityTime2 = System.currentTimeMillis();
            connectedDevice = device;
            if (bondCommandPending && device != null) {
                bondCharacteristic = null;
                Logger.logInfo(TAG, "+++ gattServer_onConnected() device.getName()  " + device.getName());
                // Only during bonding does this open a client GATT connection back to the same
                // device. Otherwise any earlier gatt reference is dropped.
                bluetoothGatt = device.connectGatt(initContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                bondCharacteristic = null;
                bluetoothGatt = null;
            }
            commandStep = STEP_0;
            lastEventTime = System.currentTimeMillis();
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logInfo(TAG, "+++ gattServer_onConnected() Exception:" + ex.toString());
        }
    }

}
