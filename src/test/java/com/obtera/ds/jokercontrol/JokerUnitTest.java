/*
 * Drives the joker control screen, BluetoothLeService and the phone-panel peripheral in
 * BlePeripheral under Robolectric, with the test playing the remote side. It feeds a scan result
 * to the service's scan callback, offers GATT services through the shadow BluetoothGatt, sends
 * notifications as the unit and replays server and advertising callbacks for the panel. The usual
 * order is open, then connectUnit (advertiseUnit and awaitScanCallback), then unitSends, each step
 * idling the main looper so posted work runs. Statics of the service and BlePeripheral are reset
 * before each case, and tearDown waits for the panel's watchdog and off/on threads to end so none
 * leaks into the next case.
 */
package com.obtera.ds.jokercontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.obtera.ds.ble.BlePeripheral;
import com.obtera.ds.ds700app.R;
import com.obtera.ds.tytanbt.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import p0.BleUuids;

/** The joker control screen and its central service talking to a joker unit played by the test. */
@RunWith(RobolectricTestRunner.class)
public class JokerUnitTest {

    /**
     * Address of the unit the test plays; connectUnit looks up its GATT through this device.
     */
    static final String UNIT_ADDRESS = "C0:11:22:33:44:55";

    Application app;
    BluetoothAdapter adapter;
    BluetoothLeService service;
    ActivityController<JokerControlActivity> screen;

    @Before
    public void setUp() {
        // Reset to 0 so panelCentralShowsAndHoldsOffJokerConnect can tell that no connect was
        // tried.
        BluetoothLeService.lastTryConnectTime = 0;
        BluetoothLeService.connectAttemptPending = false;
        BluetoothLeService.connectedPeerKind = -1;
        BluetoothLeService.serviceRunning = false;
        BlePeripheral.connectedCount = 0;
        MainActivity.instance = null;
        app = RuntimeEnvironment.getApplication();
        // Granted up front so no Bluetooth or notification call is held back by a missing
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The shadow adapter starts off; scanning, connecting and advertising need it on.
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void tearDown() throws Exception {
        if (screen != null) screen.pause().stop().destroy();
        // Waits up to 400 × 50 ms = 20 s, then goes on even if the panel is still busy.
        for (int i = 0; i < 400 && !panelQuiet(); i++) Thread.sleep(50);  // no watchdog of this case reaches the next
        BlePeripheral.connectedCount = 0;
    }

    /** The unit's joker-control advertisement makes the service connect, subscribe and send a command. */
    @Test
    public void connectsToJokerUnitSubscribesAndSendsCommand() throws Exception {
        open(null);
        BluetoothGatt gatt = connectUnit();

        // 01 00 is the standard value that turns on notifications in the client configuration
        // descriptor.
        assertArrayEquals("notifications turned on", new byte[]{1, 0}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(app.getString(R.string.STR_JOKER_CONTROL_CONNECTED, "JOKER 7"),
                text(R.id.textView_joker_control_connection));

        unitSends(gatt, frame(0x43, 0x34));  // "C4": persistent connection
        // Compared as a whole 20-byte frame, so the bytes after the head must be zero too.
        assertArrayEquals("get-peer-config command", frame(0x57, 2, 3, 4, 5, 6, 7, 8, 0, 9), shadowOf(gatt).getLatestWrittenBytes());
    }

    /** The service's notification opens the control screen, which shows the unit's status frame. */
    @Test
    public void notificationOpensControlScreenThatShowsUnitStatus() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        startService();
        // The service's notification with id 0, posted while it starts.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertNotNull(notification);
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        // resolveActivity gives null for an activity the manifest does not declare, so the intent
        // must resolve before the screen is opened with it.
        assertNotNull("declared in the manifest", app.getPackageManager().resolveActivity(opened, 0));
        assertEquals(JokerControlActivity.class.getName(), opened.getComponent().getClassName());
        open(opened);

        BluetoothGatt gatt = connectUnit();
        // Flag FF marks this as the only and last status packet; its three data bytes and the
        // frame's following zero must show.
        unitSends(gatt, frame(0x55, 0xFF, 0x12, 0x34, 0xAB));
        // The screen's update is posted to the main looper and shows only after it runs.
        ShadowLooper.idleMainLooper();

        String shown = text(R.id.textView_joker_control_status);
        assertTrue(shown, shown.contains("12 34 AB 00"));
    }

    /** Status answers come in packets; each one but the last (FF) makes the service ask for the next. */
    @Test
    public void statusPacketsAreRequestedUntilTheLastAndShownTogether() throws Exception {
        open(null);
        BluetoothGatt gatt = connectUnit();

        // Flag 01 is not the last packet, so the service writes the next-status request at once.
        unitSends(gatt, frame(0x55, 0x01, 0x11));
        assertArrayEquals("next status packet", frame(0x56, 2, 3, 4, 5, 6, 7, 8, 0, 9), shadowOf(gatt).getLatestWrittenBytes());
        unitSends(gatt, frame(0x55, 0xFF, 0x22));
        // The frame is only 3 bytes long, so its 33 must not appear among the shown data.
        unitSends(gatt, new byte[]{0x55, 0x01, 0x33});  // not a 20-byte frame: ignored
        ShadowLooper.idleMainLooper();

        String shown = text(R.id.textView_joker_control_status);
        // 11 and 22 come from the two 20-byte packets, each on its own line.
        assertTrue(shown, shown.contains("11 00") && shown.contains("\n22 00") && !shown.contains("33"));
    }

    /** A central that identified itself on the phone panel (D1 answer) shows, and no joker is connected meanwhile. */
    @Test
    public void panelCentralShowsAndHoldsOffJokerConnect() throws Exception {
        open(null);
        // Bytes 5 to 9 of the answer carry the central's name shown on the panel line.
        screen.get().parseCentralData(frame(0xD1, 0, 0, 0, 0, 'P', 'A', 'N', 'E', 'L'));  // written to BlePeripheral's server
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.STR_JOKER_CONTROL_PANEL_CENTRAL, "PANEL"),
                text(R.id.textView_joker_control_panel));

