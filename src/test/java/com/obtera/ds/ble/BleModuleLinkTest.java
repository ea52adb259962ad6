/*
 * Robolectric tests of the phone acting as GATT server for the car module, with the test playing
 * the module. The Radio shadow records every frame the app notifies, and the helpers drive the
 * server callback as the module would: connect, subscribe, write. Each test starts from statics
 * reset in setUp and one stored car paired with the module, then checks frames sent, stored
 * settings, scheduled alarms and jobs, started or bound services, or posted notifications. The
 * order connectModule then send, or write then assert, matters because frames only go out once the
 * module is connected and subscribed.
 */
package com.obtera.ds.ble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.bluetooth.*;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.ParcelUuid;

import com.obtera.ds.tytanbt.AppSettings;
import com.obtera.ds.tytanbt.EditCarFragment;
import com.obtera.ds.tytanbt.EditCarTest;
import com.obtera.ds.tytanbt.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.*;
import java.util.concurrent.TimeUnit;

import common.BleDeviceEntry;
import common.BleStateListener;

/** The phone as GATT server for the car module, which the test plays through the server callback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BleModuleLinkTest.Radio.class)
public class BleModuleLinkTest {
    /** The radio: keeps each frame the app notifies to the module. */
    @Implements(BluetoothGattServer.class)
    public static class Radio extends ShadowBluetoothGattServer {
        /**
         * Synchronized because frames may be notified from the app's background threads while
         * waitFor reads and clears the list.
         */
        static final List<byte[]> frames = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected boolean notifyCharacteristicChanged(BluetoothDevice d, BluetoothGattCharacteristic ch, boolean confirm) {
            // A copy is kept, so a later change to the characteristic's value array does not alter
            // a frame already recorded.
            return frames.add(ch.getValue().clone());
        }
    }

    static final String MAC = "AA:BB:CC:DD:EE:01";
    /**
     * The paired module's service, characteristic and notification descriptor; serverUp,
     * moduleConnects and moduleWrites look them up by these UUIDs on the app's server.
     */
    static final UUID SERVICE = UUID.fromString("cab33f91-41dc-12b3-0945-28a614b77eee");
    static final UUID CHAR = UUID.fromString("cab34f91-41dc-12b3-0945-28a614b76eee");
    static final UUID DESC = UUID.fromString("8216ddc9-3bdc-c188-9f4d-23d210215809");
    Application app = RuntimeEnvironment.getApplication();
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    BluetoothDevice module = adapter.getRemoteDevice(MAC);
    MainActivity activity;

    @Before
    public void setUp() {
        // These statics outlive a test in the same JVM, so each one is reset before the test or a
        // previous test's state would leak into it.
        MainActivity.instance = null;
        MainActivity.addedCarId = -1;
        BleController.fullBleReset();
        BleController.lastBackgroundRunTime = 0;
        BleController.appContext = BleController.bleContext = null;
        BleController.bluetoothAdapter = null;
        BleController.stateListener = null;
        BleController.bondRequested = BleController.connected = false;
        EditCarFragment.bleConnectionEnabled = true;
        Radio.frames.clear();
        // Bluetooth, advertising, scan and notification permissions are granted up front so no
        // step stops at a permission check.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The version name and battery capacity are fixed so any value the app reads from them is
        // the same in every run.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.3.15";
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57);
        shadowOf(adapter).setEnabled(true);
        shadowOf(module).setType(BluetoothDevice.DEVICE_TYPE_LE);
        // The module is an LE device already bonded to the adapter.
        shadowOf(adapter).setBondedDevices(Collections.singleton(module));
        // one car, paired with the module, pilot (range) on, BLE use still off
        prefs().edit().clear().putBoolean("key_first_run_flag", true).putInt("carsNumber", 1)
                .putString("carNameKey0", "Car").putInt("carID0", 1).putInt("activeCarKey", 0).commit();
        // Loads the one stored car (id 1, active) before the paired entry is added, then
        // saveSettings stores that entry with it.
        AppSettings.loadSettings(app);
        BleDeviceEntry entry = new BleDeviceEntry();
        entry.carId = 1;
        entry.address = MAC;
        entry.centralId = "0102030405060708";
        entry.pilotFunctionEnabled = true;
        MainActivity.pairedBleDevices.add(entry);
        AppSettings.saveSettings(app);
    }

    @After
    public void stopTimer() throws InterruptedException {
        // Waits up to 400 × 50 ms = 20 s for the watchdogs that EditCarTest.watchdogsDone reports
        // on.
        if (BLEConnectService.restartTimer != null) BLEConnectService.restartTimer.cancel();
        for (int i = 0; i < 400 && !EditCarTest.watchdogsDone(); i++) Thread.sleep(50); // no Bluetooth cycle runs into the next test
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("com.obtera.ds.tytan", Context.MODE_PRIVATE);
    }

    void startApp(boolean bleUse) throws Exception {
        // Every bind the app makes is answered with the binder of a real BLEConnectService, so its
        // service connection receives a live binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEConnectService.class),
                Robolectric.buildService(BLEConnectService.class).create().get().binder);
        // The idle(500) lets the activity's start-up work run before the test acts.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(500);
        if (bleUse) {
            // BLE use is turned on for car 1 after the activity loads its settings and then saved,
            // so reloaded settings keep it on.
            BleController.setVehicleBleUse(activity, true, 1);
            AppSettings.saveSettings(activity);
        }
    }

    static void idle(long ms) throws InterruptedException {
        // Each step sleeps 20 ms of real time for background threads and advances the main looper
        // by 20 ms; idle(500) is 25 such steps.
        for (long t = 0; t < ms; t += 20) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    static byte[] sent() {
        // The most recent notified frame; it throws when no frame has been sent.
        return Radio.frames.get(Radio.frames.size() - 1);
    }

    static byte[] hex(String s) {
        return BleController.parseHexToBytes(s.replace(" ", ""));
    }

    /** Waits for the app to open its GATT server and lets the stack report the service added. */
    BluetoothGattServer serverUp() throws Exception {
        // Polls up to 100 × 10 ms for the app's static gattServer to be opened.
        for (int i = 0; i < 100 && ReflectionHelpers.getStaticField(BleController.class, "gattServer") == null; i++) Thread.sleep(10);
        BluetoothGattServer server = ReflectionHelpers.getStaticField(BleController.class, "gattServer");
        // The test delivers the service-added callback with GATT_SUCCESS for SERVICE, as the stack
        // would after addService.
        shadowOf(server).getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, server.getService(SERVICE));
        return server;
    }

    /** The module connects and subscribes to the characteristic (01 00). */
    void moduleConnects(BluetoothGattServer server) {
        // The module is listed as connected on the GATT profile, then the server is told of the
        // connection, then the module writes 01 00 to DESC to subscribe.
        shadowOf((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE))
                .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, module);
        shadowOf(server).notifyConnection(module);
        shadowOf(server).getGattServerCallback().onDescriptorWriteRequest(module, 1,
                server.getService(SERVICE).getCharacteristic(CHAR).getDescriptor(DESC), false, true, 0, new byte[]{1, 0});
    }

    /** One run of the background task (what BLEConnectService does every 3 s) brings the module in. */
    BluetoothGattServer connectModule() throws Exception {
        // The background task is run once directly rather than through the service's timer.
        BleController.runBackgroundTask(activity);
        BluetoothGattServer server = serverUp();
        moduleConnects(server);
        return server;
    }

    void moduleWrites(BluetoothGattServer server, String bytes) {
        // Request id 7 with responseNeeded true; moduleSerialNumberWriteSavesAPairedEntry expects
        // exactly one response to such a write.
        shadowOf(server).notifyOnCharacteristicWriteRequest(module, 7, server.getService(SERVICE).getCharacteristic(CHAR),
                false, true, 0, hex(bytes));
    }

    /** Waits for a frame of this command among those notified since the last wait. */
    static void waitFor(String command) throws InterruptedException {
        // Each round keeps the first two bytes of every frame as text (the command) and clears the
        // list; up to 100 rounds of idle(20).
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < 100 && !seen.contains(command); i++) {
            idle(20);
            synchronized (Radio.frames) {
                for (byte[] f : Radio.frames) seen.add(new String(f, 0, 2));
                Radio.frames.clear();
            }
        }
        assertTrue(command + " not in " + seen, seen.contains(command));
    }

    @Test
    public void commandsReachTheCharacteristicAsTheirFrames() throws Exception {
        startApp(true);
        connectModule();
        BleController.sendStatus(activity, 1);
        // After each send, the newest notified frame must equal the expected bytes in full.
        assertArrayEquals(hex("4346 040800F3 0000000000000000000000000000"), sent());
        BleController.sendCommandCA(activity, 1); // lock
        assertArrayEquals(hex("4341 2020202020202020 30 02 230F 0000 2D2D 3537"), sent());
        // The lock command leaves commandCode 200, the unlock command 201.
        assertEquals(200, BleController.commandCode);
        BleController.sendCa01Command(activity, 1); // unlock
        assertArrayEquals(hex("4341 2020202020202020 30 01 230F 0000 2D2D 3537"), sent());
        assertEquals(201, BleController.commandCode);
        BleController.sendDeviceCommandAlt(activity, 1); // valet on
        assertArrayEquals(hex("4346 040900F2 0000000000000000000000000000"), sent());
        BleController.sendDeviceCommand(activity, 1); // valet off
        assertArrayEquals(hex("4346 040A00F1 0000000000000000000000000000"), sent());
    }

    @Test
    public void persistentConnectionOpensTheServerAndAdvertisesTheCarsUuid() throws Exception {
        startApp(true);
        // Starting BLEConnectService directly opens the server without the activity's background
        // task.
        Robolectric.buildService(BLEConnectService.class).create().startCommand(0, 1);
        BluetoothGattServer server = serverUp();
        assertTrue((server.getService(SERVICE).getCharacteristic(CHAR).getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0);
        // The advertised UUID keeps the first half of SERVICE and takes the entry's centralId
        // 0102030405060708 from setUp as its last eight bytes:
        // cab33f91-41dc-12b3-0102-030405060708.
        assertEquals(Collections.singletonList(ParcelUuid.fromString("cab33f91-41dc-12b3-0102-030405060708")),
                shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData().getServiceUuids());
        moduleConnects(server); // the queued start (C4) goes out
        assertArrayEquals(hex("4334 2020202020202020 2D2D 230F 2D2D2D2D 3537"), sent());
        // The frame was queued before the module subscribed and is sent once it does.
        assertTrue(BleController.connected);
    }

    @Test
    public void moduleSerialNumberWriteSavesAPairedEntry() throws Exception {
        startApp(false);
        MainActivity.addedCarId = 2; // the car being added
        // Bonding car 2 advertises the CHAR UUID, not the car's service UUID.
        BleController.sendBond(activity, 2);
        BluetoothGattServer server = serverUp();
        assertEquals(Collections.singletonList(ParcelUuid.fromString("cab34f91-41dc-12b3-0945-28a614b76eee")),
                shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData().getServiceUuids());
        shadowOf(server).notifyConnection(module);
        // After a three-byte prefix come eight bytes kept as written (1122334455667788) and four
        // bytes 78 56 34 12 read lowest byte first, giving 12345678 in the stored entry.
        moduleWrites(server, "534E3A 1122334455667788 78563412");
        assertEquals(1, shadowOf(server).getResponses().size());
        // A count of 2 is the entry from setUp plus the new one, so the new entry is stored under
        // index 1.
        assertEquals(2, prefs().getInt("key_ble_ble_devices_count", 0));
        String json = prefs().getString("key_ble_device_in_vehicle_1", "");
        assertTrue(json, json.contains("\"carId\":2") && json.contains("1122334455667788")
                && json.contains(MAC) && json.contains("12345678"));
    }

    @Test
    public void moduleStatusFrameReachesTheListener() throws Exception {
        startApp(true);
        BluetoothGattServer server = connectModule();
        final List<byte[]> received = new ArrayList<>();
        // The listener is set after connecting, so only the frame written below can reach it.
        BleController.stateListener = new BleStateListener() {
            public void onRefresh() { }
            public void onModuleEvent(int code, String name, String address) { }
            public void onDataReceived(byte[] data) { received.add(data.clone()); }
        };
        moduleWrites(server, "D2 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F 10 11 12 13");
        assertEquals(1, received.size());
        // The frame reaches onDataReceived once, byte for byte, with its first byte D2 kept.
        assertArrayEquals(hex("D2 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F 10 11 12 13"), received.get(0));
    }

    @Test
    public void turningBleUseOnSchedulesTheBackgroundTaskAndShowsTheStatus() throws Exception {
        startApp(false);
        BleController.setBleUseForVehicle(activity, true, 1);
        // Turning BLE use on leaves an elapsed-realtime wakeup alarm for JokerAlarmReceiver, a
        // pending BLEJobService job, a started BLEConnectService and a posted notification.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(JokerAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(BLEJobService.class.getName(),
                ((JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0).getService().getClassName());
        assertEquals(BLEConnectService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotNull(shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1237));
        // Reloading settings from storage shows the change was saved, not only held in memory.
        AppSettings.loadSettings(activity);
        assertTrue(BleController.isBleUseEnabled()); // the switch stays on in the settings
    }

    @Test
    public void jokerWithMovingOnStartsMotionDetection() throws Exception {
        BleDeviceEntry car = MainActivity.pairedBleDevices.get(0);
        // The flags are saved before startApp so MainActivity loads them at start-up.
        car.bleUse = car.jokerEnabled = car.jokerMoving = true;
        AppSettings.saveSettings(app);
        // the service the app binds to (startApp answers every other bind with BLEConnectService)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BLEJokerMovingService.class),
                new ComponentName(app, BLEJokerMovingService.class), Robolectric.buildService(BLEJokerMovingService.class).create().get().onBind(null));
        startApp(false);
        assertTrue(shadowOf(app).getAllStartedServices().stream()
                .anyMatch(i -> i.getComponent().getClassName().equals(BLEJokerMovingService.class.getName())));
        // moving off stops it and releases its binding
        ServiceConnection motion = ReflectionHelpers.getStaticField(BLEJokerMovingService.class, "serviceConnection");
        // The static serviceConnection of BLEJokerMovingService must be bound while moving is on
        // and unbound after updateJokerMovingService with moving off.
        assertTrue(shadowOf(app).getBoundServiceConnections().contains(motion));
        BleController.findVehicle(1).jokerMoving = false;
        BleController.updateJokerMovingService(activity, 1);
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(motion));
    }

    @Test
    public void bleUseOffStopsTheConnectServiceAndReleasesTheCallersBinding() throws Exception {
        final Set<ServiceConnection> callerBindings = new HashSet<>();
        // Forwards to app but records its own binds and unbinds, so the check below fails if the
        // service is unbound through any other context than the one that bound it.
        ContextWrapper caller = new ContextWrapper(app) { // keeps its own bindings, as each context does on a device
            @Override
            public boolean bindService(Intent service, ServiceConnection conn, int flags) {
                callerBindings.add(conn);
                return super.bindService(service, conn, flags);
            }

            @Override
            public void unbindService(ServiceConnection conn) {
                callerBindings.remove(conn);
                super.unbindService(conn);
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEConnectService.class),
                Robolectric.buildService(BLEConnectService.class).create().get().binder);
        BLEConnectService.startBLEConnect(caller); // BLE use is off: the service's first timer tick stops it
        // Waits up to 100 rounds of idle(20) for the first unbind.
        for (int i = 0; i < 100 && shadowOf(app).getUnboundServiceConnections().isEmpty(); i++) idle(20);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertTrue("binding left on the caller", callerBindings.isEmpty());
    }

    @Test
    public void bootCompletedSchedulesTheBleJob() throws Exception {
        // The boot broadcast reaches the app's receiver, which must leave job 1,
        // BleConnectionHelper.JOB_ID, pending for BLEJobService.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(100);
        assertEquals(BLEJobService.class.getName(),
                ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1).getService().getClassName());
    }

    @Test
    public void bleUseToggleSendsRangeJokerOrStopToTheModule() throws Exception {
        startApp(true);
        connectModule();
        // Frames sent while connecting are dropped so each waitFor only sees frames sent from here
        // on.
        Radio.frames.clear();
        BleController.setBleUseForVehicle(activity, true, 1); // pilot on: range
        waitFor("CC");
        BleController.setVehicleJokerFunction(activity, true, 1);
        // With the joker function on and no manual confirmation, the same call sends C7 instead of
        // CC.
        BleController.setBleUseForVehicle(activity, true, 1); // joker without manual confirm: joker
        waitFor("C7");
        // With bleConnectionEnabled false, the same call sends the stop command CB.
        EditCarFragment.bleConnectionEnabled = false; // the vehicle editor holds the link off: stop
        BleController.setBleUseForVehicle(activity, true, 1);
        waitFor("CB");
    }

    @Test
    public void builderPutsIdsLittleEndian() throws Exception {
        startApp(true);
        connectModule();
        BleController.sendDeletePeerWithBondId(activity, 1, 0x12345678);
        // The id 0x12345678 must appear as 78 56 34 12, lowest byte first; only the first ten
        // bytes of the frame are compared.
        assertArrayEquals(hex("85 78563412 06 07 08 00 09"), Arrays.copyOf(sent(), 10));
        BleController.sendPasswordChange(activity, 1, 0x123456);
        // The three-byte password 0x123456 appears as 56 34 12, and the whole frame is compared.
        assertArrayEquals(hex("7E 563412 05 06 07 08 00 09 00000000000000000000"), sent());
    }

    @Test
    public void hostReplyReplacesEveryStoredByte() throws Exception {
        startApp(true);
        BluetoothGattServer server = connectModule();
        // Filling host with 0x55 makes any byte the reply fails to overwrite visible.
        Arrays.fill(BleController.findVehicle(1).host, (byte) 0x55);
        moduleWrites(server, "D1 41 42 43 44 45 46 47 48 49 4A 4B 4C 4D 4E 4F 50 51 52 53");
        // The first byte D1 is dropped, the 19 bytes after it fill host[0..18], and host[19]
        // becomes 00 rather than keeping 0x55.
        assertArrayEquals(hex("41 42 43 44 45 46 47 48 49 4A 4B 4C 4D 4E 4F 50 51 52 53 00"), BleController.findVehicle(1).host);
    }

    @Test
    public void adapterOffIsReportedOff() throws Exception {
        shadowOf(adapter).setEnabled(false);
        // With only the application context the adapter is reported off and no screen is involved.
        assertFalse(BleController.checkBtAdapterOn(app, true)); // no screen yet
        startApp(false);
        assertFalse(BleController.checkBtAdapterOn(activity, true));
        // With an activity, the adapter is still reported off and the system request to enable
        // Bluetooth is started.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void pairingSaveKeepsTheSuppliedName() throws Exception {
        startApp(false);
        MainActivity.addedCarId = 2; // the car being added
        BleController.saveSnAndNameAndId(activity, hex("1122334455667788"), "Car module", module, "12345678");
        assertEquals("Car module", BleController.findVehicle(2).name);
    }

    @Test
    public void pilotWithoutBleUseOrManConfirmStartsNoBackgroundTask() throws Exception {
        startApp(false); // pilot on, BLE use and man confirmation off
        // Services started by startApp are cleared so only one started by the update would be
        // seen.
        shadowOf(app).clearStartedServices();
        BleController.updateBackgroundTaskForActiveVehicle(activity);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void bluetoothProblemNoticeGoesToAChannel() {
        // The app's Bluetooth context is set to app before the notice is shown.
        BleController.bleContext = app;
        BleController.showBtProblemNotification(app);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notice's channel id must name a channel that exists in the NotificationManager.
        assertNotNull(nm.getNotificationChannel(shadowOf(nm).getAllNotifications().get(0).getChannelId()));
    }
}
