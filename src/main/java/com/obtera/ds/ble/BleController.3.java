package com.obtera.ds.ble;
import android.app.AlarmManager;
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
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.widget.Toast;

import com.obtera.ds.ds700app.R;
import com.obtera.ds.tytanbt.MainActivity;
import com.obtera.ds.tytanbt.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;
import java.util.Vector;
import listeners.BleStateListener;

/**
 * Process-wide BLE state for the app: every field is static, so all callers share one GATT server,
 * one advertiser and one set of command flags, and callbacks read and write these fields directly.
 */
public abstract class BleController {
    private static AdvertiseCallback advertiseCallback;
    private static BluetoothGattServerCallback serverCallback;
    private static BluetoothGattCallback gattCallback;
    static byte[] buffer;
    static int connectionState;
    static long lastEventTime;
    public static int bleCommandIndex;
    public static int selectedIndex = -1;
    static boolean commandPending;
    static BluetoothGattService gattService;
    private static BluetoothGattCharacteristic gattCharacteristic;
    public static boolean bondRequested2;
    public static BluetoothManager bluetoothManager;
    public static BluetoothAdapter bluetoothAdapter;
    public static int commandCode;
    public static boolean advertising;
    static AdvertiseData advertiseData2;
    public static boolean connected;
    public static boolean advertising2;
    public static boolean active = true;
    public static int packetIndex;
    public static boolean bleReady2;
    private static BluetoothGattServer gattServer;
    public final static byte[] cmdBytes1 = {1, 2, 3, 4, 5, 6, 7, 8, 9, 3};
    public final static byte[] cmdBytes2 = {1, 2, 3, 4, 5, 6, 7, 8, 9, 4};
    public final static byte[] cmdBytes3 = {114, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    public final static byte[] cmdBytes4 = {115, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    public final static byte[] cmdBondList = {-126, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    public final static byte[] cmdBytes6 = {-115, 2, 3, 4, 5, 6, 7, 8, 0, 9};
    static boolean alarmPending = false;
    static Context appContext = null;
    static Context mainContext = null;
    static int eventCounter = 0;
    static long problemIntervalMs = 60000;
    private static final UUID serviceUuid = UUID.fromString("cab33f91-41dc-12b3-0945-28a614b77eee");
    private static final UUID characteristicUuid = UUID.fromString("cab34f91-41dc-12b3-0945-28a614b76eee");
    private static final UUID descriptorUuid = UUID.fromString("8216ddc9-3bdc-c188-9f4d-23d210215809");
    public static BleStateListener stateListener = null;
    public static boolean advertisingStarted = false;
    public static Vector connectedDevices = new Vector();
    public static boolean isReadingDevice = false;
    static int commandStep = 0;
    static String currentCommand = "";
    static boolean bondRequested;
    public static boolean commandBusy;
    static long jokerTimestamp;
    static long connectStartTime2;
    static int activeSlot;
    static int failCount;
    static int alarmId;
    static boolean connectionLost;
    public static BroadcastReceiver bleReceiver;

    public static void initBleService(Context context) {
        Logger.logInfo("DS700APP-BLE", "BLE initBLEService()");

        BleLogUtils.log("initBLEService()");
        try {
            Logger.logInfo("DS700APP-BLE", "BLE initBLEService() call resetBLE()");
            resetBle();

            // The characteristic takes descriptorUuid, not characteristicUuid, so it carries the
            // same UUID as the descriptor added below. Permissions value 30 and properties 17 or
            // 34 are raw bit masks; the properties switch on bondRequested and commandBusy, read
            // after resetBle() has run.
            gattCharacteristic = new BluetoothGattCharacteristic(descriptorUuid, 30, bondRequested && commandBusy ? 17 : 34);
            int permissions = BluetoothGattDescriptor.PERMISSION_READ_ENCRYPTED | BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED;
            BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(descriptorUuid, permissions);
            gattCharacteristic.addDescriptor(descriptor);
            // The descriptor value is preset to the notification-enable bytes before the service
            // is built, so a read of it returns notifications as enabled.
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

            gattService = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            gattService.addCharacteristic(gattCharacteristic);

            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            // getSystemService may return null for Bluetooth; the method then shows a toast and
            // returns before any callback or server is created.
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
                && !isMultiAdvertisementCheckSkipped()
                    ) {
                Logger.logInfo("DS700APP-BLE", "Multi advertising not supported by chipset ...");
                return;
            }

            // Both callbacks must exist before openGattServer, because serverCallback is passed in
            // at that call and gattCallback is used by later connections.
            initGattServerCallback();
            initGattCallback();
            Logger.logInfo("DS700APP-BLE", "BLE initBLEService() call openGattServer()");

            gattServer = bluetoothManager.openGattServer(context, serverCallback);

            // A null server makes this method recover by cycling Bluetooth off and on in this
            // thread, then return without adding the service.
            if (gattServer == null) {
                Logger.logInfo("DS700APP-BLE", "BLE initBLEService() mGattServer == null");
                BleLogUtils.log("BLE initBLEService() mGattServer == null");

                Logger.logInfo("DS700APP-BLE", "BLE call offOnBTInThisThread() 5");
                offOnBtInThisThread();

                return;
            }
            // Set only once the server has opened, even if addService below fails.
            isReadingDevice = true;

            Logger.logInfo("DS700APP-BLE", "BLE initBLEService() mGattServer.getServices().size(): " + gattServer.getServices().size());
            // Services already on the server are only logged, never removed, so a service left
            // over from an earlier open stays in place next to the new one.
            if (gattServer.getServices().size() > 0) {
                for (int i = 0; i < gattServer.getServices().size(); i++) {
                    Logger.logInfo("DS700APP-BLE", "BLE initBLEService() Service[" + i + "]: " + gattServer.getServices().get(i).toString());
                }
            }
            Logger.logInfo("DS700APP-BLE", "BLE initBLEService() call addService()");
            // A false result is only logged; startTimeoutOffOnBt() still runs afterwards.
            boolean status = gattServer.addService(gattService);
            if (!status) {
                BleLogUtils.log("BLE initBLEService() - error mGattServer.addService(), " + System.currentTimeMillis());

            }
            // Reached only on the path where the server opened.
            startTimeoutOffOnBt();

        } catch (Exception exception) {
            exception.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "BLE initBLEService() EXCEPTION:" + exception.toString());

            BleLogUtils.log("BLE initBLEService() EXCEPTION:" + exception.toString());
        }
    }

    /**
     * Sends command "CFD6" to the device stored for activeSlot. It returns with nothing sent when
     * that slot has no central id. With no current connection it calls sendPersistConnStart
     * instead of sending directly.
     */
    public static void sendDeviceCommand(Context context, int activeSlot) {
        // commandCode 205 marks this request; sendDeviceCommandAlt uses 204 for "CFD5".
        commandCode = 205;
        BleController.commandBusy = false;
        String centralId = getCentralIdForVehicleId(activeSlot);
        if (centralId == null) {
            return;
        }
        // Runs before the connection lookup, so the hex id is parsed on both branches.
        parseHexToBytes(centralId);
        BluetoothDevice connectedDevice = getConnectedDeviceForVehicle(activeSlot);
        if (connectedDevice != null) {
            //Send command if device is connected ...
            currentCommand = "CFD6                ";
            commandStep = 0;
            sendBLEPacket2(connectedDevice);
        } else {
            sendPersistConnStart(context, activeSlot);
        }
    }

    /**
     * Builds the advertise callback. A failed start cycles Bluetooth, clears advertisingStarted,
     * resets BLE and marks the device out of range. A successful start only notifies
     * stateListener.
     */
    static void initAdvertiseCallback() {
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
                        // This is the only error code that shows a message to the user.
                        str += "STR_NOT_ADVERTISING_TOO_MANY_ADVERTISERS";
                        try {
                            Context context = appContext;
                            if (context != null) {
                                long now = System.currentTimeMillis();
                                // Limits the toast to once per 60000 ms (one minute).
                                // jokerTimestamp is updated only when a toast is actually shown.
                                if (now - jokerTimestamp > 60000L) {
                                    jokerTimestamp = now;
                                    // The template's "#appName#" placeholder is replaced with the
                                    // app name resource.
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
                // The order here is Bluetooth off/on first, then the flag is cleared and
                // resetBle() runs, then range status is set to false. This happens for every error
                // code, ALREADY_STARTED included.
                offOnBtInThisThread();

                advertisingStarted = false;
                Logger.logInfo("DS700APP-BLE", "BLE mAdvCallback onStartFailure() call resetBLE()");
                resetBle();
                updateDeviceInRangeStatus2(false);
            }

            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                super.onStartSuccess(settingsInEffect);
                Logger.logInfo("DS700APP-BLE", "BLE AdvertiseCallback onStartSuccess()");
                BleLogUtils.log("BLE AdvertiseCallback onStartSuccess()" + System.currentTimeMillis() + ", " + eventCounter);
                Logger.logInfo("DS700APP-BLE", " " + settingsInEffect.toString());
                try {
                    // The listener is notified only while appContext is set; a listener added
                    // before that gets no start-success event.
                    if (appContext != null) {
                        if (stateListener != null) {
                            stateListener.onStateChanged();
                        }
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        };

    }

    /**
     * Same flow as sendDeviceCommand, but with commandCode 204 and command "CFD5".
     */
    public static void sendDeviceCommandAlt(Context context, int activeSlot) {
        commandCode = 204;
        BleController.commandBusy = false;
        String centralId = getCentralIdForVehicleId(activeSlot);
        if (centralId == null) {
            return;
        }
        parseHexToBytes(centralId);
        BluetoothDevice connectedDevice = getConnectedDeviceForVehicle(activeSlot);
        if (connectedDevice != null) {
            //Send command if device is connected ...
            currentCommand = "CFD5                ";
            commandStep = 0;
            sendBLEPacket2(connectedDevice);
        } else {
            sendPersistConnStart(context, activeSlot);
        }
    }

    /**
     * Client-side callback. Only read, connection state and service discovery are forwarded to
     * handlers; every other event is only logged.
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
                handleCharacteristicRead(gatt, characteristic, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                Logger.logInfo("DS700APP-BLE", "BluetoothGattCallback onCharacteristicWrite()");
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                // Anything other than connected or disconnected, such as connecting or
                // disconnecting, is only logged here.
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    handleConnected(gatt, status, newState);
                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    handleDisconnected(gatt, status, newState);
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
                handleServicesDiscovered(gatt, status);
            }
        };
    }

    /**
     * Sends command "D1" with dash padding to 20 characters. Nothing is sent when the device is
     * null or the characteristic or server has not been set up yet.
     */
    static void sendGetHost(BluetoothDevice device) {
        Logger.logInfo("DS700APP-BLE", "BLE sendBLE_getHost()");
        if (device != null) {
            try {
                if (gattCharacteristic != null) {
                    if (gattServer != null) {
                        currentCommand = "D1        ----------";
                        commandStep = 0;
                        sendBLEPacket2(device);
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
     * Server-side callback. It answers reads itself and forwards writes, connection changes,
     * descriptor writes and service-added events to handlers.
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
                // Only offset 0 is served. Any other offset gets GATT_INVALID_OFFSET with a null
                // value, so a long read in several parts fails after the first part.
                if (offset != 0) {
                    status = BluetoothGatt.GATT_INVALID_OFFSET;
                    value = null;
                }
                // Uses the static gattServer; a request that arrives after the server field is
                // cleared would throw here.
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
                // When status is not GATT_SUCCESS the event is only logged. No disconnect handling
                // runs and the listener is not notified, even if newState is disconnected.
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
                        // This branch is STATE_DISCONNECTING but logs the text
                        // "STATE_DISCONNECTED".
                        str += "STATE_DISCONNECTED";
                        Logger.logInfo("DS700APP-BLE", str);
                    } else {
                        Logger.logInfo("DS700APP-BLE", "BLE !!! Error when connecting... status: " + status);
                        BleLogUtils.log("initCallbacksGattServer onConnectionStateChange() -  Error when connecting... status: " + status);

                    }

                    // The listener is told on every successful state event, including connecting
                    // and disconnecting.
                    if (stateListener != null) {
                        stateListener.onStateChanged();
                    }
                } else {
                    Logger.logInfo("DS700APP-BLE", "BLE BluetoothGattServerCallback onConnectionStateChange() NOT GATT_SUCCESS, status: " + status);
                }
            }

            @Override
            public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
                // No sendResponse is made here, so a client reading this descriptor gets no reply
                // from this code.
                super.onDescriptorReadRequest(device, requestId, offset, descriptor);
                Logger.logInfo("DS700APP-BLE", "onDescriptorReadRequest(): " + descriptor.getUuid());
            }

            @Override
            public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
                super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);
                onDescriptorWriteRequest2(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);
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
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Logger.logInfo("DS700APP-BLE", "onNotificationSent() fail ... status:" + status);
                    BleLogUtils.log("BLE onNotificationSent() fail ... status:" + status);
                }
            }

            @Override
            public void onServiceAdded(int status, BluetoothGattService service) {
                super.onServiceAdded(status, service);
                onServiceAdded2(status, service);
            }
        };
    }


