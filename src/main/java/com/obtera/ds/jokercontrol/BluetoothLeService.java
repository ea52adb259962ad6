/*
 * Runs a background Android service that scans for BLE advertisements, parses their records and
 * passes the results to JokerControlActivity on the UI thread. When an advertisement carries one
 * of four known 128-bit service UUIDs and nothing is connected, the service connects over GATT,
 * discovers the command characteristic, reads the device name and then exchanges 20-byte packets
 * with the peripheral. Scanning runs as a Handler-driven cycle of 10 s scan windows with 500 ms
 * pauses between them. The scan callbacks, the connect thread and the GATT callbacks all share
 * connectionState, bluetoothGatt and tytanCharacteristic, and other classes reach the running
 * service through the static instance field. initialize, which onStartCommand calls, must run
 * before a scan can start; without it startScanTask finds no adapter and only schedules its stop.
 */
package com.obtera.ds.jokercontrol;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.obtera.ds.ble.BlePeripheral;
import com.obtera.ds.ds700app.R;
import com.obtera.ds.tytanbt.MainActivity;
import com.obtera.ds.tytanbt.EditCarFragment;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import blecallbacks.BleScanListener;
import p0.BleUuids;

public class BluetoothLeService extends Service {

    /**
     * Kind code of the peer to connect to, or -1 when there is none.
     * isAdvertisingForConnectToPhone sets it to 2, 4, 5 or 6 depending on which UUID constant
     * matched. Disconnecting resets it to -1, and parseReadCharacteristicData reads it to choose
     * the follow-up command.
     */
    static int connectedPeerKind = -1;

    /**
     * Set true at the end of onStartCommand and false in onDestroy, so the notification is posted
     * only on the first start of each service lifetime.
     */
    public static boolean serviceRunning = false;

    /**
     * Static handle to the running service for other classes; it is set in onStartCommand and
     * cleared in onDestroy.
     */
    public static BluetoothLeService instance = null;

    /**
     * Time in milliseconds of the last tryConnect call that got past the rate limit. Zero means no
     * call yet, and tryConnect skips its 1000 ms check in that case.
     */
    static long lastTryConnectTime = 0;

    /**
     * Connect debounce. tryConnect sets the countdown to 10, and a worker thread subtracts one
     * every 100 ms, so one call blocks new connect matches for about 1 s. A second call inside
     * that window sets the countdown back to 10 and extends the window.
     */
    static boolean connectAttemptPending = false;
    static int connectAttemptCountdown = 0;

    final  boolean ready = true;

    /**
     * Set true in onBind and false in onUnbind.
     */
    boolean bound = false;

    /**
     * Receives raw scan records, bond strings and connection notices. onDestroy nulls it, and
     * every call site checks for null first.
     */
    public  BleScanListener bleScanListener = null;

    /**
     * Name read from the device-name characteristic. It is cleared on disconnect, and isConnected
     * needs it non-null, so a link counts as connected only after the name read completes.
     */
    public String deviceName;

    /**
     * Bound to the looper of the thread that builds the service. Every delayed start and stop of
     * the scan cycle is posted here.
     */
    private Handler mHandler = new Handler();


    /**
     * Each of these labels is exactly ten characters long.
     */
    final String labelBond = "BOND      ";
    final String labelButtons = "BUTTONS   ";
    final String labelRawButtons = "rawBUTTONS";
    final String labelPersConn =   "PERS. CONN";
    final String labelPersStop =   "PERS. STOP";


    boolean mEnabledFlag = false;
    /**
     * True while the scan cycle is meant to run. scanLeDevice uses it to ignore repeated start or
     * stop calls, and stopScanTask schedules the next window only while it is set.
     */
    boolean mScanning = false;


    int retryCount = 0;
    boolean pendingFlag = false;

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Connection returned by the most recent connectGatt call in tryConnect;
     * sendCommandToPeripheral and the packet continuation writes use it.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Command characteristic found during service discovery. It stays null until discovery finds
     * it and is cleared again by disconnectAllDevices.
     */
    BluetoothGattCharacteristic tytanCharacteristic = null;
    private BluetoothManager bluetoothManager;
    /**
     * When set at disconnect, the rescan is delayed 2000 ms instead of 200 ms; the flag is cleared
     * as it is used.
     */
    boolean disconnectRequested = false;



    /**
     * Holds only STATE_DISCONNECTED or STATE_CONNECTED. Scan handlers start a connection only
     * while it is disconnected.
     */
    private int connectionState = 0;
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTED = 2;

    /**
     * Action strings for the broadcasts sent by sendAction and broadcastUpdate; EXTRA_DATA carries
     * the status text.
     */
    private static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    private static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    private static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";







    /**
     * GATT callbacks arrive on a background thread. Connection, service, read, write and
     * notification events go to the handle* methods, and the rest are only logged. That thread is
     * why UI updates further down go through runOnUiThread.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            handleCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            handleCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            handleCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            handleConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            Log.i("DS700APP-Central","BluetoothLeService BluetoothGattCallback onDescriptorRead() ");
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.i("DS700APP-Central","BluetoothLeService BluetoothGattCallback onDescriptorWrite() status:"+status);

        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            Log.i("DS700APP-Central","BluetoothLeService BluetoothGattCallback onMtuChanged()");
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyRead(gatt, txPhy, rxPhy, status);
            Log.i("DS700APP-Central","BluetoothLeService BluetoothGattCallback onPhyRead() ");
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyUpdate(gatt, txPhy, rxPhy, status);
            Log.i("DS700APP-Central","BluetoothLeService BluetoothGattCallback onPhyUpdate() ");
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            Log.i("DS700APP-Central","BluetoothLeService BluetoothGattCallback onReadRemoteRssi() ");
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            Log.i("DS700APP-Central","BluetoothLeService BluetoothGattCallback onReliableWriteCompleted() ");
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            handleServicesDiscovered(gatt, status);
        }
    };

    /**
     * Raw Vector of every gatt that reported STATE_CONNECTED. disconnectAllDevices disconnects,
     * closes and clears all of them.
     */
    Vector connectedGatts = new Vector();

    /**
     * Device-name characteristic found during discovery; reading it drives the rest of the
     * connection setup.
     */
    BluetoothGattCharacteristic deviceNameCharacteristic = null;

    private final IBinder binder = new LocalBinder();

    int scanSetting = 1;

    /**
     * Time of the last console log line for bond or confirm advertisements. Both kinds share it,
     * so together they log at most once per 3000 ms.
     */
    long lastUpdateTime = 0;

    /**
     * Gives in-process clients a direct reference to the running service after binding.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * Each bind restarts the scan cycle; restartScan stops it and starts it again on a worker
     * thread, so this callback returns at once.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.i("DS700APP-Central","BluetoothLeService onBind()");
        bound = true;

        restartScan();



        return binder;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        Log.i("DS700APP-Central","BluetoothLeService onCreate()");

    }


    /**
     * Static references are cleared first so other components stop reaching the service. Then
     * notifications are removed, scanning is stopped along with its queued tasks, and every GATT
     * connection is closed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("DS700APP-Central","BluetoothLeService onDestroy()");

        instance = null;

        serviceRunning = false;

        bleScanListener = null;

        hideNotifications(BluetoothLeService.this);


        scanLeDevice(false);

        disconnectAllDevices();
    }


    @Override
    public void onRebind(Intent intent) {
        Log.i("DS700APP-Central","BluetoothLeService onRebind()");
    } // onRebind end //

    /**
     * initialize runs on every start command. It fetches the adapter again and builds a new
     * scanCallback.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        Log.i("DS700APP-Central","BluetoothLeService onStartCommand()");

        initialize();

        // The notification appears only on the first start and only while MainActivity has an
        // instance.
        if(!serviceRunning) {
            if (MainActivity.instance!= null) {
                Log.i("DS700APP-Central","BluetoothLeService onStartCommand() call showNotification()");
                showNotification(BluetoothLeService.this,getResources().getString(R.string.STR_BLE_NOTIFICATION_TITLE), getResources().getString(R.string.STR_JOKER_CONTROL_NOTIFICATION_TEXT));
            }
        }

        instance = this;
        serviceRunning = true;

        return START_STICKY; // restart service if destroyed//
    } // onStartCommand end //


    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
        Log.i("DS700APP-Central","BluetoothLeService onTaskRemoved()");
    }



    /**
     * Closes every connection when clients unbind, but the scan cycle keeps running. The super
     * call returns false, so the next bind goes through onBind again rather than onRebind.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        Log.i("DS700APP-Central","BluetoothLeService onUnbind()");


        bound = false;

        disconnectAllDevices();

        return super.onUnbind(intent);
    }



    /**
     * Posts one notification under the fixed id 0, so each call replaces the previous one. Tapping
     * it opens JokerControlActivity as a launcher entry, and dismissing it fires a broadcast
     * PendingIntent. Any exception is logged and swallowed.
     */
    static void showNotification(Context context,String title,String text) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder builder = null;

            PendingIntent pendingIntent = null;

            // From API 26 a notification needs a channel. The low-importance channel with
            // vibration off is created only once, the first time it is missing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "jokerBT";
                String channelDescription = "jokerBT";
                if (notificationManager.getNotificationChannel(channelId) == null) {
                    NotificationChannel channel = new NotificationChannel(channelId, channelDescription, NotificationManager.IMPORTANCE_LOW);
                    channel.enableVibration(false);

                    notificationManager.createNotificationChannel(channel);
                }
                builder = new NotificationCompat.Builder(context, channelId);

