/*
 * Runs the phone as a Bluetooth LE GATT peripheral that exchanges command bytes with one central
 * through a single notify/write characteristic. A command cycle works like this. queueCommand
 * stores the bytes in pendingBytes and calls startBleCommunication. That rebuilds the GATT server,
 * and gattServerOnServiceAdded then starts advertising. When the central connects, advertising
 * stops and a client connection back to the central discovers its services, sends the central-kind
 * command and reads its device name. A notification-enable write from the central sends
 * pendingBytes. Central writes go to JokerControlActivity.parseCentralData and release the one
 * queued command. All state is in static fields shared by callers, platform callbacks and
 * short-lived helper threads. Watchdogs and backgroundTask recover stuck cycles by resetting or
 * power-cycling the adapter.
 */
package com.obtera.ds.ble;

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
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ParcelUuid;
import android.widget.Toast;

import com.obtera.ds.jokercontrol.JokerControlActivity;
import com.obtera.ds.tytanbt.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.UUID;
import java.util.Vector;

import p0.BleUuids;

/**
 * Abstract with only static members, so callers use it without an instance and the fields below
 * form a single process-wide connection state.
 */
public abstract class BlePeripheral
{
    /**
     * Chooses advertising power in startPeripheralAdvertising: 0 high, 1 medium, 2 low, 3 ultra
     * low. Any other value, for example 7, keeps the high default.
     */
    public static int txPowerLevel;
    /**
     * The single notify/write characteristic built by initBlePeripheralService.
     * resetAdvertisingAndServer sets it to null, and sendPacket treats null as a reason to reset
     * the whole peripheral.
     */
    private static BluetoothGattCharacteristic dataCharacteristic;
    public static BluetoothManager bluetoothManager;
    public static BluetoothAdapter bluetoothAdapter;
    /**
     * Context recorded by initAdapter and used for connectGatt, unregistering the receiver, toasts
     * and string resources. restartBluetooth falls back to appContext when it is null.
     */
    static Context bleContext;
    /**
     * Set by each backgroundTask call that gets past the disconnected check. It serves only as the
     * fallback for bleContext.
     */
    static Context appContext;
    static AdvertiseData advertiseData;
    static AdvertiseData scanResponseData;
    static AdvertiseSettings advertiseSettings;
    private static BluetoothLeAdvertiser advertiser;
    public static boolean inError;
    private static BluetoothGattServer gattServer;
    private static AdvertiseCallback advertiseCallback;
    private static BluetoothGattServerCallback serverCallback;
    private static BluetoothGattCallback clientCallback;
    /**
     * True from AdvertiseCallback.onStartSuccess until the next stop, reset or start failure.
     * gattServerOnConnected ignores connections while it is false.
     */
    static boolean advertisingStarted;
    /**
     * The bytes the next sendPacket will notify. queueCommand and sendBytesToCentral store a copy,
     * while sendGetCentralKind and sendPersistConnStop replace it directly. The advertising
     * watchdog clears it to null on timeout.
     */
    static byte[] pendingBytes;
    /**
     * Holds at most one waiting command, stored as a Vector of boxed Byte values. queueCommand
     * refuses a second entry and sendNextQueuedCommand drains it.
     */
    static Vector commandQueue = new Vector();
    /**
     * Context saved with the queued command and handed back to queueCommand when the entry is
     * drained. sendNextQueuedCommand does nothing while it is null.
     */
    static Context queuedContext;
    static long startTime = 0;
    /**
     * Counts backgroundTask passes skipped during an off/on cycle, for the log line only.
     */
    static int offOnSkipCount = 0;
    /**
     * Together with timeoutMillis, this limits the service-add notification to one per 60000 ms.
     * For example, timeouts at 0 s and 30 s notify once, and a third at 61 s notifies again.
     */
    static long lastTimeoutTime = 0;
    static long timeoutMillis = 60000;
    /**
     * UUID placed in the advertising packet so centrals can find the phone. It is a separate value
     * from the GATT service UUIDs below.
     */
    private static final UUID advertisedServiceUuid  = UUID.fromString("caaa3fa1-41dc-12b3-0945-28a614b77eee");
    /**
     * Service UUID used when JokerControlActivity.usePrimaryServiceUuid is true; serviceUuidLegacy
     * is used otherwise.
     */
    private static final UUID serviceUuidPrimary     = UUID.fromString("cab33fa1-41dc-12b3-0945-28a614b77eee");
    private static final UUID serviceUuidLegacy      = UUID.fromString("cab33fa1-41dc-12b3-0945-28a614b70000");
    /**
     * UUID of the data characteristic. initBlePeripheralService also gives it to that
     * characteristic's descriptor.
     */
    private static final UUID characteristicUuid     = UUID.fromString("8216ddc9-3bdc-c188-9f4d-23d210215809");
    static BluetoothGattService             gattService;
    /**
     * Set by queueCommand when a cycle begins. It is cleared by the resets, by the thread started
     * in gattServerOnConnected, by advertising failure and by the advertising watchdog. While set,
     * queueCommand queues instead of starting, and backgroundTask counts its passes toward a
     * reset.
     */
    public static boolean                   commandStarted = false;
    static long                             connectTime;
    public static Vector pendingDevicesA = new Vector();
    public static Vector pendingDevicesB = new Vector();
    public static int unusedCounter = 0;
    /**
     * Counts down once per backgroundTask call. gattOnServicesDiscovered sets it to 10, so the
     * central has ten calls to finish the exchange before both GATT connections are torn down.
     * Zero means no countdown is running.
     */
    public static int centralKindTimeout;
    /**
     * True from gattServerOnConnected until a disconnect, reset or timeout clears it. Together
     * with connectedCount it decides which branch backgroundTask takes.
     */
    public static boolean centralConnected = false;
    /**
     * Keeps a single advertising watchdog thread. While one runs, startAdvertisingTimeout restarts
     * its count instead of starting another.
     */
    public static boolean advertisingTimeoutRunning = false;
    /**
     * Set just before addService and cleared by gattServerOnServiceAdded. Connections arriving
     * while it is true are ignored. If it is still true after one second, the watchdog
     * power-cycles the adapter.
     */
    public static boolean waitingServiceAdded = false;
    /**
     * Trimmed text read from the central's Device Name characteristic. It stays null until
     * gattOnCharacteristicRead succeeds, and isReady requires it.
     */
    public static String centralName;
    /**
     * The central connected to the GATT server. Its address filters disconnect events, and the
     * advertising watchdog stops waiting as soon as it becomes non-null.
     */
    static BluetoothDevice centralDevice;
    /**
     * Client connection opened back to the central in gattServerOnConnected, used to discover its
     * services and read its name.
     */
    static BluetoothGatt gattRemote;
    /**
     * The central's Device Name characteristic, stored during service discovery. It is null until
     * then and again after a server-side disconnect.
     */
    static BluetoothGattCharacteristic centralNameCharacteristic;
    static boolean connecting;
    /**
     * Must be above zero for isReady. Any positive value also makes gattServerOnConnected ignore
     * new connections. Every reset and disconnect path sets it back to zero.
     */
    public static int connectedCount = 0;
    /**
     * Ticks of 100 ms counted by the advertising watchdog; 20 ticks, that is 2000 ms, without a
     * central end the advertising.
     */
    static int timeoutCounter = 0;
    /**
     * Limits the too-many-advertisers toast to one per 60000 ms.
     */
    static long lastTooManyToastTime = 0;
    public static int delayMillis = 2200;
    /**
     * Assigned when the ACL receiver is registered and cleared after it is unregistered, so
     * registerBroadcastReceiver registers only once per cycle.
     */
    public static BroadcastReceiver bluetoothReceiver = null;

    /**
     * Filled by initAdapter from isMultipleAdvertisementSupported, forced true for the model
     * matched by isHuaweiP9Lite, and set false when an exception occurs.
     */
    public static boolean multiAdvertisingSupported;

    /**
     * Gets the manager and adapter lazily on the first call, then reports whether the adapter is
     * enabled. Any exception, such as a null system service, is logged and reported as false.
     */
    public static boolean isBluetoothAdapterOn(Context context)
    {
        boolean isDeviceOn = false;
        try
        {
            if(bluetoothAdapter == null)
            {
                bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter = bluetoothManager.getAdapter();
            }
            isDeviceOn = (bluetoothAdapter.isEnabled());
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Logger.logInfo("TytanBT-BTC-Peripheral", "isBTAdapterOn() Exception: " + e.toString());
        }
        return isDeviceOn;
    }

    /**
     * True only when all five parts of a live link exist: a positive connectedCount, the central's
     * name, the central device, the characteristic and the open server. For example, a central
     * that is connected and named but has connectedCount 0 gives false.
     */
    public static boolean isReady()
    {
        boolean isReady = true;

        if(connectedCount <= 0)isReady = false;
        if(centralName == null)isReady = false;
        if(centralDevice == null)isReady = false;
        if(dataCharacteristic == null)isReady = false;
        if(gattServer == null)isReady = false;

        return isReady;
    }