    /**
     * Schedules a JokerAlarmReceiver broadcast delayMs after the current elapsed realtime. The
     * alarm can wake the device and may fire in Doze. startNow and newAlarmId are not used here.
     */
    public static void setAlarm2(Context context, long delayMs, boolean startNow, int newAlarmId) {
        Logger.logInfo("DS700APP-BLE", "BLE setAlarm() delayMs:" + delayMs);

        try {
            AlarmManager alarmManager2 = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            final Intent intentAlarm = new Intent(context, JokerAlarmReceiver.class);

            // The request code is fixed at 12331 and the intent is always the same, so each call
            // replaces the alarm already pending instead of adding a second one.
            PendingIntent pendingIntentAlarm = PendingIntent.getBroadcast(context, 12331 /*requestCode*/, intentAlarm, PendingIntent.FLAG_IMMUTABLE);
            // canScheduleExactAlarms exists only from API 31 (S) on, and its result is only
            // logged. If exact alarms are denied, the next call throws SecurityException, which is
            // caught below.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                Logger.logInfo("DS700APP-BLE", "BLE setAlarm() canScheduleExactAlarms: " + alarmManager2.canScheduleExactAlarms());
            }

            Logger.logInfo("DS700APP-BLE", "BLE setAlarm() - setExactAndAllowWhileIdle() ELAPSED_REALTIME_WAKEUP, delayMs:" + delayMs);

            // ELAPSED_REALTIME counts from boot and is not moved by wall-clock changes, so the
            // delay stays accurate if the user changes the time.
            alarmManager2.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMs, pendingIntentAlarm);