                Intent jokerControlIntent = new Intent(context, JokerControlActivity.class);
                jokerControlIntent.setAction(Intent.ACTION_MAIN);
                jokerControlIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                jokerControlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                pendingIntent = PendingIntent.getActivity(context, 0, jokerControlIntent, PendingIntent.FLAG_IMMUTABLE);

                builder.setContentTitle(title)
                        .setSmallIcon(R.drawable.ic_notification_small)
                        .setContentText(text)
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setTicker(title + " - " + text);


                // pendingIntent is reassigned to a broadcast intent. That second intent is the one
                // passed to setDeleteIntent below, while the activity intent above goes to setContentIntent.
                Intent notificationIntent = new Intent(context, JokerControlActivity.class);
                pendingIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                // Before API 26 the builder is created without a channel and also gets a large
                // icon.
                builder = new NotificationCompat.Builder(context);
                builder.setSmallIcon(R.drawable.ic_notification_small);
                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.drawable.ic_jc_notification_large));
                builder.setContentTitle(title);
                builder.setContentText(text);
                builder.setTicker(title+" - "+text);
                builder.setAutoCancel(true);

                Intent jokerControlIntent = new Intent(context, JokerControlActivity.class);
                jokerControlIntent.setAction(Intent.ACTION_MAIN);
                jokerControlIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                jokerControlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, jokerControlIntent, PendingIntent.FLAG_IMMUTABLE);

                builder.setContentIntent(resultPendingIntent);


                Intent notificationIntent = new Intent(context, JokerControlActivity.class);
                pendingIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            }

            // The broadcast PendingIntent built last in either branch becomes the delete intent.
            builder.setDeleteIntent(pendingIntent);

            Notification notification = builder.build();
            int notificationId = 0;
            notificationManager.notify(notificationId, notification);

        } catch (Exception e) {
            e.printStackTrace();
            Log.i("DS700APP-Central", "BluetoothLeService showNotification() Exception:" + e.toString());
        }
    }



    /**
     * Cancels every notification this app has posted, not only id 0.
     */
    static void hideNotifications(Context context) {

        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.cancelAll();

        } catch (Exception e) {
            e.printStackTrace();
            Log.i("DS700APP-Central","BluetoothLeService hideNotifications() Exception: " + e.toString());
        }
    }

    /**
     * Returns true for every rssi value.
     */
    boolean isRssiAcceptable(int rssi) {
        boolean result = true;

        return  result;
    }


    /**
     * Runs stop, a 500 ms wait and start on a fresh thread so the caller is not blocked.
     * scanLeDevice then starts the first window on that worker thread, while later windows come
     * from mHandler.
     */
    void restartScan() {
        Log.i("DS700APP-Central","BluetoothLeService restartScan()");

        new Thread(new Runnable() {
            public void run() {
                scanLeDevice(false);

                try
                {
                    Thread.sleep(500);
                }
                catch(InterruptedException e)
                {
                    e.printStackTrace();
                }

                scanLeDevice(true);
            }
        }).start();
    }


    /**
     * Only on API 25 and below does this start scanning 2000 ms after an intentional disconnect.
     * On newer APIs the Handler cycle keeps going because mScanning stays true, so scanning
     * resumes with the next window.
     */
    void scanDelayMoreStart() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            Log.i("DS700APP-Central", "BluetoothLeService scanDelayMoreStart()");
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    scanLeDevice(true);
                }
            }).start();
        }
    }


    /**
     * Same as scanDelayMoreStart but with a 200 ms wait. It is used after an ordinary disconnect
     * or a status 133 failure.
     */
    void scanDelayStart() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            Log.i("DS700APP-Central", "BluetoothLeService scanDelayStart()");
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    scanLeDevice(true);
                }
            }).start();
        }
    }


    //testing only
    boolean parseAdvertisingDebug(byte[] btAdvData, int rssi, String macModule) {

        // The listener gets the raw record first, inside its own try, so an exception in the
        // listener does not stop the parsing below.
        try {
            if (bleScanListener != null) {
                bleScanListener.onScanResult(btAdvData, rssi, macModule);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.i("DS700APP-Central","BluetoothLeService parseAdvertisingDebug() bleScanListener Exception: " + e);
        }

        boolean result = false;

        try {

            final int BLE_GAP_AD_TYPE_128BIT_SERVICE_UUID_COMPLETE = 0x07;
            final int BLE_GAP_AD_TYPE_SERVICE_DATA = 0x16;
            final int BLE_GAP_AD_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

            if (btAdvData != null) {

                if (btAdvData.length > 0) {

                    // The record is a sequence of AD structures, each made of a length byte L, a
                    // type byte and L-1 data bytes. For example, 0x11 0x07 followed by 16 bytes is
                    // one structure with a 16-byte 128-bit UUID.
                    int index = 0;

                    do {

                        // Masking with 0xFF turns the signed byte into the range 0 to 255, so a
                        // length byte of 0x90 reads as 144 and not as -112.
                        int field_length = btAdvData[index++] & (int) 0xFF;

                        int field_name = (int) btAdvData[index++] & (int) 0xFF;

                        // A length of 0 or 1 means no data follows. This also stops the walk at
                        // the zero padding that ends a fixed-size record.
                        if (field_length <= 1) {
                            return (result);
                        }

                        // The copy stops at the end of the record, so a structure that claims more
                        // bytes than remain keeps zeros in its tail.
                        byte[] btAdvField = new byte[field_length - 1];

                        for (int j = 0; j < (field_length - 1) && index < btAdvData.length; j++) {
                            btAdvField[j] = btAdvData[index++];
                        }

                        // UUID
                        if (field_name == BLE_GAP_AD_TYPE_128BIT_SERVICE_UUID_COMPLETE) {

                            // This parser gets the whole record rather than the field, and it
                            // walks every structure again on its own.
                            parseJokerE8DfuAdvertisingData(btAdvData);

                        }

                        // parse Service Data (debug)
                        else if (field_name == BLE_GAP_AD_TYPE_SERVICE_DATA) {

                            // The service-data field is passed without its length and type bytes,
                            // so its first data byte sits at index 0.
                            parseJokerE8DebugData(btAdvField, rssi);

                        }

                        // Manufacturer Data
                        else if (field_name == BLE_GAP_AD_TYPE_MANUFACTURER_SPECIFIC_DATA) {

                            // This also gets the whole record and walks it again to pair the local
                            // name with the manufacturer data.
                            parseManufacturerAdvertisingData(btAdvData);

                        }



                    } while (index < btAdvData.length);

                }


            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.i("DS700APP-Central","BluetoothLeService parseAdvertisingDebug() Exception: " + e.toString());
        }

        return result;
    }



    boolean isAdvertisingForConnectToPhone(byte[] btAdvData) {
        // Returns false while a connect attempt is pending, so the roughly 1 s after tryConnect
        // cannot trigger another connection.
        if ( connectAttemptPending) return false;

        boolean result = false;

        try {

            final int BLE_GAP_AD_TYPE_128BIT_SERVICE_UUID_COMPLETE = 0x07;

            if (btAdvData != null) {


                if (btAdvData.length > 0) {

                    int index = 0;


                    do {

                        int field_length = btAdvData[index++] & (int) (0x00FF);

                        int field_name = (int) btAdvData[index++] & (int) (0x00FF);

                        if (field_length <= 1) {
                            return (result);
                        }

                        byte[] btAdvUUID = new byte[field_length - 1];

                        for (int j = 0; j < (field_length - 1) && index < btAdvData.length; j++) {
                            btAdvUUID[j] = btAdvData[index++];
                        }

                        // UUID
                        if (field_name == BLE_GAP_AD_TYPE_128BIT_SERVICE_UUID_COMPLETE) {

                            boolean isUUIDJokerControl = true;
                            boolean isUUIDSiren = true;
                            boolean isUUIDSensorE7 = true;
                            boolean isUUIDSensorS4 = true;

                            // Each 128-bit UUID field is compared byte by byte against four known
                            // UUIDs, over the length of the field.
                            for(int i = 0; i < btAdvUUID.length; i++) {

                                if((byte) BleUuids.UUID_BYTES_JOKER_CONTROL[i] != btAdvUUID[i]) {
                                    isUUIDJokerControl = false;
                                }

                                if((byte) BleUuids.UUID_BYTES_SIREN[i] != btAdvUUID[i]) {
                                    isUUIDSiren = false;
                                }

                                if((byte) BleUuids.UUID_BYTES_SENSOR_E7[i] != btAdvUUID[i]) {
                                    isUUIDSensorE7 = false;
                                }

                                if((byte) BleUuids.UUID_BYTES_SENSOR_S4[i] != btAdvUUID[i]) {
                                    isUUIDSensorS4 = false;
                                }

                            }


                            // The peer kind is recorded only while the activity exists and reports
                            // being disconnected. If more than one flag were set, the last
                            // assignment would win.
                            if(JokerControlActivity.instance != null && JokerControlActivity.instance.isDisconnected()) {

                                if(isUUIDJokerControl) {
                                    Log.i("DS700APP-Central","isAdvertisingJokerControlForCommands() isUUIDConnectToPhone");
                                    connectedPeerKind = 2;
                                }


                                if(isUUIDSiren) {
                                    Log.i("DS700APP-Central","isAdvertisingJokerControlForCommands() isUUIDSirenConnectToPhone");
                                    connectedPeerKind = 4;
                                }

                                if(isUUIDSensorE7) {
                                    Log.i("DS700APP-Central","isAdvertisingJokerControlForCommands() isUUIDSensorE7ConnectToPhone");
                                    connectedPeerKind = 5;
                                }

                                if(isUUIDSensorS4) {
                                    Log.i("DS700APP-Central","isAdvertisingJokerControlForCommands() isUUIDSensorS4ConnectToPhone");
                                    connectedPeerKind = 6;
                                }


                            }


                            // Returns true at the first UUID field that matches any of the four
                            // UUIDs; later structures are not inspected.
                            if(isUUIDJokerControl || isUUIDSiren || isUUIDSensorE7 || isUUIDSensorS4) {
                                result = true;
                                return(result);
                            }
                        }



                    } while (index < btAdvData.length);

                }

            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.i("DS700APP-Central","isAdvertisingForConnectToPhone() Exception: " + e.toString());
        }

        return result;
    }



    boolean isAdvertisingJokerBond(byte[] btAdvData) {

        try {

            final int BLE_GAP_AD_TYPE_128BIT_SERVICE_UUID_COMPLETE =         0x07;
            final int BLE_GAP_AD_TYPE_MANUFACTURER_SPECIFIC_DATA =           0xFF;

            String sBond = null;

            // Records shorter than 20 bytes are ignored. Unlike the debug walk, a length of 1 is
            // allowed here and gives an empty field.
            if(btAdvData != null && btAdvData.length >= 20) {

                int index = 0;

                int field_name = 0x0000;

                int field_length = 0x0000;

                boolean isUUIDJokerBond = false;

                byte byte1 = 0;


                do {


                    field_length = ((int)btAdvData[index++] & (int)(0xFF));

                    field_name = (int)btAdvData[index++] & (int)(0xFF);

                    if(field_length <= 0) {
                        return false;
                    }

                    byte[] btAdvUUID = new byte[field_length-1];

                    for(int j = 0; j < btAdvUUID.length && index < btAdvData.length; j++) {
                        btAdvUUID[j] = btAdvData[index++];
                    }


                    // UUID
                    if(field_name == BLE_GAP_AD_TYPE_128BIT_SERVICE_UUID_COMPLETE) {

                        if(btAdvUUID.length == 16) {
                            if(btAdvUUID[15] == (byte)0xCA && btAdvUUID[14] == (byte)0xB3 && btAdvUUID[13] == (byte)0x3F && btAdvUUID[12] == (byte)0xA3 && btAdvUUID[11] == (byte)0x41 && btAdvUUID[10] == (byte)0xDC && btAdvUUID[9] == (byte)0x12) {
                                byte1 = btAdvUUID[8];
                            }
                        }

                        if(btAdvUUID.length == 16) {
                            if(btAdvUUID[15] == (byte)0xCA && btAdvUUID[14] == (byte)0xB3 && btAdvUUID[13] == (byte)0x4F && btAdvUUID[12] == (byte)0xA3 && btAdvUUID[11] == (byte)0x41 && btAdvUUID[10] == (byte)0xDC && btAdvUUID[9] == (byte)0x12
                                    && btAdvUUID[8] == (byte)0xB3 && btAdvUUID[7] == (byte)0x09 && btAdvUUID[6] == (byte)0x45  && btAdvUUID[5] == (byte)0x28  && btAdvUUID[4] == (byte)0xA6 && btAdvUUID[3] == (byte)0x14 && btAdvUUID[2] == (byte)0xB7 && btAdvUUID[1] == (byte)0x6C && btAdvUUID[0] == (byte)0xCC) {
                                isUUIDJokerBond = true;
                            }
                        }

                    }

                    // Builds the bond text from the last five bytes of the field in reverse order,
                    // as upper-case hex joined by spaces. A field ending in 0A 0B 0C 0D 0E gives
                    // "0E 0D 0C 0B 0A". A field shorter than five bytes throws, and the outer
                    // catch ends the parse.
                    if(field_name == BLE_GAP_AD_TYPE_MANUFACTURER_SPECIFIC_DATA) {
                        String s = "";

                        for(int i = 0; i < 5; i++) {
                            s += String.format("%02X ",(byte)btAdvUUID[btAdvUUID.length - 1 - i]);
                        }
                        sBond = s.trim();
                    }


                    if(btAdvUUID.length > 5) {
                        try {
                            int bond = btAdvUUID[btAdvUUID.length - 6] & 0xFF;
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            Log.i("DS700APP-Central","BluetoothLeService isAdvertisingJokerBond() Exception1: " + e);
                        }
                    }



                    // The UUID flag and the bond text carry over between structures, so the
                    // listener fires after whichever structure completes the pair. The true result
                    // makes onLeScanResult skip its connect logic.
                    if(isUUIDJokerBond && sBond != null ) {
                        if (bleScanListener != null) {
                            bleScanListener.onScanPeripheralBond(sBond);
                        }
                        return true;
                    }


                } while ( index<btAdvData.length);

            }
        }
        catch (Exception e) {
            Log.i("DS700APP-Central","BluetoothLeService isAdvertisingJokerBond() Exception: " + e);
            e.printStackTrace();
        }

        return false;
    }



    /**
     * Pairs a complete local name equal to "DS-DFU" (case ignored) with the manufacturer data, and
     * separately matches manufacturer data by marker bytes. In both cases the payload goes to
     * JokerControlActivity.handleAdvertisingData with a leading tag byte.
     */
    void parseManufacturerAdvertisingData(byte[] btAdvData) {
        try {
            if(btAdvData != null && btAdvData.length >= 20) {

                int index = 0;

                final int BLE_GAP_AD_TYPE_COMPLETE_LOCAL_NAME = 0x09;
                final int BLE_GAP_AD_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

                int field_name = 0x0000;
                int field_length = 0x0000;

                String debugText = null;
                boolean isDS_DFU = false;

                byte[] bManufacturerData = null;

                do {


                    field_length = ((int) btAdvData[index++] & (int) (0xFF));

                    field_name = (int) btAdvData[index++] & (int) (0xFF);

                    // Unlike parseAdvertisingDebug, a length byte of zero only ends this walk;
                    // there is no return value to report.
                    if (field_length <= 0) {
                        break;
                    }

                    byte[] buf = new byte[field_length - 1];

                    for (int i = 0; i < field_length - 1 && index<btAdvData.length; i++) {
                        buf[i] = btAdvData[index++];

                    }



                    // debugText
                    if (field_name == BLE_GAP_AD_TYPE_COMPLETE_LOCAL_NAME) {
                        debugText = new String(buf).trim();
                        if(debugText.equalsIgnoreCase("DS-DFU")) {
                            isDS_DFU = true;
                        }
                    }

                    // bManufacturerData
                    if (field_name == BLE_GAP_AD_TYPE_MANUFACTURER_SPECIFIC_DATA) {
                        // Keeps a copy of the manufacturer data outside the loop, because buf is
                        // replaced by the next structure.
                        bManufacturerData = new byte[field_length - 1];
                        for (int i = 0; i <= field_length - 2; i++) {
                            bManufacturerData[i] = buf[i];

                        }
                    }

                    // Runs after each structure and fires once both the name and the manufacturer
                    // data have been seen, whichever came first. A 24-byte payload becomes a
                    // 25-byte array with tag 2 at index 0 and the payload at indexes 1 to 24.
                    if (isDS_DFU && bManufacturerData != null) {

                        byte[] copy = new byte[bManufacturerData.length + 1];

                        copy[0] = (byte) 2;
                        for (int i = 0; i < bManufacturerData.length; i++) {
                            copy[i + 1] = bManufacturerData[i];
                        }

                        // The UI thread is reached through MainActivity, but the data goes to
                        // JokerControlActivity; if MainActivity has no instance, nothing is
                        // delivered.
                        if (MainActivity.instance != null) {
                            MainActivity.instance.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (JokerControlActivity.instance != null) {
                                        JokerControlActivity.instance.handleAdvertisingData(copy);
                                    }
                                }
                            });
                        }

                    }


                    // Needs at least 21 bytes so that index 19 exists, plus the two marker bytes.
                    // The payload is sent under tag 5.
                    if (bManufacturerData != null && bManufacturerData.length >= 21 && bManufacturerData[2] == (byte) 0xD5 && bManufacturerData[19] == (byte) 0x06) {

                        byte[] copy = new byte[bManufacturerData.length + 1];

                        copy[0] = (byte) 5;
                        for (int i = 0; i < bManufacturerData.length; i++) {
                            copy[i + 1] = bManufacturerData[i];
                        }

                        if (MainActivity.instance != null) {
                            MainActivity.instance.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (JokerControlActivity.instance != null) {
                                        JokerControlActivity.instance.handleAdvertisingData(copy);
                                    }
                                }
                            });
                        }

                    }


                } while (index < btAdvData.length);

            }

        } catch (Exception e) {
            Log.i("DS700APP-Central","BluetoothLeService parseManufacturerAdvertisingData() Exception: " + e);
            e.printStackTrace();
        }
    }



    /**
     * Takes the service-data field without its header. It accepts only fields of at least 20 bytes
     * that start with 0xE8 0xD5.
     */
    void parseJokerE8DebugData(byte[] bDebugData, int rssi) {
        try {
            if(bDebugData != null && bDebugData.length >= 20) {
                if (bDebugData[0] == (byte) 0xE8 && bDebugData[1] == (byte) 0xD5) {
                    Log.i("DS700APP-Central","BluetoothLeService parseJokerE8DebugData() detect UUID DEBUG, sendBroadcast");
                    // Drops the two marker bytes and puts tag 1 in front. A 22-byte field becomes
                    // 21 bytes: the tag followed by field bytes 2 to 21.
                    final byte[] copy = new byte[bDebugData.length - 2 + 1];
                    copy[0] = (byte)0x01;
                    for (int i = 0; i < bDebugData.length - 2; i++)
                        copy[i + 1] = bDebugData[i + 2];

                    if (JokerControlActivity.instance != null) {
                        JokerControlActivity.instance.runOnUiThread(new Runnable() {
                            public void run() {
                                JokerControlActivity.instance.handleAdvertisingData(copy);
                            }
                        });
                    }
                }
            }
        } catch(Exception e) {
            Log.i("DS700APP-Central","BluetoothLeService parseJokerE8DebugData() Exception: " + e);
            e.printStackTrace();
        }

    }




    /**
     * Walks every structure, sets flags for four UUID patterns and the bond text, and after each
     * structure tells JokerControlActivity about any combination that is complete. Flags and bond
     * text carry over between structures.
     */
    void parseJokerE8DfuAdvertisingData(byte[] btAdvData) {
        try {
            if(btAdvData != null && btAdvData.length >= 20) {

                int index = 0;

                final int BLE_GAP_AD_TYPE_128BIT_SERVICE_UUID_COMPLETE =         0x07;
                final int BLE_GAP_AD_TYPE_MANUFACTURER_SPECIFIC_DATA =           0xFF;

                int field_name = 0x0000;
                int field_length = 0x0000;

                String sBond = null;

                byte confirmValue = (byte)0xFF;

                boolean isUUIDJokerControl = false;
                boolean isUUIDJokerBond = false;
                boolean isUUIDJokerControlDebugData = false;
                boolean isUUIDJokerConfirmData = false;

                do {


                    field_length = ((int)btAdvData[index++] & (int)(0xFF));

                    field_name = (int)btAdvData[index++] & (int)(0xFF);

                    if(field_length <= 0) {
                        break;
                    }

                    byte[] buf = new byte[field_length-1];

                    for(int i = 0; i < field_length-1 && index<btAdvData.length; i++) {
                        buf[i] = btAdvData[index++];
                    }


                    // UUID
                    if(field_name == BLE_GAP_AD_TYPE_128BIT_SERVICE_UUID_COMPLETE) {

                        // Only bytes 8 to 15 are compared here, so this flag matches every UUID
                        // that shares those eight bytes.
                        if(buf.length == 16) {
                            if(buf[15] == (byte)0xCA && buf[14] == (byte)0xB3 && buf[13] == (byte)0x3F && buf[12] == (byte)0xA3 && buf[11] == (byte)0x41 && buf[10] == (byte)0xDC && buf[9] == (byte)0x12
                                    && buf[8] == (byte)0xB3 ) {
                                isUUIDJokerControl = true;
                            }
                        }


                        if(buf.length == 16) {
                            if(buf[15] == (byte)0xCA && buf[14] == (byte)0xB3 && buf[13] == (byte)0x4F && buf[12] == (byte)0xA3 && buf[11] == (byte)0x41 && buf[10] == (byte)0xDC && buf[9] == (byte)0x12
                                    && buf[8] == (byte)0xB3 && buf[7] == (byte)0x09 && buf[6] == (byte)0x45  && buf[5] == (byte)0x28  && buf[4] == (byte)0xA6 && buf[3] == (byte)0x14 && buf[2] == (byte)0xB7 && buf[1] == (byte)0x6C && buf[0] == (byte)0xCC) {
                                isUUIDJokerBond= true;
                            }
                        }

                        if(buf.length == 16) {
                            if(buf[15] == (byte)0xCA && buf[14] == (byte)0xB3 && buf[13] == (byte)0x4F && buf[12] == (byte)0xA4 && buf[11] == (byte)0x41 && buf[10] == (byte)0xDC && buf[9] == (byte)0x12
                                    && buf[8] == (byte)0xB3 && buf[7] == (byte)0x09 && buf[6] == (byte)0x45  && buf[5] == (byte)0x28  && buf[4] == (byte)0xA6 && buf[3] == (byte)0x14 && buf[2] == (byte)0xB7 && buf[1] == (byte)0x6B && buf[0] == (byte)0xBB) {
                                isUUIDJokerControlDebugData= true;
                            }
                        }

                        if(buf.length == 16) {
                            // The confirm UUID compares bytes 1 to 15. Byte 0 is free and carries
                            // the confirm value, which is captured into confirmValue.
                            if(buf[15] == (byte)0xCA && buf[14] == (byte)0xCA && buf[13] == (byte)0x3F && buf[12] == (byte)0xA3 && buf[11] == (byte)0x41 && buf[10] == (byte)0xDC && buf[9] == (byte)0x12
                                    && buf[8] == (byte)0xB3 && buf[7] == (byte)0x09 && buf[6] == (byte)0x45  && buf[5] == (byte)0x28  && buf[4] == (byte)0xA6 && buf[3] == (byte)0x14 && buf[2] == (byte)0xB7 && buf[1] == (byte)0x7C) {
                                isUUIDJokerConfirmData= true;
                                confirmValue = buf[0];
                            }
                        }
                    }

                    // Builds the same reversed five-byte hex text as isAdvertisingJokerBond. A
                    // 22-byte field gets an extra log line.
                    if(field_name == BLE_GAP_AD_TYPE_MANUFACTURER_SPECIFIC_DATA) {
                        String s = "";

                        for(int i = 0; i < 5; i++) {
                            s += String.format("%02X ",(byte)buf[buf.length - 1 - i]);
                        }
                        sBond = s.trim();

                        if(buf.length == 22) {
                            Log.i("DS700APP-Central","BluetoothLeService parseJokerE8DsSerializationAndBondAndCommandConfirm() found BLE_GAP_AD_TYPE_MANUFACTURER_SPECIFIC_DATA");
                        }

                    }

                    // bond digit, 0xFF when not available
                    int bond = 0xFF;

                    // The length check keeps index length-6 at zero or above. Values from 48
                    // upward have 48 subtracted, which turns an ASCII digit into its number: '3'
                    // (51) gives 3.
                    if(buf.length >  5) {
                        try {
                            bond = buf[buf.length - 6] & 0xFF;
                            if(bond != 0xFF && bond >= 48) {
                                bond -= 48;
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            Log.i("DS700APP-Central","BluetoothLeService parseJokerE8DsSerialization() Exception: " + e);
                            bond = 0xFF;
                        }
                    }


                    // bond comes from the structure read in this pass, which is the field whose
                    // processing completes the condition.
                    if(isUUIDJokerControl && sBond != null) {
                        if(MainActivity.instance != null) {
                            final String text = sBond;
                            final int code = bond;
                            // The UI update is posted through MainActivity and the values are
                            // copied into finals for the Runnable. updateJokerEntry receives the
                            // text, the code 3 and the bond value.
                            MainActivity.instance.runOnUiThread(new Runnable()  {
                                public void run() {
                                    if(JokerControlActivity.instance != null) {
                                        JokerControlActivity.instance.updateJokerEntry(text, 3, code);
                                    }
                                }
                            });
                        }
                    }


                    // The bond UUID and the debug UUID both lead to the same update with code 4.
                    if((isUUIDJokerBond || isUUIDJokerControlDebugData) && sBond != null) {
                        if(MainActivity.instance != null) {
                            final String text = sBond;
                            final int code = bond;
                            MainActivity.instance.runOnUiThread(new Runnable()  {
                                public void run() {
                                    if(JokerControlActivity.instance != null) {
                                        JokerControlActivity.instance.updateJokerEntry(text, 4,  code);

                                        long t = System.currentTimeMillis();
                                        // Log lines are throttled through the shared
                                        // lastUpdateTime. A bond line at t=10000 ms holds back
                                        // confirm lines until after t=13000 ms.
                                        if(t-lastUpdateTime > 3000) {
                                            lastUpdateTime = t;
                                            JokerControlActivity.instance.logToConsole("BOND DSserialization: "+text);
                                        }

                                    }

                                }
                            });

                        }
                    }

                    if(isUUIDJokerConfirmData && sBond != null) {
                        if(MainActivity.instance != null) {
                            final String text = sBond;
                            final byte confirm = confirmValue;
                            MainActivity.instance.runOnUiThread(new Runnable()  {
                                public void run() {
                                    if(JokerControlActivity.instance != null) {
                                        // Casting the byte to int extends its sign, so a confirm
                                        // byte of 0x80 arrives as -128 and 0xFF arrives as -1.
                                        JokerControlActivity.instance.showPopupJokerBond(text, (int)confirm);

                                        long t = System.currentTimeMillis();
                                        if(t-lastUpdateTime > 3000) {
                                            lastUpdateTime = t;
                                            JokerControlActivity.instance.logToConsole("CONFIRM:"+(int)confirm+" DSserialization: "+text);
                                        }

                                    }

                                }
                            });

                        }
                    }

                } while ( index<btAdvData.length);

            }

        } catch (Exception e) {
            Log.i("DS700APP-Central","BluetoothLeService parseJokerE8DFUAdvertisingData() Exception: " + e);
            e.printStackTrace();
        }

    }




    //---------------------------


    public void readCharacteristic(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {

        Log.i("DS700APP-Central","BluetoothLeService readCharacteristic()");


        if (bluetoothManager == null) {
            Log.i("DS700APP-Central","BluetoothLeService readCharacteristic()  mBluetoothManager == null");
            return;
        }

        if (bluetoothAdapter == null) {
            Log.i("DS700APP-Central","BluetoothLeService readCharacteristic() - BluetoothAdapter not initialized");
            return;
        }



        boolean result = gatt.readCharacteristic(characteristic);

        Log.i("DS700APP-Central","BluetoothLeService readCharacteristic() readCharacteristic:"+result);

        if (!result) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(500);

                        Log.i("DS700APP-Central","BluetoothLeService readCharacteristic() in Thread readCharacteristic::"+gatt.readCharacteristic(characteristic));
                    }
                    catch(InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }


    }


    /**
     * The notified value is not used here. Each notification starts a read instead, and the data
     * then goes through handleCharacteristicRead.
     */
    public void handleCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Log.i("DS700APP-Central","BluetoothLeService gatt_onCharacteristicChanged() ");

        readCharacteristic(gatt, characteristic);
    }


    /**
     * The device-name read continues the connection setup. All other characteristics, both command
     * UUIDs included, go to parseReadCharacteristicData in the same way.
     */
    public void handleCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        Log.i("DS700APP-Central","BluetoothLeService gatt_onCharacteristicRead() UUID:" + characteristic.getUuid().toString());


        if (characteristic.getUuid().toString().equalsIgnoreCase(BleUuids.UUID_DEVICE_NAME_CHARACTERISTIC))
        {
            try {
                //read the Name from the device
                String name = new String(characteristic.getValue());
                // deviceName becomes non-null here, and from this point isConnected can return
                // true.
                deviceName = name;
                if (JokerControlActivity.instance != null) {
                    JokerControlActivity.instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JokerControlActivity.instance.updateConnectedDeviceInfo();
                        }
                    });
                }

                // Writes 01 00 to the configuration descriptor, the standard BLE value that
                // enables notifications. The write starts only after the name read finishes, so
                // two GATT operations are never issued at the same time.
                writeDescriptor(new byte[]{(byte) 0x01, (byte) 0x00}, gatt, tytanCharacteristic);

                Log.i("DS700APP-Central", "BluetoothLeService gatt_onCharacteristicRead() try set device name:" + name);

                // Puts the read name on the system device record as its alias, using reflection.
                setDeviceAlias(gatt.getDevice(), name);



            } catch (Exception e) {
                e.printStackTrace();
                Log.i("DS700APP-Central", "gatt_onCharacteristicRead Exception: " + e.toString());
            }
        }
        else if (characteristic.getUuid().toString().equalsIgnoreCase(BleUuids.UUID_TYTAN_CHARACTERISTIC))
        {
            Log.i("DS700APP-Central","BluetoothLeService gatt_onCharacteristicRead() UUID_TYTAN_CHARACTERISTIC");


            parseReadCharacteristicData(characteristic.getValue(), gatt, characteristic);
        }
        else if (characteristic.getUuid().toString().equalsIgnoreCase(BleUuids.UUID_TYTAN_CHARACTERISTIC_S4))
        {
            Log.i("DS700APP-Central","BluetoothLeService gatt_onCharacteristicRead() UUID_TYTAN_CHARACTERISTIC_S4");


            parseReadCharacteristicData(characteristic.getValue(), gatt, characteristic);
        }
        else
        {
            Log.i("DS700APP-Central","BluetoothLeService gatt_onCharacteristicRead() other UUID_CHARACTERISTIC...");

            parseReadCharacteristicData(characteristic.getValue(), gatt, characteristic);
        }
    }



    /**
     * Logs the packet as hex and then handles only packets of exactly 20 bytes. The first byte
     * selects the packet type, and every recognised type clears alarmArmed.
     */
    void parseReadCharacteristicData(byte[] data, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        Log.i("DS700APP-Central","BluetoothLeService parseReadCharacteristicData()");

        if (data != null) {
            String buffer = "";

            for (int i = 0; i < data.length; i++) buffer += String.format("%02X", data[i]) + " ";


            Log.i("DS700APP-Central","received data length:" + data.length + "   data: [" + buffer + "]");


            if(data != null && data.length == 20) {


                // Confirm packet: byte 1 is the confirm code, and bytes 2 to 5 are formatted as
                // space-separated hex for the activity.
                if(data[0] == (byte) 0xC0) {
                    Log.i("DS700APP-Central","received PHONE_DATA_ID_CONFIRM");

                    JokerControlActivity.alarmArmed = false;

                    if (JokerControlActivity.instance != null) {
                        final int confirmByte = data[1] & 0xFF;
                        final String text = String.format("%02X",data[2]) + " " + String.format("%02X",data[3]) + " " + String.format("%02X",data[4]) + " " + String.format("%02X",data[5]) + " ";
                        JokerControlActivity.instance.runOnUiThread(new Runnable() {
                            public void run() {

                                JokerControlActivity.instance.parseConfirmResponse(confirmByte, text);
                            }
                        });
                    }


                }

                else if(data[0] == (byte) 0xDE) {

                    Log.i("DS700APP-Central","received PHONE_DATA_ID_DEBUG");

                    JokerControlActivity.alarmArmed = false;

                    // Debug packets come in a series. A second byte other than 0xFF asks for the
                    // next packet, and 0xFF marks the last one. The request goes through the
                    // bluetoothGatt field and tytanCharacteristic.
                    if(data[1] != (byte) 0xFF) {
                        Log.i("DS700APP-Central","BluetoothLeService parseReadCharacteristicData()  write characteristic debug next packet");
                        writeCharacteristic(JokerControlActivity.CMD_DEBUG_NEXT, bluetoothGatt,  tytanCharacteristic);
                    }
                    else {
                        Log.i("DS700APP-Central","BluetoothLeService parseReadCharacteristicData()  debug packets end");
                    }


                    if(JokerControlActivity.instance != null) {
                        JokerControlActivity.instance.runOnUiThread(new Runnable() {
                            public void run() {

                                JokerControlActivity.instance.parseJokerE8BLEDebugData(data);
                            }
                        });
                    }

                }
                else if(data[0] == (byte) 0x55) {

                    Log.i("DS700APP-Central","received PHONE_DATA_ID_STATUS");

                    JokerControlActivity.alarmArmed = false;


                    // Status packets follow the same series rule: 55 00 ... leads to writing
                    // CMD_STATUS_NEXT, and 55 FF ... ends the series.
                    if(data[1] != (byte) 0xFF) {
                        Log.i("DS700APP-Central","BluetoothLeService parseReadCharacteristicData()  write characteristic status next packet");
                        writeCharacteristic(JokerControlActivity.CMD_STATUS_NEXT, bluetoothGatt,  tytanCharacteristic);
                    }
                    else {
                        Log.i("DS700APP-Central","BluetoothLeService parseReadCharacteristicData()  status packets end");
                    }



                    if(JokerControlActivity.instance != null) {
                        JokerControlActivity.instance.runOnUiThread(new Runnable() {
                            public void run() {
                                JokerControlActivity.instance.parsePeripheralStatusData(data);
                            }
                        });
                    }

                }
                else if(data[0] == (byte) 0x57) {

                    Log.i("DS700APP-Central","received PHONE_DATA_ID_PEER_CONFIG");

                    JokerControlActivity.alarmArmed = false;

                    // Unlike the branches above, the config and clear-flash handlers run directly
                    // on the GATT callback thread.
                    if(JokerControlActivity.instance != null) {
                        JokerControlActivity.instance.parsePeripheralConfig(data);
                    }

                }

                else if(data[0] == (byte) 0x8B) {

                    Log.i("DS700APP-Central","received PHONE_DATA_CONFIRM_CLERA_FLASH");

                    JokerControlActivity.alarmArmed = false;

                    if(JokerControlActivity.instance != null) {
                        JokerControlActivity.instance.parseClearFlash(data);
                    }

                }

                else if(data[0] == (byte) 0x43 && data[1] == (byte) 0x34) {


                    Log.i("DS700APP-Central","received commandPersistentConnection " + "connectedPeerKind:" + connectedPeerKind);


                    // After the persistent-connection packet, kind 6 sets jokerPreferred and asks
                    // for info; every other kind asks for the peer config.
                    if(connectedPeerKind == 6) {
                        Log.i("DS700APP-Central","BluetoothLeService send BLE_COMMAND_STATUS");

                        JokerControlActivity.jokerPreferred = true;

                        sendCommandToPeripheral(JokerControlActivity.CMD_INFO);
                    }
                    else {
                        Log.i("DS700APP-Central","BluetoothLeService send BLE_COMMAND_GET_PEER_CONFIG");
                        sendCommandToPeripheral(JokerControlActivity.CMD_GET_PEER_CONFIG);
                    }


                    // The listener hears about the connection only for kinds -1, 0 and 2.
                    if(connectedPeerKind == 0  || connectedPeerKind == 2 || connectedPeerKind ==  -1) {
                        Log.i("DS700APP-Central","BluetoothLeService parseReadCharacteristicData() call broadcastUpdate(..., \"commandPersistentConnection\")");

                        if (bleScanListener != null) {
                            bleScanListener.onPeripheralConnected(connectedPeerKind);
                        }
                    }


                }
            }

        }

    }


    /**
     * Completion is only logged; no code waits for a write to finish before issuing the next
     * operation.
     */
    void handleCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.i("DS700APP-Central","BluetoothLeService gatt_onCharacteristicWrite() status:"+status);

    }


    /**
     * Sets the value on each descriptor with the UUID_DESCRIPTOR UUID and queues its write. If
     * gatt or the characteristic is still null, the call logs and returns without writing.
     */
    public void writeDescriptor(byte[] bytes, BluetoothGatt gatt, BluetoothGattCharacteristic tytanCharact) {

        Log.i("DS700APP-Central","BluetoothLeService writeDescriptor()");

        if(tytanCharact == null || gatt == null) {
            Log.i("DS700APP-Central","BluetoothLeService writeDescriptor() characteristic == null || gatt == null");
            return;
        }



        boolean foundDescriptor = false;

        for (BluetoothGattDescriptor descriptor : tytanCharact.getDescriptors()) {

            if(descriptor.getUuid().toString().equalsIgnoreCase(BleUuids.UUID_DESCRIPTOR)) {
                boolean setResult = descriptor.setValue(bytes);

                boolean writeResult = gatt.writeDescriptor(descriptor);

                Log.i("DS700APP-Central","desc " + descriptor.getUuid().toString() + "   set value:" + setResult +  "   write:" + writeResult );

                foundDescriptor = true;
            }


        }
        Log.i("DS700APP-Central","isFoundDescriptor:"+foundDescriptor );

    }


    /**
     * Both the local set and the queued write report only through the log. A refused write is not
     * retried, unlike readCharacteristic.
     */
    public void writeCharacteristic(byte[] bytes, BluetoothGatt gatt, BluetoothGattCharacteristic tytanCharact) {

        if (gatt == null) {
            Log.i("DS700APP-Central","BluetoothLeService writeCharacteristic() - gatt == null");
            return;
        }

        if(tytanCharact == null) {
            Log.i("DS700APP-Central","BluetoothLeService writeCharacteristic() characteristic == null");
            return;
        }


        boolean setResult = tytanCharact.setValue(bytes);

        boolean writeResult = gatt.writeCharacteristic(tytanCharact);

        Log.i("DS700APP-Central","writeTytanCharacteristic() " + tytanCharact.getUuid().toString() + "   set value:" + setResult +  "   write:" + writeResult );
    }






    /**
     * Sends to the current connection only after discovery has found the command characteristic.
     * Before that, or after disconnectAllDevices, commands are logged and dropped.
     */
    public void sendCommandToPeripheral(byte[] bCommand) {

        try {

            if(bluetoothGatt != null && tytanCharacteristic != null && bCommand != null) {

                writeCharacteristic(bCommand, bluetoothGatt,  tytanCharacteristic);

            }
            else {
                Log.i("DS700APP-Central","BluetoothLeService sendCommandToPeripheral() mBluetoothGatt != null && tytanCharact != null && bCommand != null, not send...");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.i("DS700APP-Central","BluetoothLeService sendCommandToJoker() Exception: " + e.toString());
        }

    }




    /**
     * The manager is fetched once, but the adapter is fetched and the scan callback rebuilt on
     * every call. Returns false if either Bluetooth object is unavailable; it still returns true
     * on old APIs where no scanCallback is built.
     */
    public boolean initialize() {

        Log.i("DS700APP-Central","BluetoothLeService initialize() Android API: "+Build.VERSION.SDK_INT);


        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.i("DS700APP-Central","BluetoothLeService - Unable to initialize BluetoothManager.");
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.i("DS700APP-Central","BluetoothLeService - Unable to obtain a BluetoothAdapter.");
            return false;
        }

        initScanCallback();

        return true;
    }



    /**
     * Starts or stops the repeating scan cycle, and repeated calls in the same direction do
     * nothing.
     */
    @SuppressLint("MissingPermission")
    public void scanLeDevice(final boolean enable) {
        Log.i("DS700APP-Central","BluetoothLeService scanLeDevice(): " + enable);


        try {
        if (enable) {
            if(mScanning) {
                Log.i("DS700APP-Central","BluetoothLeService scanLeDevice() scanning already started ");
                return;
            }
            // The flag is set before the first window starts, so stopScanTask sees it and
            // schedules the next window.
            mScanning = true;
            startScanTask.run();
        }
        else {
            if(!mScanning) {
                Log.i("DS700APP-Central","BluetoothLeService scanLeDevice() scanning already stopped ");
                return;
            }
            // The flag is cleared before stopScanTask runs, so that stop does not schedule another
            // start.
            mScanning = false;
            // Queued start and stop tasks of the running cycle are dropped, so a restart does not
            // leave a second cycle running.
            mHandler.removeCallbacks(startScanTask);
            mHandler.removeCallbacks(stopScanTask);
            stopScanTask.run();
        }
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.i("DS700APP-Central","BluetoothLeService scanLeDevice() Exception:" + e.toString());
        }
    }

    /**
     * Opens a scan window and schedules its end. A cycle runs as start at 0 s, stop at 10 s, start
     * again at 10.5 s, and so on.
     */
    private Runnable startScanTask = new Runnable() {
        @SuppressLint("MissingPermission")
        public void run() {

            Log.i("DS700APP-Central", "BluetoothLeService startScan.run()");

            try {


                // The stop is posted before any call that can throw, so the cycle goes on even if
                // starting the scan fails.
                mHandler.postDelayed(stopScanTask, 10000);

                if (bluetoothAdapter != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
                        // Non-legacy mode also reports extended advertisements. Low latency with
                        // no report delay delivers each result as soon as it arrives.
                        settingsBuilder.setLegacy(false);
                        settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                        settingsBuilder.setReportDelay(0);
                        ScanSettings settings = settingsBuilder.build();

                        // An empty filter list matches every advertisement; all selection is done
                        // in code on the results.
                        List<ScanFilter> filters = new ArrayList<ScanFilter>();
                        bluetoothAdapter.getBluetoothLeScanner().startScan(filters, settings, scanCallback);
                    } else {
                        Log.i("DS700APP-Central", "BluetoothLeService startScan.run() old status: " + bluetoothAdapter.startLeScan(leScanCallback));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("DS700APP-Central", "BluetoothLeService stopScan.run() Exception:" + e.toString());
            }

        }
    };

    /**
     * Ends a scan window and schedules the next start 500 ms later, but only while mScanning is
     * still set.
     */
    private Runnable stopScanTask = new Runnable() {
        @SuppressLint("MissingPermission")
        public void run() {

            Log.i("DS700APP-Central", "BluetoothLeService stopScan.run()");
            try {
                if (mScanning) {
                    mHandler.postDelayed(startScanTask, 500);
                }

                if (bluetoothAdapter != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                    } else {
                        Log.i("DS700APP-Central", "BluetoothLeService stopScan.run()");
                        bluetoothAdapter.stopLeScan(leScanCallback);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("DS700APP-Central", "BluetoothLeService stopScan.run() Exception:" + e.toString());
            }
        }
    };

    private BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi,byte[] scanRecord) {
                    handleLeScan(device, rssi,scanRecord);
                }
            };



    /**
     * One-second gate for the old-API scan path: only one record per second is handled.
     */
    boolean callbackBusy = false;



    /**
     * Handles legacy scan results on API levels below 26.
     */
    void handleLeScan(final BluetoothDevice device, final int rssi,byte[] scanRecord) {

        if(callbackBusy) {
            return;
        }
        // The flag is set before the reset thread starts and is cleared after 1000 ms, so records
        // arriving in between are dropped.
        callbackBusy = true;
        new Thread(new Runnable() {
            public void run() {
                try
                {
                    Thread.sleep(1000);
                }
                catch(InterruptedException e)
                {
                    e.printStackTrace();
                }
                callbackBusy = false;
            }
        }).start();


        try {

            // While the activity is connecting, records weaker than -45 dBm are dropped: -60 is
            // ignored and -40 goes on.
            if (JokerControlActivity.connecting && rssi < -45) {
                return;
            }


            String peerAddress = null;

            try {
                if (device != null) peerAddress = device.getAddress();
            } catch (Exception e) {
                e.printStackTrace();
            }

            parseAdvertisingDebug(scanRecord, rssi, peerAddress);


            // Connects only while nothing is connected and the activity exists and reports
            // disconnected. This path does not run the bond check that onLeScanResult runs.
            if (isAdvertisingForConnectToPhone(scanRecord)) {

                if (connectionState == STATE_DISCONNECTED) {

                    if (JokerControlActivity.instance == null) {
                        return;
                    }

                    JokerControlActivity.instance.runOnUiThread(new Runnable() {
                        public void run() {
                            if (JokerControlActivity.instance != null) {
                                JokerControlActivity.instance.showRSSIIndicator(rssi);
                            }
                        }
                    });

                    if (isRssiAcceptable(rssi) && JokerControlActivity.instance.isDisconnected()) {
                        tryConnect(device.getAddress(), device);
                    } else {
                        Log.i("DS700APP-Central", "BluetoothLeService cb_onLeScan()  connect UUID OK, RSSI too  low:" + rssi);
                    }
                } else {
                    Log.i("DS700APP-Central", "BluetoothLeService cb_onLeScan()  connect UUID OK, mConnectionState != STATE_DISCONNECTED:" + connectionState);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.i("DS700APP-Central", "cb_onLeScan() Exception: " + e.toString());
        }

    }




    /**
     * Scan callback for API 26 and later; it stays null on older APIs.
     */
    private ScanCallback scanCallback;

    /**
     * Builds a new ScanCallback on each call and returns false below API 26. Both single and
     * batched results go to onLeScanResult.
     */
    boolean initScanCallback() {
        boolean result = true;


        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Log.i("DS700APP-Central", "BluetoothLeService initScanCallbackNew()");
            scanCallback = new ScanCallback() {
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    Log.i("DS700APP-Central", "BluetoothLeService onBatchScanResults() results.size():" + results.size());

                    if (results.size() > 0) {
                        // Each batched result is handled like a single result with callbackType 0.
                        for (ScanResult result : results) {
                            onLeScanResult(0, result);
                        }
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    Log.i("DS700APP-Central", "BluetoothLeService ScanCallback onScanFailed error:");
                    String seError;

                    try {
                        if (JokerControlActivity.instance != null)
                            Toast.makeText(JokerControlActivity.instance, R.string.STR_JOKER_CONTROL_BLE_SCAN_FAILED, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Known failure codes are named in the log; an unknown code returns after the
                    // toast without logging a name.
                    switch (errorCode) {
                        case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                            seError = "SCAN_FAILED_ALREADY_STARTED";
                            break;
                        case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                            seError = "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED";
                            break;
                        case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                            seError = "SCAN_FAILED_FEATURE_UNSUPPORTED";
                            break;
                        case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                            seError = "SCAN_FAILED_INTERNAL_ERROR";
                            break;
                        default:
                            return;
                    }

                    Log.i("DS700APP-Central", seError);

                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    onLeScanResult(callbackType, result);
                }
            };
        }
        else {
            Log.i("DS700APP-Central","BluetoothLeService initScanCallbackNew() - - - - - - -  too old device API - - - - - - - ");
            result = false;
        }

        return result;
    }




    /**
     * Resets connection state first and then disconnects and closes each stored gatt. The current
     * gatt and characteristic are dropped last, so sendCommandToPeripheral stops sending.
     */
    void disconnectAllDevices() {
            Log.i("DS700APP-Central", "BluetoothLeService disconnectAllDevices()");
            try {
                connectionState = STATE_DISCONNECTED;
                connectedPeerKind = -1;
                if (connectedGatts != null) {
                    Log.i("DS700APP-Central", "BluetoothLeService disconnectAllDevices() vConnectedGatt.size():" + connectedGatts.size());
                    for (Object obj : connectedGatts) {
                        BluetoothGatt gatt = (BluetoothGatt) obj;
                        gatt.disconnect();
                        gatt.close();
                    }
                }
                connectedGatts.clear();
                bluetoothGatt = null;
                tytanCharacteristic = null;
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("DS700APP-Central", "BluetoothLeService disconnectAllDevices() Exception: " + e.toString());
            }
    }





    /**
     * Handles scan results on API 26 and later: debug parsing, then the bond check, then the
     * connect decision. This path has no one-second gate and no -45 dBm cut-off.
     */
    void onLeScanResult(int callbackType, ScanResult result) {

        try {
            String peerAddress = null;

            if (result.getDevice() != null)
                peerAddress = result.getDevice().getAddress();

            ScanRecord scanRecord = result.getScanRecord();

            parseAdvertisingDebug(scanRecord.getBytes(), result.getRssi(), peerAddress);

            // Bond advertisements are reported to the listener and never lead to a connection.
            if (isAdvertisingJokerBond(scanRecord.getBytes())) {
                return;
            }

            if (isAdvertisingForConnectToPhone(scanRecord.getBytes()) && connectionState == STATE_DISCONNECTED) {

                if (JokerControlActivity.instance != null) {
                    final int rssi = result.getRssi();
                    JokerControlActivity.instance.runOnUiThread(new Runnable() {
                        public void run() {
                            JokerControlActivity.instance.showRSSIIndicator(rssi);
                        }
                    });
                }

                Log.i("DS700APP-Central", "BluetoothLeService cb_onLeScanNew()  connectedPeerKind:" + connectedPeerKind);

                // When the activity exists, its disconnected state decides; otherwise
                // EditCarFragment's state decides, so a connection can start without the control
                // activity.
                if (JokerControlActivity.instance != null) {
                    if (isRssiAcceptable(result.getRssi()) && JokerControlActivity.instance.isDisconnected()) {
                        tryConnect(result.getDevice().getAddress(), result.getDevice());
                    } else {
                        Log.i("DS700APP-Central","BluetoothLeService cb_onLeScanNew()  connect UUID OK, RSSI too low:" + result.getRssi() + " or connect disallowed ...");
                    }
                } else {
                    if (isRssiAcceptable(result.getRssi()) && EditCarFragment.isBleDisconnected()) {
                        tryConnect(result.getDevice().getAddress(), result.getDevice());
                    } else {
                        Log.i("DS700APP-Central","BluetoothLeService cb_onLeScanNew()  connect UUID OK, RSSI too low:" + result.getRssi() + " or connect disallowed ...");
                    }

                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.i("DS700APP-Central", "cb_onLeScanNew() Exception:" + e.toString());
        }
    }




    /**
     * True only after the GATT link is up and the device-name read has completed.
     */
    public boolean isConnected() {
        boolean result = false;

        if (connectionState == STATE_CONNECTED && deviceName != null) result = true;

        return result;
    }



    /**
     * Starts a GATT connection on a worker thread and returns true as soon as that thread is
     * started, before the result is known. The connection outcome arrives in
     * handleConnectionStateChange.
     */
    public boolean tryConnect(final String peerAddress,final BluetoothDevice mDevice) {

        Log.i("DS700APP-Central","BluetoothLeService tryConnect()");

        long current = System.currentTimeMillis();

        // Calls less than 1000 ms apart are refused. With calls at t=5000 and t=5600 the second is
        // rejected, while one at t=6100 would be accepted.
        if(lastTryConnectTime > 0) {
            if(current - lastTryConnectTime < 1000) {
                return false;
            }
        }

        // The time is stored before the null checks, so even a call rejected for a missing adapter
        // or address starts a new 1 s window.
        lastTryConnectTime = current;

        if (bluetoothAdapter == null || peerAddress == null) {
            Log.i("DS700APP-Central","BluetoothLeService - BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Refills the debounce counter, and only the first call starts the countdown thread. Later
        // calls within the window just refill it to 10.
        connectAttemptCountdown = 10;

        if(!connectAttemptPending) {
            connectAttemptPending = true;
            new Thread(new Runnable() {
                public void run() {

                    do {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        connectAttemptCountdown--;
                    } while(connectAttemptCountdown > 0);

                    connectAttemptPending = false;
                }
            }).start();
        }




        // getRemoteDevice accepts only upper-case MAC addresses, which is why the address is
        // upper-cased. The device found here is only checked for existence; the connection uses
        // mDevice.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(peerAddress.toUpperCase());

        if (device == null) {
            Log.i("DS700APP-Central","BluetoothLeService tryConnect() - Device not found.  Unable to tryConnect.");
            return false;
        }


        new Thread(new Runnable() {
            public void run() {

                try {
                    Log.i("DS700APP-Central", "BluetoothLeService tryConnect() in Thread - call stopScan()");

                    // Scanning is stopped before connecting. mScanning stays true, so the Handler
                    // cycle starts the next window on schedule.
                    bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    Log.i("DS700APP-Central","BluetoothLeService tryConnect() in Thread - call stopScan() Exception:"+e);
                }

                try
                {


                    Log.i("DS700APP-Central", "BluetoothLeService tryConnect() in Thread - Trying to create a new connection.");


                    // autoConnect false requests a direct, one-time connection attempt. The result
                    // is stored in the shared field from this worker thread.
                    bluetoothGatt = mDevice.connectGatt(BluetoothLeService.this, false, gattCallback);

                    if (bluetoothGatt == null) {

                        Log.i("DS700APP-Central", "BluetoothLeService tryConnect() in Thread - Trying to create a new connection. - mBluetoothGatt == null");

                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    Log.i("DS700APP-Central","BluetoothLeService tryConnect() in Thread Exception:"+e.toString());
                }
            }
        }).start();




        return true;
    }



    /**
     * Updates connection state, the broadcasts and the UI from GATT connection events, and then
     * logs all currently connected devices.
     */
    public void handleConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
        Log.i("DS700APP-Central","BluetoothLeService gatt_onConnectionStateChange() status:" + status + "   newState: " + stateToString(newState));


        // Status 133 is handled before newState is looked at: the gatt is closed, a rescan is
        // scheduled, and nothing else runs.
        if(status == 133) {

            try {
                BluetoothDevice btDevice = gatt.getDevice();
                if (btDevice != null) {
                    Log.i("DS700APP-Central", "BluetoothLeService gatt_onConnectionStateChange() status:" + status + "   address:" + btDevice.getAddress());
                }

                Log.i("DS700APP-Central", "BluetoothLeService gatt_onConnectionStateChange() close gatt");
                gatt.close();

                scanDelayStart();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        else if (newState == BluetoothProfile.STATE_CONNECTED) {

            broadcastUpdate(ACTION_DATA_AVAILABLE, "connected " + getDeviceAlias(gatt.getDevice()));
            ConsoleLog.d("connected "+getDeviceAlias(gatt.getDevice()));
            boolean result = false;

            // The state becomes connected before discovery starts, so scan results arriving
            // meanwhile do not start a second connection.
            connectionState = STATE_CONNECTED;
            pendingFlag = false;


            // Keeping the gatt here lets disconnectAllDevices close it later.
            connectedGatts.add(gatt);



            Log.i("DS700APP-Central","BluetoothLeService tryConnect() requestConnectionPriority() status: "+gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH));

            // Discovery completes in handleServicesDiscovered, which continues the setup chain.
            result = gatt.discoverServices();

            Log.i("DS700APP-Central","STATE_CONNECTED - Attempting to start service discovery: " + result);


        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

            // Clearing the name makes isConnected false straight away, before the UI refresh runs.
            deviceName = null;
            if(JokerControlActivity.instance != null) {
                JokerControlActivity.instance.runOnUiThread(new Runnable() {
                    public void run() {
                        JokerControlActivity.instance.updateConnectedDeviceInfo();
                    }
                });
            }

            connectionState = STATE_DISCONNECTED;


            connectedPeerKind = -1;


            Log.i("DS700APP-Central","STATE_DISCONNECTED - Disconnected from GATT server device alias: "+ getDeviceAlias(gatt.getDevice()));
            broadcastUpdate(ACTION_DATA_AVAILABLE,"disconnected " +getDeviceAlias(gatt.getDevice()));

            ConsoleLog.d("disconnected "+getDeviceAlias(gatt.getDevice()));


            // Each connection object is closed on disconnect, so a later connection always comes
            // from a new connectGatt call.
            gatt.close();

            // An intentional disconnect waits 2000 ms before rescanning and any other waits 200
            // ms; on API 26 and later the running Handler cycle takes care of rescanning.
            if(disconnectRequested) {
                disconnectRequested = false;
                scanDelayMoreStart();
            }
            else {
                scanDelayStart();
            }



        } else {

            Log.i("DS700APP-Central","STATE_  - Disconnected from GATT server device alias: "+   getDeviceAlias(gatt.getDevice()));

        }

        printConnectedDevices();


    }


    /**
     * Calls setAlias by reflection on the device's runtime class. If the method is missing or the
     * call fails, the failure is logged and the alias stays as it was.
     */
    static void setDeviceAlias(BluetoothDevice device, String alias) {
        if(device != null && alias != null) {
            try {
                java.lang.reflect.Method method = device.getClass().getMethod("setAlias", new Class[] { String.class });

                if (method != null) {

                    method.invoke(device, alias);
                }

            }
            catch (java.lang.NoSuchMethodException e) {
                e.printStackTrace();
                Log.i("DS700APP-Central","NoSuchMethodException setDeviceName "+e.toString());
            }
            catch (java.lang.reflect.InvocationTargetException e) {
                e.printStackTrace();
                Log.i("DS700APP-Central","InvocationTargetException setDeviceName "+e.toString());
            }
            catch (java.lang.IllegalAccessException e) {
                e.printStackTrace();
                Log.i("DS700APP-Central","IllegalAccessException setDeviceName "+e.toString());
            }

        }
    }



    /**
     * Finds the command characteristic and the device-name characteristic among all discovered
     * services. It then enables notifications and starts the name read, or disconnects when no
     * command characteristic exists.
     */
    public void handleServicesDiscovered(BluetoothGatt gatt, int status) {

        Log.i("DS700APP-Central","BluetoothLeService BluetoothGattCallback gatt_onServicesDiscovered() received: " + status);

        // The broadcast is sent only on success, but the service walk below runs whatever the
        // status.
        if (status == BluetoothGatt.GATT_SUCCESS) {

            sendAction(ACTION_GATT_SERVICES_DISCOVERED);

        } else {

            Log.i("DS700APP-Central","gatt_onServicesDiscovered() received: " + status);

        }



        try {

            Log.i("DS700APP-Central","gatt_onServicesDiscovered() connected device name: " + gatt.getDevice().getName());
        }
        catch (Exception e) {
            Log.i("DS700APP-Central","gatt_onServicesDiscovered() Exception: "+e.toString());
        }


        // Both references are cleared first, so nothing from an earlier connection survives this
        // discovery.
        tytanCharacteristic = null;

        deviceNameCharacteristic = null;


        try {

            Log.i("DS700APP-Central","services number: " +  gatt.getServices().size());

            boolean isFoundTytan = false;

            for ( BluetoothGattService service : gatt.getServices() ) {
                String serviceName = BlePeripheral.describeUuid( service.getUuid().toString());

                Log.i("DS700APP-Central"," service UUID: " + service.getUuid().toString() + " " + serviceName  + " have "+service.getCharacteristics().size()+" characteristics" );

                if(service.getCharacteristics().size() > 0) {
                    for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                        Log.i("DS700APP-Central", "characteristic UUID: " + ch.getUuid().toString() +  "   " + BlePeripheral.describeUuid(ch.getUuid().toString()));

                        BleUuids.lookup(ch.getUuid().toString(), "Unknown name");

                        // The name characteristic is taken from any service; if several match, the
                        // last one seen wins.
                        if (ch.getUuid().toString().equalsIgnoreCase(BleUuids.UUID_DEVICE_NAME_CHARACTERISTIC)) {
                            deviceNameCharacteristic = ch;
                        }
                    }

                }


                // The main service is accepted wherever it appears in the list, even after an S4
                // match.
                if(service.getUuid().toString().equalsIgnoreCase(BleUuids.UUID_TYTAN_SERVICE) && service.getCharacteristics().size() > 0) {

                    for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {

                        Log.i("DS700APP-Central", "charact. UUID: " + ch.getUuid().toString());

                        if (ch.getUuid().toString().equalsIgnoreCase(BleUuids.UUID_TYTAN_CHARACTERISTIC)) {

                            Log.i("DS700APP-Central", "found Tytan charact. UUID: " + ch.getUuid().toString());

                            tytanCharacteristic = ch;

                            isFoundTytan = true;

                        }

                    }

                }


                // The S4 service is used only while no command characteristic has been found yet.
                if(!isFoundTytan && service.getUuid().toString().equalsIgnoreCase(BleUuids.UUID_TYTAN_SERVICE_S4)) {

                    if(service.getCharacteristics().size() > 0) {

                        for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {

                            Log.i("DS700APP-Central","charact. UUID: " + ch.getUuid().toString());

                            if (ch.getUuid().toString().equalsIgnoreCase(BleUuids.UUID_TYTAN_CHARACTERISTIC_S4)) {

                                Log.i("DS700APP-Central", "found Tytan charact. UUID: " + ch.getUuid().toString());

                                tytanCharacteristic = ch;

                                isFoundTytan = true;
                            }

                        }

                    }

                }

            }

            // The disconnect leads to a STATE_DISCONNECTED event, and handleConnectionStateChange
            // then closes the gatt and rescans.
            if(!isFoundTytan) {

                Log.i("DS700APP-Central","gatt_onServicesDiscovered() NOT found Tytan UUID, gatt.disconnect() ...");

                gatt.disconnect();

            }
            else {

                try {

                    // This only enables delivery on the phone side. The peripheral starts sending
                    // once handleCharacteristicRead writes the descriptor after the name read
                    // returns.
                    boolean requestAccepted = gatt.setCharacteristicNotification(tytanCharacteristic, true);
                    Log.i("DS700APP-Central","BluetoothLeService gatt_onServicesDiscovered() setCharacteristicNotification: " + requestAccepted);

                    if(deviceNameCharacteristic != null) {

                        requestAccepted = gatt.readCharacteristic(deviceNameCharacteristic);
                        Log.i("DS700APP-Central","BluetoothLeService gatt_onServicesDiscovered() readCharacteristic name status:" + requestAccepted);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }



        }
        catch (Exception e) {
            Log.i("DS700APP-Central","gatt_onServicesDiscovered() Exception2: "+e.toString());
        }


    }



    /**
     * Sends an implicit broadcast with just the action string.
     */
    private void sendAction(final String action) {
        Intent intent = new Intent(action);
        sendBroadcast(intent);
    }



    /**
     * Sends the action with the status text in EXTRA_DATA; any exception is logged, not thrown.
     */
    private void broadcastUpdate(final String action, final String parseText) {
        try {
            Intent intent = new Intent(action);
            intent.putExtra(EXTRA_DATA, parseText);
            sendBroadcast(intent);
        }
        catch (Exception e) {
            Log.i("DS700APP-Central","broadcastUpdate() Exception: " + e.toString());
        }
    }




    /**
     * Only logs the GATT devices the system reports as connected, or a line saying there are none.
     */
    void printConnectedDevices() {
        try {

            String message = "---";

            if(bluetoothManager != null) {

                if(bluetoothManager.getConnectedDevices(BluetoothGatt.GATT).size() > 0) {
                    Log.i("DS700APP-Central", message);
                    for(BluetoothDevice d : bluetoothManager.getConnectedDevices(BluetoothGatt.GATT)) {
                        Log.i("DS700APP-Central", "connected device: "+d.getName()+"  alias: " + getDeviceAlias(d) + "  address:"+d.getAddress());
                    }
                }
                else {
                    message = "getConnectedDevices().size() == 0";
                }

                Log.i("DS700APP-Central",message);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }



    /**
     * Reads the alias through a reflective call to getAliasName and returns null if the method is
     * missing or fails. A null alias shows up as "null" in the connect and disconnect texts.
     */
    @SuppressLint("MissingPermission")
    static String getDeviceAlias(BluetoothDevice device) {
        String result = null;

        try {
            Method method = device.getClass().getMethod("getAliasName");
            if (method != null) {
                result = (String) method.invoke(device);
            }
        }
        catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Turns a profile state into a log label; any other value gives "unknown: " followed by the
     * number.
     */
    String stateToString(int state) {

        String result = null;

        switch( state )
        {

            case BluetoothGatt.STATE_CONNECTING:

                result = "STATE_CONNECTING";

                break;

            case BluetoothGatt.STATE_CONNECTED:

                result = "STATE_CONNECTED";

                break;

            case BluetoothGatt.STATE_DISCONNECTING:

                result = "STATE_DISCONNECTING";

                break;

            case BluetoothGatt.STATE_DISCONNECTED:

                result = "STATE_DISCONNECTED";

                break;

            default:

                result = "unknown: "+state;

                break;

        }

        return result;
    }





}