        advertiseUnit();
        // lastTryConnectTime is still the 0 set in setUp, so the advertisement led to no attempt.
        assertEquals("no connect attempt", 0, BluetoothLeService.lastTryConnectTime);
    }

    /** A scan restarted (stop, start) as a rebind does runs its 10 s: the old cycle's stop no longer cuts it short. */
    @Test
    public void restartedScanIsNotStoppedByTheOldCycle() {
        // Built without startService, so no bind restarts the scan and only these calls drive it.
        service = Robolectric.buildService(BluetoothLeService.class).create().get();
        service.initialize();
        service.scanLeDevice(true);
        // Half way through the first 10 s cycle the scan is stopped and started again.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        service.scanLeDevice(false);
        service.scanLeDevice(true);
        // The clock is now 10.2 s after the first start but only 5.2 s after the second; one
        // registered callback means the second scan still runs.
        ShadowLooper.idleMainLooper(5200, TimeUnit.MILLISECONDS);  // past the old cycle's stop
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
    }

    /** A failed advertising start comes on the main thread; the Bluetooth off/on cycle runs after it returned. */
    @Test
    public void panelAdvertisingFailureCyclesBluetoothOffTheMainThread() throws Exception {
        panelAdvertises();
        ReflectionHelpers.setStaticField(BlePeripheral.class, "lastOffOnTime", 0L);  // no cycle in the last minute
        AdvertiseCallback advertising = ReflectionHelpers.getStaticField(BlePeripheral.class, "advertiseCallback");
        // Called on the test thread as the stack would call it on the main thread; the adapter
        // must go off afterwards, not within this call.
        advertising.onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR);
        // Polls up to 300 × 10 ms = 3 s for the adapter to go off.
        for (int i = 0; i < 300 && adapter.isEnabled(); i++) Thread.sleep(10);
        assertFalse("cycle still to come", adapter.isEnabled());
    }

    /** A headset's disconnect leaves the phone panel's session; the central's own ends it. */
    @Test
    public void otherDeviceDisconnectLeavesThePanelSession() throws Exception {
        BluetoothGattServer server = panelAdvertises();
        ((AdvertiseCallback) ReflectionHelpers.getStaticField(BlePeripheral.class, "advertiseCallback")).onStartSuccess(null);
        BluetoothDevice central = adapter.getRemoteDevice("C0:11:22:33:44:66");
        shadowOf(server).notifyConnection(central);
        // An ACL disconnect of a different device must leave the server open.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("C0:11:22:33:44:77")));
        ShadowLooper.idleMainLooper();
        assertFalse(shadowOf(server).isClosed());
        // The central that connected to the server disconnects, and the server is closed.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, central));
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(server).isClosed());
    }

    /** Opens the screen and plays the stack for its phone panel: the server's service is added, advertising starts. */
    BluetoothGattServer panelAdvertises() throws Exception {
        // Another case's watchdog or off/on cycle could still be running; up to 20 s is given for
        // it to end.
        for (int i = 0; i < 400 && !panelQuiet(); i++) Thread.sleep(50);
        open(null);
        BluetoothGattServer server = null;
        // Polls up to 500 × 10 ms = 5 s for the server to exist, hold its service and for the
        // Bluetooth receiver to be registered, since these are set up off the test thread.
        for (int i = 0; i < 500 && (server == null || server.getServices().isEmpty() || BlePeripheral.bluetoothReceiver == null); i++) {
            Thread.sleep(10);
            server = ReflectionHelpers.getStaticField(BlePeripheral.class, "gattServer");
        }
        // The shadow server does not report the add itself, so the test reports success for the
        // first service.
        shadowOf(server).getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, server.getServices().get(0));
        return server;
    }

    /** No add-service or advertising watchdog of the phone panel waits and no off/on cycle of it runs. */
    static boolean panelQuiet() {
        // Threads are found by name, so these prefixes must match the names BlePeripheral gives
        // its threads.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().startsWith("BLE-startTimeoutOffOnBT") || t.getName().startsWith("BLE-advertising-timeout")) return false;
        // Also false while an off/on cycle is marked in progress.
        return !(Boolean) ReflectionHelpers.getStaticField(BlePeripheral.class, "offOnInProgress");
    }

    void open(Intent intent) {
        // At most one service per case; later calls reuse it.
        if (service == null) startService();
        // setup runs create, start and resume, so the screen binds to the service as it opens.
        screen = Robolectric.buildActivity(JokerControlActivity.class, intent).setup();
    }

    String text(int id) {
        // Throws ClassCastException or NullPointerException if the id is not a TextView on the
        // screen.
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    void startService() {
        // startCommand runs the service as a started service; the notification case relies on what
        // it posts then.
        service = Robolectric.buildService(BluetoothLeService.class).create().startCommand(0, 1).get();
        Intent bind = new Intent(app, BluetoothLeService.class);
        // Makes bindService for this component hand the screen this service's binder instead of a
        // new instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.onBind(bind));
    }

    /** Plays the unit: advertises, accepts the connection and offers its services; returns the service's GATT. */
    BluetoothGatt connectUnit() throws Exception {
        BluetoothDevice unit = advertiseUnit();
        // The service connects on another thread; waits up to 300 × 10 ms = 3 s for its GATT to
        // exist.
        for (int i = 0; i < 300 && shadowOf(unit).getBluetoothGatts().isEmpty(); i++) Thread.sleep(10);
        BluetoothGatt gatt = shadowOf(unit).getBluetoothGatts().get(0);
        // main characteristic with its notify descriptor; device name
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(UUID.fromString(BleUuids.UUID_TYTAN_CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // The main characteristic needs its descriptor, where the service writes the notification
        // switch checked in the first case.
        ch.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BleUuids.UUID_DESCRIPTOR), BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic name = new BluetoothGattCharacteristic(UUID.fromString(BleUuids.UUID_DEVICE_NAME_CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        name.setValue("JOKER 7");
        // Generic access service (0x1800) holding the device name, which the screen shows as
        // "JOKER 7".
        shadowOf(gatt).addDiscoverableService(gattService("00001800-0000-1000-8000-00805f9b34fb", name));
        shadowOf(gatt).addDiscoverableService(gattService(BleUuids.UUID_TYTAN_SERVICE, ch));

        // Services are added before the connected callback so any discovery that follows finds
        // them.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        ShadowLooper.idleMainLooper();
        return gatt;
    }

    static BluetoothGattService gattService(String uuid, BluetoothGattCharacteristic ch) {
        BluetoothGattService s = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        s.addCharacteristic(ch);
        return s;
    }

    /** The unit's joker-control advertisement, seen by the service's scan. */
    BluetoothDevice advertiseUnit() throws Exception {
        // Runs posted work first so the service's scan is started before the result is fed.
        ShadowLooper.idleMainLooper();
        BluetoothDevice unit = adapter.getRemoteDevice(UNIT_ADDRESS);
        byte[] adv = new byte[31];
        // Length 17 covers type 0x07 (complete list of 128-bit service UUIDs) and the 16 UUID
        // bytes; the rest stays zero.
        adv[0] = 0x11;
        adv[1] = 0x07;
        for (int i = 0; i < 16; i++) adv[2 + i] = (byte) BleUuids.UUID_BYTES_JOKER_CONTROL[i];
        ScanCallback scan = awaitScanCallback();
        // Signal strength of -50 dBm and timestamp 0 are arbitrary.
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(unit, ScanRecord.parseFromBytes(adv), -50, 0));
        ShadowLooper.idleMainLooper();
        return unit;
    }

    /** onBind restarts the scan 500 ms later on its own thread; the service's 10 s scan cycle runs on. */
    ScanCallback awaitScanCallback() throws InterruptedException {
        // 700 ms is past the 500 ms restart delay, so the restart has run.
        Thread.sleep(700);
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        // Takes the first registered callback; with none, iterator().next() throws
        // NoSuchElementException.
        return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
    }

    /** A notification of the unit on its main characteristic. */
    static void unitSends(BluetoothGatt gatt, byte[] frame) {
        // connectUnit must have added the main service, or getService gives null here.
        BluetoothGattCharacteristic ch = gatt.getService(UUID.fromString(BleUuids.UUID_TYTAN_SERVICE))
                .getCharacteristic(UUID.fromString(BleUuids.UUID_TYTAN_CHARACTERISTIC));
        ch.setValue(frame);
        // The value is set on the characteristic and also passed in the call, so either source
        // gives the same frame.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch, frame);
    }

    static byte[] frame(int... head) {
        // Unit frames are 20 bytes; head bytes go first and the rest stay zero, and more than 20
        // head values overflow the array.
        byte[] f = new byte[20];
        for (int i = 0; i < head.length; i++) f[i] = (byte) head[i];
        return f;
    }
}