    /**
     * Compares Build.MANUFACTURER and Build.MODEL case-insensitively to one fixed pair, giving
     * false for null values. Other methods use the result to skip the multiple-advertisement check
     * or to stop work while the adapter is off.
     */
    public static boolean isHuaweiP9Lite()
    {
        boolean result = false;
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if(manufacturer != null && manufacturer.equalsIgnoreCase("HUAWEI"))
        {
            if(model != null && model.equalsIgnoreCase("PRA-LX1"))result = true;
        }
        return result;
    }

    /**
     * Listens only for the ACL connect and disconnect actions. onBroadcastReceive acts on the
     * disconnect.
     */
    private static IntentFilter buildConnectionFilter()
    {
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        iFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        return iFilter;
    }

    /**
     * Reads the central's Device Name characteristic through gattRemote on a new thread after a
     * 200 ms pause, and the value arrives in gattOnCharacteristicRead. Nothing is started if
     * service discovery has not stored the characteristic yet.
     */
    public static void readNameCharacteristicDelayed()
    {
        Logger.logInfo("TytanBT-BTC-Peripheral", "nextStepAfterGetCentralKind()");
        try
        {
            if(centralNameCharacteristic != null)
            {
                Thread thread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            Thread.sleep(200);
                        }catch(InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                        boolean status;
                        status = gattRemote.readCharacteristic(centralNameCharacteristic);
                        Logger.logInfo("TytanBT-BTC-Peripheral", "nextStepAfterGetCentralKind() readCharacteristic(charactNameUUID) in Thread status:" + status);
                    }
                });
                thread.start();
                thread.setName("nextStepAfterGetCentralKind " + System.currentTimeMillis());
            }
        }catch(Exception e)
        {
            e.printStackTrace();
            Logger.logInfo("TytanBT-BTC-Peripheral", "nextStepAfterGetCentralKind() Exception:" + e);
        }
    }

    /**
     * Time of the last accepted off/on request. restartBluetooth refuses any request within 60000
     * ms of it.
     */
    static long lastOffOnTime = 0;

    /**
     * Power-cycles the adapter on the calling thread and then calls resetPeripheral. It can block
     * for about 15.7 s: a 5.1 s disable wait, a 0.5 s pause and a 10.1 s enable wait. The
     * advertising failure callback therefore runs it on its own thread.
     */
    public static void restartBluetooth()
    {
        Logger.logInfo("TytanBT-BTC-Peripheral", "=== offOnBTInThisThread() ===");
        long lastTime = System.currentTimeMillis();
        // With the last request at 70000 ms, a call at 100000 ms returns because 30000 is less
        // than 60000, while a call at 130000 ms proceeds. The time is recorded before the
        // in-progress check, so a call that finds a cycle running still starts a new 60 s window.
        if(lastTime - lastOffOnTime < 60000)
        {
            Logger.logInfo("TytanBT-BTC-Peripheral", "=== offOnBTInThisThread() too often, return");
            return;
        }
        lastOffOnTime = lastTime;

        // While this flag is set, backgroundTask skips its passes. Each early return below clears
        // it again so it cannot stay set.
        if(offOnInProgress)return;
        offOnInProgress = true;
        try
        {
            // Falls back to the context saved by backgroundTask when initAdapter has not recorded
            // one.
            if(bleContext == null)bleContext = appContext;
            bluetoothManager = (BluetoothManager) bleContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if(bluetoothManager == null)
            {
                offOnInProgress = false;
                return;
            }
            bluetoothAdapter = bluetoothManager.getAdapter();
            if(bluetoothAdapter == null)
            {
                offOnInProgress = false;
                return;
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            if(bluetoothAdapter == null)
            {
                offOnInProgress = false;
                return;
            }
            // disable() only requests the change, so the loop below polls until the adapter
            // reports off.
            boolean status =  bluetoothAdapter.disable();
            Logger.logInfo("TytanBT-BTC-Peripheral", "offOnBTInThisThread() mBluetoothAdapter. disable() status:" + status);
            int count = 0;
            while(true)
            {
                Thread.sleep(100);
                if(bluetoothAdapter.isEnabled() == false)break;
                // count++ compares before incrementing, so the loop allows 51 polls of 100 ms,
                // about 5.1 s, and then continues whether or not the adapter turned off.
                if(count++>=50)  // 5s
                {
                    break;
                }
            }
            Logger.logInfo("TytanBT-BTC-Peripheral", "offOnBTInThisThread() mBluetoothAdapter is disabled");

            Thread.sleep(500);

            status = bluetoothAdapter.enable();
            Logger.logInfo("TytanBT-BTC-Peripheral", "offOnBTInThisThread() mBluetoothAdapter. enable() status:" + status);
            count = 0;
            while(true)
            {
                Thread.sleep(100);
                if(bluetoothAdapter.isEnabled())break;
                // Same pattern for turning on: up to 101 polls, about 10.1 s. A timeout is only
                // logged and the reset still follows.
                if(count++>=100)  // 10s
                {
                    break;
                }
            }
            Logger.logInfo("TytanBT-BTC-Peripheral", !bluetoothAdapter.isEnabled() ? "offOnBTInThisThread() mBluetoothAdapter check if enabled TIMEOUT !!!" : "offOnBTInThisThread() mBluetoothAdapter is enabled");

            // The server, advertiser and receiver from before the cycle are discarded.
            // resetPeripheral also clears commandStarted, so backgroundTask can start a fresh
            // cycle.
            resetPeripheral();
        } catch(Exception e)
        {
            e.printStackTrace();
            Logger.logInfo("TytanBT-BTC-Peripheral", "offOnBTInThisThread() EXCEPTION:" + e.toString());
        }
        // Also reached after an exception, because the catch above does not return.
        offOnInProgress = false;
    }

    /**
     * Records the context and refreshes the manager, the adapter and multiAdvertisingSupported.
     * backgroundTask calls it before starting each new cycle.
     */
    public static void initAdapter(Context context)
    {
        Logger.logInfo("TytanBT-BTC-Peripheral", "init()");
        bleContext = context;
        try
        {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
            // For the model matched by isHuaweiP9Lite with the adapter off, it returns here and
            // leaves multiAdvertisingSupported at its previous value.
            if(isHuaweiP9Lite())
            {
                if(bluetoothAdapter.isEnabled() == false)
                {
                    Logger.logInfo("TytanBT-BTC-Peripheral", "init() Huawei_P9Lite, BT adapter is off, return");
                    return;
                }
            }
            multiAdvertisingSupported = false;
            multiAdvertisingSupported = bluetoothAdapter.isMultipleAdvertisementSupported();
            // That model is treated as supporting multiple advertisements regardless of what the
            // adapter reports.
            if(isHuaweiP9Lite()) { multiAdvertisingSupported = true; }
       }
       catch(Exception e)
       {
           e.printStackTrace();
           Logger.logWarning("TytanBT-BTC-Peripheral", "init() Exception: " + e.toString());
           multiAdvertisingSupported = false;
       }
    }

    /**
     * destroyPeripheral clears it. Any entry makes gattServerOnConnected throw into its own catch
     * and log it.
     */
    static Vector vblackList = new Vector();

    static void checkBlackList()
    {
    }

    /**
     * Builds a fresh GATT server for one command cycle: it discards old state, creates the
     * characteristic and service, opens the server and adds the service. Success continues
     * asynchronously in gattServerOnServiceAdded, which starts advertising. A one-second watchdog
     * covers an onServiceAdded that never arrives.
     */
    public static void initBlePeripheralService(Context context)
    {
        Logger.logInfo("TytanBT-BTC-Peripheral", "initBLEPeripheralService()");
        try
        {
            Logger.logInfo("TytanBT-BTC-Peripheral", "initBLEPeripheralService() Thread  call resetBLE()");
            // Runs first so the previous server, advertiser and characteristic are released before
            // new ones replace the references to them.
            resetAdvertisingAndServer();
            // The read, write, write-without-response and notify properties let the central read
            // the value, write commands into it and receive pendingBytes as notifications.
            dataCharacteristic = new BluetoothGattCharacteristic(characteristicUuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            // The descriptor reuses the characteristic UUID and is preset to the
            // enable-notification value. A central writing 01 00 to a descriptor makes
            // gattServerOnDescriptorWrite call sendPacket.
            BluetoothGattDescriptor dataDescriptor = new BluetoothGattDescriptor(characteristicUuid, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            dataCharacteristic.addDescriptor(dataDescriptor);
            dataDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if(JokerControlActivity.usePrimaryServiceUuid) { gattService = new BluetoothGattService(serviceUuidPrimary, BluetoothGattService.SERVICE_TYPE_PRIMARY); }
            else gattService = new BluetoothGattService(serviceUuidLegacy, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            gattService.addCharacteristic(dataCharacteristic);
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            // A null manager or adapter shows a toast and returns with gattServer still null,
            // which makes startBleCommunication clear commandStarted.
            if(bluetoothManager == null) { Logger.logInfo("TytanBT-BTC-Peripheral", "mBluetoothManager is null ...");   Toast.makeText(context, "mBluetoothManager is null ...", Toast.LENGTH_SHORT).show();  return; }
            bluetoothAdapter = bluetoothManager.getAdapter();
            if(bluetoothAdapter == null) { Logger.logInfo("TytanBT-BTC-Peripheral", "mBluetoothAdapter is null ...");  Toast.makeText(context, "BLEPeripheral mBluetoothAdapter is null ...", Toast.LENGTH_SHORT).show();  return; }
            boolean multipleAdvertisementSupported = bluetoothAdapter.isMultipleAdvertisementSupported();
            // Without multiple-advertisement support, and for any model other than the special
            // one, no server is opened. gattServer stays null from the reset above.
            if(!isHuaweiP9Lite() && !multipleAdvertisementSupported)
            {
                Logger.logInfo("TytanBT-BTC-Peripheral", "Multi advertising not supported by chipset ...");
                return;
            }

            // Both callbacks must exist before the server opens, because gattServerOnConnected
            // passes clientCallback to connectGatt.
            createGattServerCallback();
            createGattClientCallback();
            gattServer = bluetoothManager.openGattServer(context, serverCallback);
            // A null server is answered with an adapter off/on cycle, which is subject to its
            // once-a-minute limit.
            if(gattServer == null)
            {
                Logger.logInfo("TytanBT-BTC-Peripheral", "initBLEPeripheralService() mGattLocalServer == null");
                restartBluetooth();
                return;
            }
            Logger.logInfo("TytanBT-BTC-Peripheral", "initBLEPeripheralService() try add BLE Service");
            // Set before addService, so a fast onServiceAdded that clears it cannot be overwritten
            // afterwards.
            waitingServiceAdded = true;
            boolean status = gattServer.addService(gattService);
            if(!status)Logger.logInfo("TytanBT-BTC-Peripheral", "initBLEPeripheralService() mGattLocalServer.addService(mBLETytanService) status FALSE");
            // Started after addService whatever the status, so a missing onServiceAdded leads to a
            // restart one second later.
            startServiceAddedTimeout();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Logger.logInfo("TytanBT-BTC-Peripheral", "initBLEPeripheralService() EXCEPTION:" + e.toString());
        }
        Logger.logInfo("TytanBT-BTC-Peripheral", "initBLEPeripheralService() END");
    }

    static boolean resetPending = false;
    /**
     * Incremented per accepted connection in gattServerOnConnected. It is zeroed by each fully
     * successful sendPacket and by resetPeripheral.
     */
    static int sendFailures = 0;

    /**
     * Only writes a log line.
     */
    static void showNotificationBtProblem(Context context)
    {
        Logger.logInfo("TytanBT-BTC-Peripheral", "showNotificationBTProblem");
    }

    static long lastResetTime = 0;

    /**
     * Sends bytes to the current central at once, bypassing the queue and commandStarted. The
     * array is copied, so later changes by the caller do not alter what is sent. A null array
     * throws NullPointerException here. With no central recorded, sendPacket only logs and
     * returns.
     */
    public static void sendBytesToCentral(Context context, byte[] bytes)
    {
        pendingBytes = bytes.clone();
        sendPacket(centralDevice);
    }

    /**
     * Pushes pendingBytes to the device as a notification of dataCharacteristic. pendingBytes is
     * not cleared afterwards, so a later notification-enable write sends the same bytes again.
     */
    static void sendPacket(BluetoothDevice device)
    {
        if(device == null)
        {
            Logger.logInfo("TytanBT-BTC-Peripheral", "sendBLEPacket() device == null, return");
            return;
        }

        try
        {
            boolean setValueStatus = false;
            boolean notifyStatus = false;
            // All three must be present. If any is missing, even just pendingBytes, the whole
            // peripheral is reset rather than the send retried.
            if(dataCharacteristic != null && gattServer != null && pendingBytes != null)
            {
                setValueStatus = dataCharacteristic.setValue(pendingBytes);
                // Passing false requests a notification without confirmation. The result only says
                // whether the send was started; delivery failures show up in onNotificationSent.
                notifyStatus = gattServer.notifyCharacteristicChanged(device, dataCharacteristic, false);
            }
            else
            {
                if(dataCharacteristic == null)Logger.logInfo("TytanBT-BTC-Peripheral", "sendBLEPacket() not send, mBLETytanCharacteristic == null");
                if(gattServer == null)Logger.logInfo("TytanBT-BTC-Peripheral", "sendBLEPacket() not send, mGattLocalServer == null");
                resetPeripheral();
                return;
            }
            if(setValueStatus && notifyStatus)
            {
                // Success is logged only for the central-kind command, matched by its first byte.
                // An empty pendingBytes array throws here, the outer catch logs it, and
                // sendFailures keeps its value.
                if(pendingBytes[0] == JokerControlActivity.centralKindCommand[0])Logger.logInfo("TytanBT-BTC-Peripheral", "sendBLEPacket() OK");
                sendFailures = 0;
            }
            else
            {
                if( (setValueStatus == false) ) Logger.logInfo("TytanBT-BTC-Peripheral", "sendBLEPacket() ERROR setValue()");
                if(notifyStatus == false)Logger.logInfo("TytanBT-BTC-Peripheral", "sendBLEPacket() ERROR notifyCharacteristicChanged()");
            }
        }
        catch(Exception e)
        {
            try
            {
                e.printStackTrace();
                Logger.logInfo("TytanBT-BTC-Peripheral", "sendBLEPacket() Exception1:" + e.toString());
            }
            catch(Exception ee)
            {
                ee.printStackTrace();
                Logger.logInfo("TytanBT-BTC-Peripheral", "sendBLEPacket() Exception:" + ee.toString());
            }
        }
    }

    /**
     * Sends JokerControlActivity.centralKindCommand. pendingBytes then refers to that array
     * itself, not to a copy.
     */
    public static void sendGetCentralKind(BluetoothDevice device)
    {
        Logger.logInfo("TytanBT-BTC-Peripheral", "sendBLE_GetCentralKind()");
        pendingBytes = JokerControlActivity.centralKindCommand;
        sendPacket(device);
    }

    /**
     * Goes through queueCommand, so when idle it starts a whole new cycle of server, advertising
     * and connection. When busy it is queued, rejected or causes a reset.
     */
    public static void sendPersistConnStart(Context context)
    {
        Logger.logInfo("TytanBT-BTC-Peripheral", "sendBLE_PersistConn_Start()");
        String stringData = "C4        ----------";
        // getBytes() uses the platform default charset. For this fixed ASCII text, that gives one
        // byte per character.
        byte[] bytes = stringData.getBytes();
        queueCommand(context, bytes);
    }

    /**
     * Unlike the start command, this one is sent immediately to the current central without
     * queuing or cycle setup.
     */
    public static void sendPersistConnStop(Context context)
    {
        Logger.logInfo("TytanBT-BTC-Peripheral", "sendBLE_PersistConn_Stop()");
        String stringData = "CB        ----------";
        pendingBytes = stringData.getBytes();
        sendPacket(centralDevice);
    }

    /**
     * Called after each central write. It takes the single queued command, rebuilds the byte array
     * and passes it to queueCommand. That call starts it if commandStarted is clear and otherwise
     * queues it again, counting one more busy call.
     */
    static void sendNextQueuedCommand()
    {
        try
        {
            if(queuedContext != null && commandQueue != null)
            {
                if(commandQueue.size() > 0)
                {
                    Vector v = (Vector) commandQueue.get(0);
                    byte[] bytes = new byte[v.size()];
                    String label = "";
                    for(int idx = 0; idx < v.size(); idx++)
                    {
                        bytes[idx] = ((Byte) v.get(idx)).byteValue();
                        // Builds a hex dump for the log; for example, bytes 0x43 and 0x34 give "43
                        // 34 ".
                        label += String.format("%02X ", bytes[idx]);
                    }
                    Logger.logInfo("TytanBT-BTC-Peripheral", "sendQueuedCommand()  commandBytes:'" + label);
                    // The queue is emptied before its entry is handed on, so queueCommand does not
                    // reject it as a second entry. queueCommand accepts only one, so nothing is lost.
                    Context context = queuedContext;
                    commandQueue.clear();
                    queuedContext = null;
                    queueCommand(context, bytes);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Entry point for commands. When idle, it copies the bytes into pendingBytes, sets
     * commandStarted and starts a new cycle. When busy, it holds one command, rejects further
     * ones, or resets on the third busy call. It returns false on rejection or reset and true
     * otherwise, including when the command is queued.
     */
    public static boolean queueCommand(Context context, byte[] bytes)
    {
        Logger.logInfo("TytanBT-BTC-Peripheral", "sendBLECommandQueued()");
        boolean status = true;
        if(commandStarted == true)
        {
            Logger.logInfo("TytanBT-BTC-Peripheral", "!!! BLE sendBLEQueue() ----- isBLECommandStarted TRUE");
            // Counts consecutive busy calls. For example, three persist-start requests while a
            // cycle hangs make the third one reset the peripheral and return false instead of
            // queueing.
            commandStartedTimeoutCount++;
            if(commandStartedTimeoutCount >= 3)
            {
                Logger.logInfo("TytanBT-BTC-Peripheral", "!!! BLE sendBLEQueue() ----- commandStartedTimeoutCnt, fullReset -----");
                resetPeripheral();
                status = false;
                return status;
            }
            // Only one command may wait, so a second busy call is rejected with false.
            if(commandQueue.size() > 0)
            {
                Logger.logInfo("TytanBT-BTC-Peripheral", "!!!!!! BLE sendBLEQueue() - cancel send command, isBLECommandStarted = true, vCommandsQueue.size() > 0 !!!!!!");
                status = false;
                return status;
            }
            Vector v = new Vector();
            // Each byte is stored boxed in a Vector. sendNextQueuedCommand unboxes the Bytes back
            // into an array in the same order.
            for(int i = 0; i < bytes.length; i++) v.add(bytes[i]);
            commandQueue.add(v);
            queuedContext = context;
        }
        else
        {
            // Any idle call restarts the busy count from zero.
            commandStartedTimeoutCount = 0;
            pendingBytes = bytes.clone();
            commandStarted = true;
            startBleCommunication(context);
        }
        return status;
    }

    /**
     * Starts a command cycle: it records the start time, rebuilds the GATT server and registers
     * the ACL receiver. If no server could be opened, the cycle is abandoned by clearing
     * commandStarted, so the next queueCommand starts over instead of queueing. An exception
     * leaves commandStarted set until backgroundTask's busy count resets it.
     */
    public static void startBleCommunication(Context context)
    {
        Logger.logInfo("TytanBT-BTC-Peripheral", "startBLECommunication()");
        try
        {
            startTime = System.currentTimeMillis();
            initBlePeripheralService(context);
            registerBroadcastReceiver(context);
            if(gattServer == null)
            {
                Logger.logInfo("TytanBT-BTC-Peripheral", "startBLECommunication() mGattLocalServer == null");
                commandStarted = false;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Logger.logInfo("TytanBT-BTC-Peripheral", "startBLECommunication() Exception:" + e);
        }
    }

    /**
     * Watchdog for addService. After 1000 ms, if onServiceAdded has not cleared
     * waitingServiceAdded, it clears the flag, power-cycles the adapter and raises the problem
     * notification at most once per timeoutMillis. Without an adapter no watchdog starts.
     */
    public static void startServiceAddedTimeout()
    {
        if(bluetoothAdapter == null)return;
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Thread.sleep(1000);
                    if(waitingServiceAdded)
                    {
                        Logger.logInfo("TytanBT-BTC-Peripheral", "startTimeoutOffOnBTWhenWaitForAddService()");
                        waitingServiceAdded = false;
                        restartBluetooth();
                        long checkTime = System.currentTimeMillis();
                        if (checkTime - lastTimeoutTime >= timeoutMillis)
                        {
                            lastTimeoutTime = checkTime;
                            showNotificationBtProblem(bleContext);
                        }
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
        thread.setName("BLE-startTimeoutOffOnBTWhenWaitForAddService" + System.currentTimeMillis());
    }

    /**
     * Starts connectable low-latency advertising of advertisedServiceUuid, then the two-second
     * watchdog. It is called from gattServerOnServiceAdded, so the service exists before any
     * central can connect. Without multiple-advertisement support, and for any model other than
     * the special one, it only logs.
     */
    static void startPeripheralAdvertising()
    {
        int txPowerInt;
        Logger.logInfo("TytanBT-BTC-Peripheral", "startAdvertising()");
        try
        {
            boolean isMultipleAdvertisingSupported = bluetoothAdapter.isMultipleAdvertisementSupported();
            if (isHuaweiP9Lite()) isMultipleAdvertisingSupported = true;
            if(isMultipleAdvertisingSupported)
            {
                // a higher level number selects a lower transmit power
                txPowerInt = AdvertiseSettings.ADVERTISE_TX_POWER_HIGH;
                switch (txPowerLevel)
                {
                    case 0:
                        txPowerInt = AdvertiseSettings.ADVERTISE_TX_POWER_HIGH;
                        break;
                    case 1:
                        txPowerInt = AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM;
                        break;
                    case 2:
                        txPowerInt = AdvertiseSettings.ADVERTISE_TX_POWER_LOW;
                        break;
                    case 3:
                        txPowerInt = AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW;
                        break;
                }

                // A timeout of 0 disables the platform's advertising time limit, so the watchdog
                // started below is what ends advertising when no central comes.
                int timeout = 0;
                advertiseSettings = new AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY).setTxPowerLevel(txPowerInt).setConnectable(true).setTimeout(timeout).build();
                ParcelUuid pUuid = ParcelUuid.fromString(advertisedServiceUuid.toString());
                advertiseData = new AdvertiseData.Builder().addServiceUuid(pUuid).build();
                scanResponseData = new AdvertiseData.Builder().setIncludeDeviceName(true).build();

                try
                {
                    // A new callback is created for each start, and stopAdvertising later passes
                    // this same object.
                    createAdvertiseCallback();
                    advertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
                    advertiser.startAdvertising(advertiseSettings, advertiseData, advertiseCallback);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    Logger.logInfo("TytanBT-BTC-Peripheral", "startAdvertising() Exception:" + e.toString());
                }
                // Started even if startAdvertising threw, so the cycle is still torn down after
                // two seconds without a central.
                startAdvertisingTimeout();
            }
            else Logger.logInfo("TytanBT-BTC-Peripheral", "advertising is not available ...");
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Logger.logInfo("TytanBT-BTC-Peripheral", "startAdvertising() Exception: " + e.toString());
        }
    }

    /**
     * Waits up to two seconds for a central. If a watcher is already running, the call only
     * restarts its count, which extends that watcher's wait by a full two seconds. On timeout it
     * tears down advertising and the server and clears commandStarted and pendingBytes, so the
     * next command can start a fresh cycle.
     */
    public static void startAdvertisingTimeout()
    {
        if(advertisingTimeoutRunning == true) { timeoutCounter = 0; return; }
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                advertisingTimeoutRunning = true;
                int centralArrived = 1;
                try
                {
                    timeoutCounter = 0;
                    while(true)
                    {
                        try
                        {
                            Thread.sleep(100);  timeoutCounter++;
                            // A connection is detected through centralDevice, which
                            // gattServerOnConnected sets.
                            if(centralDevice != null)break;
                        } catch(Exception e)
                        {
                            e.printStackTrace();
                        }

                        // 20 ticks of 100 ms make 2000 ms. For example, a central arriving after
                        // 1.5 s, at tick 15, breaks out first and nothing is reset.
                        if(timeoutCounter * 100 >= 2000) { centralArrived = 0; break; }
                    }
                    if(centralArrived == 0)
                    {
                        Logger.logInfo("TytanBT-BTC-Peripheral", "startTimeoutTimerBLEAdvertising() call resetBLE()");
                        resetAdvertisingAndServer();
                        Logger.logInfo("TytanBT-BTC-Peripheral", "- - - - - command advertising timeout");
                        commandStarted = false;
                        pendingBytes = null;
                        // After resetAdvertisingAndServer both fields are null, so this runs only
                        // if a connection set them again in the meantime.
                        if(centralDevice != null && gattServer != null)
                        {
                            Logger.logInfo("TytanBT-BTC-Peripheral", "startTimeoutTimerBLEAdvertising() - mGattLocalServer.cancelConnection");
                            if(gattServer != null && centralDevice != null)gattServer.cancelConnection(centralDevice);
                        }
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    Logger.logInfo("TytanBT-BTC-Peripheral", "startTimeoutTimerBLEAdvertising() Exception: " + e);
                }
                // The flag is cleared on every exit path, including exceptions, so a later
                // startPeripheralAdvertising can start a new watcher.
                advertisingTimeoutRunning = false;
            }
        });
        thread.start();
        thread.setName("BLE-advertising-timeout-" + System.currentTimeMillis());
    }

    /**
     * Calls stopAdvertising only while an adapter exists and is enabled. advertisingStarted is
     * cleared whether or not the adapter was on, so gattServerOnConnected ignores connections
     * until the next successful start.
     */
    public static void stopPeripheralAdvertising()
    {
        Logger.logInfo("TytanBT-BTC-Peripheral", "stopAdvertising()");
        try
        {
            if(bluetoothAdapter != null && bluetoothAdapter.isEnabled())
            {
                if(advertiser != null)advertiser.stopAdvertising(advertiseCallback);
            }
            advertisingStarted = false;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Logger.logInfo("TytanBT-BTC-Peripheral", "stopAdvertising() Exception:" + e.toString());
        }
    }

    /**
     * Consecutive backgroundTask passes that found a connected central with connectedCount 0. The
     * fourth such pass clears the connection state.
     */
    static int fuseCount = 0;
    /**
     * Set while restartBluetooth power-cycles the adapter. backgroundTask skips its passes and
     * restartBluetooth refuses to overlap while it is true.
     */
    static boolean offOnInProgress = false;
    /**
     * Time of the last backgroundTask pass that got past the 2499 ms throttle.
     */
    static long lastTaskTime = 0;
    /**
     * Busy calls to queueCommand since the last idle one; the third triggers resetPeripheral.
     */
    static int commandStartedTimeoutCount = 0;

    /**
     * Polling entry point, meant to be called repeatedly. Each call first runs the central-kind
     * countdown. Then, only while JokerControlActivity reports disconnected and at most once per
     * 2499 ms, it does one of three things. It waits out a running command, resetting after three
     * busy passes, or starts a new cycle with the persist-start command when nothing is connected,
     * or drops a connection that never got counted.
     */
    public static void backgroundTask(Context context)
    {
        // For the model matched by isHuaweiP9Lite, nothing at all runs while the adapter is off,
        // including the countdown below.
        if(isHuaweiP9Lite() && isBluetoothAdapterOn(context) == false)
        {
            Logger.logInfo("TytanBT-BTC-Peripheral", "=== background_task_peripheral_phone_panel() Huawei_P9Lite, isBTAdapterOn = false, return");
            return;
        }
        // Runs on every call before the throttle, so the value 10 set by gattOnServicesDiscovered
        // counts calls, not seconds.
        if(centralKindTimeout > 0)
        {
            centralKindTimeout--;
            // When it reaches zero, both directions are torn down. The client connection is
            // disconnected and closed, the central's server connection is cancelled, and the
            // server is closed.
            if(centralKindTimeout == 0)
            {
                Logger.logInfo("TytanBT-BTC-Peripheral", "=== background_task_peripheral_phone_panel() getCentralKind() timeout...");
                try
                {
                    if(gattRemote != null)
                    {
                        String name = "";
                        try
                        {
                            name = gattRemote.getDevice().getName();
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                        Logger.logInfo("TytanBT-BTC-Peripheral", "=== background_task_peripheral_phone_panel() getCentralKind() timeout, gattRemote.disconnect(): " + name);
                        gattRemote.disconnect();
                        gattRemote.close();
                        gattRemote = null;
                    }
                    if(gattServer != null)
                    {
                        Logger.logInfo("TytanBT-BTC-Peripheral", "=== background_task_peripheral_phone_panel() getCentralKind() timeout, mGattLocalServer.close()");
                        if(centralDevice != null)
                        {
                            Logger.logInfo("TytanBT-BTC-Peripheral", "=== background_task_peripheral_phone_panel() getCentralKind() timeout, mGattLocalServer.cancelConnection() " + centralDevice.getName());
                            gattServer.cancelConnection(centralDevice);
                            centralDevice = null;
                        }
                        gattServer.clearServices();
                        gattServer.close();
                        gattServer = null;
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    Logger.logInfo("TytanBT-BTC-Peripheral", "=== background_task_peripheral_phone_panel() getCentralKind() timeout Exception:" + e);
                }
                centralDevice = null;
                centralConnected = false;
            }
        }
        // JokerControlActivity.instance must be non-null here, because this check is outside any
        // try. While it reports a live link, nothing more is done.
        if(JokerControlActivity.instance.isDisconnected() == false)return;

        appContext = context;
        long timeNow = System.currentTimeMillis();
        // With the last pass at 0 ms, a call at 1000 ms returns and one at 2600 ms proceeds.
        if(timeNow - lastTaskTime < 2499)
        {
            return;
        }
        lastTaskTime = timeNow;
        if(offOnInProgress)
        {
            BleLogUtils.log("isOffOnInProgress - return, " + (offOnSkipCount++) + ", " + System.currentTimeMillis());
            return;
        }
        try
        {
            if(commandStarted == true)
            {
                Logger.logInfo("TytanBT-BTC-Peripheral", "background_task_peripheral_phone_panel() isBLECommandStarted==true, return");
                commandStartedCount++;
                // The third busy pass resets the peripheral. Passes are at least 2499 ms apart, so
                // this comes at least about 5 s after the first busy pass.
                if(commandStartedCount >= 3)
                {
                    commandStartedCount = 0;
                    resetPeripheral();
                }
                return;
            }
            else
            {
                commandStartedCount = 0;
            }

            // Nothing is connected, so the adapter state is refreshed and the persist-start
            // command starts a new cycle through queueCommand.
            if((centralConnected == false) && (connectedCount == 0))
            {
                initAdapter(context);
                sendPersistConnStart(context);
            }
            else
            {
                if((centralConnected == true) && (connectedCount == 0)) //connection without central kind on timeout
                {
                    fuseCount++;
                    // fuseCount is above 3 on the fourth consecutive pass in this state. Clearing
                    // the state sends the next pass into the branch above, which sets fuseCount to
                    // zero again.
                    if(fuseCount > 3)
                    {
                        Logger.logInfo("TytanBT-BTC-Peripheral", "=== background_task_peripheral_phone_panel() fuseConnectedAndNoCentralKind...");
                        centralDevice = null;
                        centralConnected = false;
                    }
                    return;
                }
            }
            fuseCount = 0;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Logger.logInfo("TytanBT-BTC-Peripheral", "background_task_peripheral_phone_panel() Exception 1: " + e.toString());
            inError = false;
        }
    }

    static int unusedCounterF = 0;
    static int unusedCounterG = 0;
    static boolean unusedFlag = false;

    /**
     * Registers the receiver only once. Later calls do nothing until unregisterBroadcastReceiver
     * sets bluetoothReceiver back to null.
     */
    public static void registerBroadcastReceiver(Context context)
    {
        try
        {
            if(context != null && bluetoothReceiver == null)
            {
                bluetoothReceiver = new BroadcastReceiver()
                {
                    @Override
                    public void onReceive(Context context, Intent intent)
                    {
                        onBroadcastReceive(context, intent);
                    }
                };
                context.registerReceiver(bluetoothReceiver, buildConnectionFilter());
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Handles the receiver's intents. With the filter from buildConnectionFilter, only an ACL
     * disconnect of the recorded central's address has an effect.
     */
    static void onBroadcastReceive(Context context, Intent intent)
    {
        Logger.logInfo("TytanBT-BTC-Peripheral", "= = = = = BLE broadcast_onReceive() = = = = = ");
        try
        {
            String action = intent.getAction();
            Logger.logInfo("TytanBT-BTC-Peripheral", "broadcast_onReceive() action:" + action);
            if(BluetoothDevice.ACTION_NAME_CHANGED.equals(action))
            {
                String strName = intent.getExtras().getString(BluetoothDevice.EXTRA_NAME);
                Logger.logInfo("TytanBT-BTC-Peripheral", "broadcast_onReceive() strName:" + strName);
                return;
            }
            if(BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action))
            {
                return;
            }
            if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action))
            {
            }
            else
            {
                if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
                {
                    // The central's ACL disconnect closes the GATT server and removes this receiver.
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Events for other devices, or events arriving when no central is recorded,
                    // are ignored.
                    if(device == null || centralDevice == null || !device.getAddress().equalsIgnoreCase(centralDevice.getAddress()))return;
                    unregisterBroadcastReceiver();
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Logger.logWarning("TytanBT-BTC-Peripheral", "broadcast_onReceive()  Exception: " + e);
        }
    }

    /**
     * Closes the GATT server and then unregisters through bleContext. Both steps happen only when
     * bleContext and the receiver are both set, so without a registered receiver the server stays
     * open here.
     */
    public static void unregisterBroadcastReceiver()
    {
        try
        {
            if(bleContext != null && bluetoothReceiver != null)
            {
                closeLocalGattServer();
                bleContext.unregisterReceiver(bluetoothReceiver);
                bluetoothReceiver = null;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Logger.logInfo("TytanBT-BTC-Peripheral", "gattUpdateReceiver_unregister() Exception: " + e);
        }
    }

    /**
     * Full shutdown: the receiver and server first, then the connection, then the blacklist,
     * command flag and central name.
     */
    public static void destroyPeripheral()
    {
        Logger.logInfo("TytanBT-BTC-Peripheral", "destroy()");
        unregisterBroadcastReceiver();
        disconnectCentral();
        vblackList.clear();
        commandStarted = false;
        centralName = null;
        centralDevice = null;
    }

    /**
     * Removes the service, clears and closes the server, and sets it to null. The catch also sets
     * it to null, so a server that failed to close is not used again.
     */
    static void closeLocalGattServer()
    {
        try
        {
            if(gattServer != null)
            {
                if(gattService != null)gattServer.removeService(gattService);
                gattServer.clearServices();
                gattServer.close();
                gattServer = null;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            gattServer = null;
            Logger.logInfo("TytanBT-BTC-Peripheral", "closeGattLocalServer() Exception: " + e);
        }
    }

    /**
     * cancelConnection runs before closeLocalGattServer because it needs the open server. The two
     * fields are cleared again after the try, so they end up cleared even when an exception
     * interrupts the block.
     */
    public static void disconnectCentral()
    {
        Logger.logInfo("TytanBT-BTC-Peripheral", "disconnectFromCentral()");
        try
        {
            if(gattServer != null && centralDevice != null)gattServer.cancelConnection(centralDevice);
            closeLocalGattServer();
            centralDevice = null;
            centralConnected = false;
            connecting = false;
            connectedCount = 0;
            centralName = null;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Logger.logInfo("TytanBT-BTC-Peripheral", "disconnectFromCentral() Exception: " + e);
        }
        centralDevice = null;
        centralConnected = false;
    }

    /**
     * Tears down one cycle's advertising and GATT server and clears the connection state. It
     * leaves commandStarted, the queue and the receiver as they are; resetPeripheral handles
     * those.
     */
    public static void resetAdvertisingAndServer()
    {
        Logger.logInfo("TytanBT-BTC-Peripheral", "resetBLE()");
        // Clearing this lets the next startPeripheralAdvertising start a fresh watcher, while any old
        // watcher may still be running.
        advertisingTimeoutRunning = false;
        centralConnected = false;
        centralName = null;
        centralDevice = null;
        // With the characteristic null, sendPacket resets the peripheral until
        // initBlePeripheralService builds a new one.
        dataCharacteristic = null;
        connectedCount = 0;
        try
        {
            // stopAdvertising needs the same callback that started the advertising, so the
            // advertiser and callback are cleared only after this call.
            if(advertiser != null && advertiseCallback != null) { advertiser.stopAdvertising(advertiseCallback); }
            advertiser = null;
            advertiseCallback = null;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Logger.logInfo("TytanBT-BTC-Peripheral", "resetBLE() Exception: " + e);
        }
        advertisingStarted = false;
        closeLocalGattServer();
    }

    /**
     * Strongest local reset. It clears command state, the queue and the counters, unregisters the
     * receiver (which closes the server), then resets advertising. It also clears offOnInProgress,
     * so when called at the end of restartBluetooth it ends that cycle's flag.
     */
    public static void resetPeripheral()
    {
        Logger.logInfo("TytanBT-BTC-Peripheral", "fullReset()");
        commandStarted = false;
        commandQueue.clear();
        unregisterBroadcastReceiver();
        resetAdvertisingAndServer();
        resetPending = false;
        sendFailures = 0;
        offOnInProgress = false;
        lastResetTime = 0;
    }

    /**
     * Builds the callback passed to startAdvertising. Success sets advertisingStarted, which
     * gattServerOnConnected requires. Every failure logs the code, schedules an off/on cycle,
     * clears commandStarted and resets advertising and the server.
     */
    static void createAdvertiseCallback()
    {
        advertiseCallback = new AdvertiseCallback()
        {
            @Override
            public void onStartFailure(int errorCode)
            {
                super.onStartFailure(errorCode);
                String errorInfo = "";
                advertisingStarted = false;
                switch(errorCode)
                {
                    case AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE:
                        errorInfo = "STR_NOT_ADVERTISING_DATA_TOO_LARGE";
                        break;
                    case AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
                        errorInfo = "STR_NOT_ADVERTISING_TOO_MANY_ADVERTISERS";
                        if(bleContext != null)
                        {
                            try
                            {
                                long checkTime = System.currentTimeMillis();
                                // Shown at most once per 60000 ms. For example, failures at 0 s
                                // and 20 s toast once.
                                if(checkTime - lastTooManyToastTime > 60000)
                                {
                                    lastTooManyToastTime = checkTime;
                                    String mess = bleContext.getString(com.obtera.ds.ds700app.R.string.STR_BLE_TO_MANY_ADVERTISERS);
                                    String appName = bleContext.getString(com.obtera.ds.ds700app.R.string.app_name);
                                    // The app name replaces the #appName# placeholder in the
                                    // resource text.
                                    mess = mess.replace("#appName#", appName);
                                    Toast.makeText(bleContext, mess, Toast.LENGTH_LONG).show();
                                }
                            }
                            catch(Exception e) { e.printStackTrace(); }
                        }
                        break;
                    case AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED:
                        errorInfo = "STR_NOT_ADVERTISING_ALREADY_STARTED";
                        break;
                    case AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR:
                        errorInfo = "STR_NOT_ADVERTISING_INTERNAL_ERROR";
                        break;
                    case AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
                        errorInfo = "STR_ADVERTISING_UNSUPPORTED";
                        break;
                    default:
                        Logger.logInfo("TytanBT-BTC-Peripheral", "Unhandled error: " + errorCode);
                        errorInfo = "STR_NOT_ADVERTISING_UNHANDLED_ERROR";
                        break;
                }
                Logger.logInfo("TytanBT-BTC-Peripheral", "AdvertiseCallback onStartFailure() errorCode: " + errorCode + "   " + errorInfo);
                // Any advertising start failure causes a Bluetooth off/on cycle, which
                // restartBluetooth limits to once a minute, followed by a local reset.
                // The cycle blocks for seconds, so it runs off the main thread that delivers this.
                new Thread(new Runnable()
                {
                    @Override
                    public void run() { restartBluetooth(); }
                }).start();
                // Cleared so a later backgroundTask pass can start a new cycle once no off/on
                // cycle is in progress.
                commandStarted = false;
                Logger.logInfo("TytanBT-BTC-Peripheral", "mAdvCallback onStartFailure() call resetBLE()");
                resetAdvertisingAndServer();
            }

            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect)
            {
                super.onStartSuccess(settingsInEffect);
                Logger.logInfo("TytanBT-BTC-Peripheral", "AdvertiseCallback onStartSuccess()");
                advertisingStarted = true;
            }
        };
    }

    static long connectStartTime;
    static int commandStartedCount = 0;

    static void createGattServerCallback()
    {
        // Each override calls super and then either logs or forwards to the static gattServerOn*
        // helpers below, which hold the connection logic.
        serverCallback = new BluetoothGattServerCallback()
        {
            @Override
            public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic)
            {
                super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
                Logger.logInfo("TytanBT-BTC-Peripheral", "onCharacteristicReadRequest() Value: " + Arrays.toString(characteristic.getValue()));

                try
                {
                    // Only offset 0 is served. For example, offset 20 gets GATT_INVALID_OFFSET, so
                    // a long value is not returned in parts.
                    if(offset != 0)
                    {
                        gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, null);
                        return;
                    }
                    gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, characteristic.getValue());
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    Logger.logInfo("TytanBT-BTC-Peripheral", "onCharacteristicReadRequest() Exception: " + e);
                }
            }

            @Override
            public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value)
            {
                super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
                gattServerOnCharacteristicWrite(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
            }

            @Override
            public void onServiceAdded(int status, BluetoothGattService service)
            {
                super.onServiceAdded(status, service);
                gattServerOnServiceAdded(status, service);
            }

            @Override
            public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value)
            {
                super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);
                gattServerOnDescriptorWrite(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);
            }

            @Override
            public void onConnectionStateChange(BluetoothDevice device, int status, int newState)
            {
                super.onConnectionStateChange(device, status, newState);
                // Any non-success status is dropped, including a disconnect reported with an error
                // status. Neither gattServerOnConnected nor gattServerOnDisconnected runs for it.
                if(status != BluetoothGatt.GATT_SUCCESS)
                {
                    return;
                }
                if((newState == BluetoothProfile.STATE_CONNECTED)) { gattServerOnConnected(device, status, newState); }
                else
                {
                    String stateString;
                    if(newState == BluetoothProfile.STATE_CONNECTING)
                        stateString = "STATE_CONNECTING";
                    else if(newState == BluetoothProfile.STATE_DISCONNECTING)
                        stateString = "STATE_DISCONNECTING";
                    else if(newState == BluetoothProfile.STATE_DISCONNECTED)
                    {
                        gattServerOnDisconnected(device, status, newState);
                        return;
                    }
                    else
                        stateString = "!!! Error when connecting... status: " + status;
                    Logger.logInfo("TytanBT-BTC-Peripheral", stateString);
                }
            }

            @Override
            public void onMtuChanged(BluetoothDevice device, int mtu)
            {
                super.onMtuChanged(device, mtu);
                Logger.logInfo("TytanBT-BTC-Peripheral", "onMtuChanged()");
            }

            @Override
            public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute)
            {
                super.onExecuteWrite(device, requestId, execute);
                Logger.logInfo("TytanBT-BTC-Peripheral", "onExecuteWrite()");
            }

            @Override
            public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor)
            {
                super.onDescriptorReadRequest(device, requestId, offset, descriptor);
                Logger.logInfo("TytanBT-BTC-Peripheral", "onDescriptorReadRequest(): " + descriptor.getUuid());
            }

            @Override
            public void onNotificationSent(BluetoothDevice device, int status)
            {
                super.onNotificationSent(device, status);
                // Failed notifications are only logged; sendPacket is not retried.
                if(status != BluetoothGatt.GATT_SUCCESS) { Logger.logInfo("TytanBT-BTC-Peripheral", "onNotificationSent() fail ... status:" + status); }
            }
        };
    }

    static void createGattClientCallback()
    {
        // Callback for the client connection gattRemote that the phone opens back to the central.
        // The connect, disconnect, read and discovery events go to the gattOn* helpers.
        clientCallback = new BluetoothGattCallback()
        {

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
            {
                super.onCharacteristicRead(gatt, characteristic, status);
                gattOnCharacteristicRead(gatt, characteristic, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
            {
                super.onCharacteristicWrite(gatt, characteristic, status);
                Logger.logInfo("TytanBT-BTC-Peripheral", "BluetoothGattCallback onCharacteristicWrite()");
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
            {
                super.onCharacteristicChanged(gatt, characteristic);
                Logger.logInfo("TytanBT-BTC-Peripheral", "BluetoothGattCallback onCharacteristicChanged()");
            }

            @Override
            public void onReliableWriteCompleted(BluetoothGatt gatt, int status)
            {
                super.onReliableWriteCompleted(gatt, status);
                Logger.logInfo("TytanBT-BTC-Peripheral", "BluetoothGattCallback onReliableWriteCompleted()");
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
            {
                super.onDescriptorRead(gatt, descriptor, status);
                Logger.logInfo("TytanBT-BTC-Peripheral", "BluetoothGattCallback onDescriptorRead()");
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
            {
                super.onDescriptorWrite(gatt, descriptor, status);
                Logger.logInfo("TytanBT-BTC-Peripheral", "BluetoothGattCallback onDescriptorWrite()");
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
            {
                super.onReadRemoteRssi(gatt, rssi, status);
                Logger.logInfo("TytanBT-BTC-Peripheral", "BluetoothGattCallback onReadRemoteRssi()");
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
            {
                super.onMtuChanged(gatt, mtu, status);
                Logger.logInfo("TytanBT-BTC-Peripheral", "BluetoothGattCallback onMtuChanged()");
            }
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
            {
                super.onConnectionStateChange(gatt, status, newState);
                // Connect leads to service discovery, and disconnect tears down both connections.
                // Other states are only logged.
                if(newState == BluetoothGatt.STATE_CONNECTED) { gattOnConnected(gatt, status, newState); }
                else
                {
                    if(newState == BluetoothGatt.STATE_DISCONNECTED) { gattOnDisconnected(gatt, status, newState); }
                    else { Logger.logInfo("TytanBT-BTC-Peripheral", "other state ..."); }
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status)
            {
                super.onServicesDiscovered(gatt, status);
                gattOnServicesDiscovered(gatt, status);
            }
        };
    }

    /**
     * Handles a central connecting to the server. It ignores the connection unless advertising has
     * started, the service was added and connectedCount is zero. It then stops advertising on a
     * side thread, records the central and opens a client connection back to it, which starts the
     * discovery chain.
     */
    static void gattServerOnConnected(BluetoothDevice device, int status, int newState)
    {
        String deviceAdress = "?";
        String deviceAlias = "?";
        String deviceName = "?";
        Logger.logInfo("TytanBT-BTC-Peripheral", "+ + + gattServer_onConnected()");
        try
        {
            // Each getter has its own try, so one failing getter still leaves the other values for
            // the log line.
            try { deviceName = device.getName(); }catch(Exception e) { e.printStackTrace(); }
            try{ deviceAdress = device.getAddress(); } catch(Exception e) { e.printStackTrace(); }
            try{ deviceAlias = device.getAlias();} catch(Exception e) { e.printStackTrace(); }
            Logger.logInfo("TytanBT-BTC-Peripheral", "gattServer_onConnected() deviceName:" + deviceName + "   address:" + deviceAdress + "   alias:" + deviceAlias);
        }
        catch(Exception e)
        {
            Logger.logInfo("TytanBT-BTC-Peripheral", "gattServer_onConnected() Exception:" + e);
            e.printStackTrace();
        }
        if(advertisingStarted == false)
        {
            Logger.logInfo("TytanBT-BTC-Peripheral", "gattServer_onConnected() isAdvertisingStarted is " + advertisingStarted + " , return");
            return;
        }
        if(waitingServiceAdded)
        {
            Logger.logInfo("TytanBT-BTC-Peripheral", "gattServer_onConnected() isWaitForOnServiceAdded is " + waitingServiceAdded + " , return");
            return;
        }
        try
        {
            checkBlackList();
            if(vblackList.size() > 0)
            {
                Iterator iterator = vblackList.iterator();
                if(iterator.hasNext())
                {
                    // any blacklist entry ends in an exception that is caught below
                    iterator.next();
                    throw null;
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Logger.logInfo("TytanBT-BTC-Peripheral", "gattServer_onConnected() vblackList Exception:" + e);
        }
        if(connectedCount > 0)
        {
            return;
        }
        // Advertising is stopped on a separate thread after 10 ms, and that thread also clears
        // commandStarted.
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Thread.sleep(10);
                    commandStarted = false;
                    stopPeripheralAdvertising();
                }catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
        thread.start();

        try
        {
            centralConnected = true;
            centralDevice = device;
            connecting = true;
            // Counts connections; the next fully successful sendPacket sets it back to zero.
            sendFailures++;
            connectStartTime = System.currentTimeMillis();
            centralNameCharacteristic = null;
            if(device != null)
            {
                Logger.logInfo("TytanBT-BTC-Peripheral", "gattServer_onConnected() call connectGatt() for device address:" + deviceAdress);
                // autoConnect false makes a direct connection attempt over the LE transport. The
                // events arrive in clientCallback.
                gattRemote = device.connectGatt(bleContext, false, clientCallback, BluetoothDevice.TRANSPORT_LE);
            }
            else { gattRemote = null; Logger.logInfo("TytanBT-BTC-Peripheral", "gattServer_onConnected() device==null"); }
            connectTime = System.currentTimeMillis();
        }catch(Exception e)
        {
            e.printStackTrace();
            Logger.logInfo("TytanBT-BTC-Peripheral", "gattServer_onConnected() Exception:" + e.toString());
        }
    }

    /**
     * Handles a central write. It answers first when a response is requested, then passes the
     * value to JokerControlActivity.parseCentralData and releases any queued command. The response
     * is sent outside the try, so an exception there is not caught here.
     */
    static void gattServerOnCharacteristicWrite(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value)
    {
        if(responseNeeded)gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
        try
        {
            if(JokerControlActivity.instance != null)
            {
                JokerControlActivity.instance.parseCentralData(value);
            }
            sendNextQueuedCommand();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Logger.logInfo("TytanBT-BTC-Peripheral", "gattServer_onCharacteristicWriteRequest() Exception:" + e.toString());
        }
    }

    /**
     * Success starts advertising and failure power-cycles the adapter. Clearing
     * waitingServiceAdded first stops the one-second watchdog from also restarting the adapter.
     */
    static void gattServerOnServiceAdded(int status, BluetoothGattService service)
    {
        Logger.logInfo("TytanBT-BTC-Peripheral", "gattServer_onServiceAdded() status:" + status);
        waitingServiceAdded = false;
        if(status == BluetoothGatt.GATT_SUCCESS)
        {
            startPeripheralAdvertising();
        }
        else
        {
            Logger.logInfo("TytanBT-BTC-Peripheral", "gattServer_onServiceAdded() error...");
            restartBluetooth();
        }
    }

    static void gattServerOnDescriptorWrite(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value)
    {
        Logger.logInfo("TytanBT-BTC-Peripheral", "gattServer_onDescriptorWriteRequest(): " + descriptor.getUuid() + " " + Arrays.toString(value));
        try
        {
            if(responseNeeded) { gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null); }
            // 01 00 is the standard notification-enable value. Any other value, for example 02 00
            // or 00 00, only gets the response. A null value throws here and is logged by the
            // catch.
            if(value.length == 2 && value[0] == 1 && value[1] == 0)
            {
                sendPacket(device);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Logger.logInfo("TytanBT-BTC-Peripheral", "gattServer_onDescriptorWriteRequest() Exception: " + e.toString());
        }
    }

    /**
     * Handles a server-side disconnect. It ignores another device only when both addresses are
     * known and differ. Flags are cleared at once; a thread then closes the server, resets, waits
     * 500 ms and issues persist-start to begin advertising again.
     */
    static void gattServerOnDisconnected(BluetoothDevice device, int status, int newState)
    {
        String logText = "+ + + gattServer_onDisconnected() ...";

        if(device != null)
        {
            // Uses getDeviceAlias only to build the log line.
            String deviceAlias = getDeviceAlias(device);
            logText = "+ + + gattServer_onDisconnected() device: " + device.getAddress() + "   deviceAlias:" + deviceAlias;
        }
        Logger.logInfo("TytanBT-BTC-Peripheral", logText);
        if(device != null)
        {
            if(device.getAddress() != null && centralDevice != null)
            {
                if(centralDevice.getAddress() != null)
                {
                    if(device.getAddress().equalsIgnoreCase(centralDevice.getAddress()) == false) { return; }
                }
            }
        }
        centralConnected = false;
        connectedCount = 0;
        // A thread is used because the teardown sleeps and then starts a new cycle, which reopens
        // the GATT server.
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if(device != null && gattServer != null)
                    {
                        try
                        {
                            gattServer.cancelConnection(device);
                            closeLocalGattServer();
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                            Logger.logInfo("TytanBT-BTC-Peripheral", "gattServer_onDisconnected() mGattLocalServer EXCEPTION: " + e.toString());
                        }
                    }
                    centralDevice = null;
                    centralNameCharacteristic = null;
                    Thread.sleep(50);
                    Logger.logInfo("TytanBT-BTC-Peripheral", "gattServer_onDisconnected() Thread  call resetBLE()");
                    // resetAdvertisingAndServer stops advertising and closes the GATT server. The service is then
                    // rebuilt from scratch by the persist-start command below.
                    resetAdvertisingAndServer();
                    commandStarted = false;
                    commandQueue.clear();
                    // A 500 ms pause separates the old server's teardown from the new cycle that
                    // persist-start begins.
                    Thread.sleep(500);
                    sendPersistConnStart(bleContext);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    Logger.logInfo("TytanBT-BTC-Peripheral", "gattServer_onDisconnected() EXCEPTION: " + e.toString());
                }
            }

        });
        thread.start();
        thread.setName("BLE-gattServer_onDisconnected-resetBLE" + System.currentTimeMillis());
    }

    /**
     * Starts from getName() and replaces it with the result of getAliasName, found by reflection,
     * when that method exists and the call succeeds. Otherwise the name is kept.
     */
    static String getDeviceAlias(BluetoothDevice device)
    {
        String alias = device.getName();
        try
        {
            Method method = device.getClass().getMethod("getAliasName");
            if(method != null) alias = (String) method.invoke(device);
        }
        catch(NoSuchMethodException e)
        {
            e.printStackTrace();
        }
        catch(InvocationTargetException e)
        {
            e.printStackTrace();
        }
        catch(IllegalAccessException e)
        {
            e.printStackTrace();
        }
        return alias;
    }

    /**
     * Handles the client connection to the central. It requests balanced connection priority and
     * then starts service discovery, whose result arrives in gattOnServicesDiscovered.
     */
    static void gattOnConnected(BluetoothGatt gatt, int status, int newState)
    {
        String deviceName = "?";
        String deviceAdress = "?";
        String deviceAlias = "?";
        Logger.logInfo("TytanBT-BTC-Peripheral", "--- gatt_onConnected()");
        try
        {
            try
            {
                deviceName = gatt.getDevice().getName();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            try
            {
                deviceAdress = gatt.getDevice().getAddress();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            try
            {
                deviceAlias = gatt.getDevice().getAlias();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            Logger.logInfo("TytanBT-BTC-Peripheral", "gatt_onConnected() call requestConnectionPriority() deviceName:" + deviceName + "   address:" + deviceAdress + "   alias:" + deviceAlias);
            // Both requests run inside one try, so a failing priority request also skips
            // discoverServices, and the exception is only logged.
            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
            Logger.logInfo("TytanBT-BTC-Peripheral", "gatt_onConnected() call discoverServices()");
            gatt.discoverServices();
        }
        catch(Exception e)
        {
            Logger.logInfo("TytanBT-BTC-Peripheral", "gatt_onConnected()  Exception:" + e.toString());
        }
    }

    /**
     * Handles the client connection dropping. It uses the same address filter as the server side,
     * clears the connection state, disconnects and closes gattRemote, and closes the server.
     */
    static void gattOnDisconnected(BluetoothGatt gatt, int status, int newState)
    {
        Logger.logInfo("TytanBT-BTC-Peripheral", "--- gatt_onDisconnected()");
        try
        {
            if(gatt.getDevice() != null)
            {
                if(gatt.getDevice().getAddress() != null && centralDevice != null)
                {
                    if(centralDevice.getAddress() != null)
                    {
                        if( (gatt.getDevice().getAddress().equalsIgnoreCase(centralDevice.getAddress())) == false)
                        {
                            Logger.logInfo("TytanBT-BTC-Peripheral", "--- gatt_onDisconnected() from other device ...");
                            return;
                        }
                    }
                }
            }
            centralConnected = false;
            connectedCount = 0;
            if(gattRemote != null)
            {
                Logger.logInfo("TytanBT-BTC-Peripheral", "--- gatt_onDisconnected() call gattRemote.close()");
                gattRemote.disconnect();
                gattRemote.close();
            }
            centralDevice = null;
            if(gattServer != null)
            {
                Logger.logInfo("TytanBT-BTC-Peripheral", "--- gatt_onDisconnected() call mGattLocalServer.close()");
                gattServer.clearServices();
                gattServer.close();
                gattServer = null;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Logger.logInfo("TytanBT-BTC-Peripheral", "--- gatt_onDisconnected() Exception: " + e);
        }
    }

    /**
     * Searches the central's services for the Device Name characteristic. After 200 ms it sends
     * the central-kind command and starts the ten-call countdown in backgroundTask. With no
     * services, only a log line is written.
     */
    static void gattOnServicesDiscovered(BluetoothGatt gatt, int status)
    {
        String deviceAdress = "?";

        try
        {
            deviceAdress = gatt.getDevice().getAddress();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        Logger.logInfo("TytanBT-BTC-Peripheral", "gatt_onServicesDiscovered() on device:" + deviceAdress);
        if(gatt.getServices().size() > 0)
        {
            for(BluetoothGattService s : gatt.getServices())
            {
                if(s.getCharacteristics().size() > 0)
                {
                    for(BluetoothGattCharacteristic c : s.getCharacteristics())
                    {
                        Logger.logInfo("TytanBT-BTC-Peripheral", "gatt_onServicesDiscovered() charact. UUID:" + c.getUuid().toString() + describeUuid(c.getUuid().toString()));
                        if(c.getUuid().toString().equalsIgnoreCase(BleUuids.UUID_DEVICE_NAME_CHARACTERISTIC))
                        {
                            Logger.logInfo("TytanBT-BTC-Peripheral", "gatt_onServicesDiscovered() store charactNameUUID");
                            centralNameCharacteristic = c;
                            // break leaves only the inner loop, so later services are still
                            // scanned and the last match wins.
                            break;
                        }
                    }
                }
            }
            // Started whenever at least one service exists, even when no name characteristic was
            // found.
            Thread thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        Thread.sleep(200);
                    } catch(InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    sendGetCentralKind(gatt.getDevice());
                    centralKindTimeout = 10;
                }
            });
            thread.start();
        } else { Logger.logInfo("TytanBT-BTC-Peripheral", "gatt_onServicesDiscovered() gatt.getServices().size() = 0 ..."); }
    }

    /**
     * Stores the central's name, decoded with the platform default charset and trimmed, and clears
     * connecting. A failed status, another characteristic, or an empty or null value leaves
     * centralName and connecting unchanged.
     */
    static void gattOnCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        if(status != BluetoothGatt.GATT_SUCCESS) { Logger.logInfo("TytanBT-BTC-Peripheral", "BluetoothGattCallback onCharacteristicRead() FAIL status: " + status); }
        try
        {
            if(status == BluetoothGatt.GATT_SUCCESS && characteristic.getUuid().toString().equalsIgnoreCase(BleUuids.UUID_DEVICE_NAME_CHARACTERISTIC))
            {
                byte[] bytes = characteristic.getValue();
                if(bytes != null && bytes.length > 0)
                {
                    centralName = new String(bytes);
                    centralName = centralName.trim();
                    Logger.logInfo("TytanBT-BTC-Peripheral", "BluetoothGattCallback onCharacteristicRead() val:" + centralName);
                    connecting = false;
                }
            }
            else Logger.logInfo("TytanBT-BTC-Peripheral", "BluetoothGattCallback onCharacteristicRead() ERROR");
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Logger.logInfo("TytanBT-BTC-Peripheral", "BluetoothGattCallback onCharacteristicRead()  Exception:" + e.toString());
        }
    }

    /**
     * Maps the well-known Bluetooth UUIDs listed below to readable names for log lines. Matching
     * ignores case, unknown UUIDs give an empty string, and a null argument is caught and also
     * gives an empty string.
     */
    public static String describeUuid(String uuid)
    {
        String desc = "";
        try
        {
            if(uuid.equalsIgnoreCase("00002a19-0000-1000-8000-00805f9b34fb"))desc = "Battery Level";
            if(uuid.equalsIgnoreCase("00002a00-0000-1000-8000-00805f9b34fb"))desc = "Device Name";
            if(uuid.equalsIgnoreCase("00002a01-0000-1000-8000-00805f9b34fb"))desc = "Appearance";
            if(uuid.equalsIgnoreCase("00002a04-0000-1000-8000-00805f9b34fb"))desc = "Peripheral Preferred Connection Parameters";
            if(uuid.equalsIgnoreCase("00002aa6-0000-1000-8000-00805f9b34fb"))desc = "Central Address Resolution";
            if(uuid.equalsIgnoreCase("0000180f-0000-1000-8000-00805f9b34fb"))desc = "Battery Service";
            if(uuid.equalsIgnoreCase("00001800-0000-1000-8000-00805f9b34fb"))desc = "Generic Access";
            if(uuid.equalsIgnoreCase("00001801-0000-1000-8000-00805f9b34fb"))desc = "Generic Attribute";
        } catch(Exception e)
        {
            e.printStackTrace();
        }
        return desc;
    }

}