            ComponentName receiver = new ComponentName(context, JokerAlarmReceiver.class);
            PackageManager pm = context.getPackageManager();

            // The receiver is enabled after the alarm is set; DONT_KILL_APP keeps the running
            // process alive across the change.
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        } catch (SecurityException securityException) {
            securityException.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "BLE setAlarm() SecurityException:" + securityException.toString());
        } catch (Exception exception) {
            exception.printStackTrace();
            Logger.logInfo("DS700APP-BLE", "BLE setAlarm() Exception:" + exception.toString());

            BleLogUtils.log("BLE setAlarm() Exception:" + exception.toString());
        }
    }

    /**
     * The context argument is not used; the result depends only on whether MainActivity has an
     * active car.
     */
    public static boolean isMainActivityAvailable(Context context) {
        return MainActivity.getActiveCar() != null;
    }

    static void setDeviceAlias(BluetoothDevice mBluetoothDevice, String str) {
        try {
            if (mBluetoothDevice == null) {
                return;
            }
            if (str == null) {
                return;
            }
            // setAlias is looked up by reflection at run time. Where the method is missing or
            // blocked, the exception is logged and the alias stays unchanged.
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
     * True when the active car has a paired index of 0 or more; any negative index means not
     * ready. MainActivity.instance is passed as the context and may be null.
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
}
