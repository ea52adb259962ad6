/*
 * Drives the add-car flow end to end under Robolectric: the app is started, the car list opened, a
 * car added and then paired with a simulated module by typing serial, MAC and password on the
 * on-screen keyboard. The BLE side is simulated by reading BleController's static GATT server and
 * characteristic through reflection and calling the server's callbacks as a module would, then
 * writing the module's reply. setUp clears statics and waits out leftover BLE threads so each test
 * starts from the same state, and tearDown destroys the activity that start() built.
 */
package com.obtera.ds.tytanbt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.obtera.ds.ds700app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import com.obtera.ds.ble.BleController;
import org.robolectric.util.ReflectionHelpers;
import common.BleDeviceEntry;

/** Add / edit car screen, opened from the car list. */
@RunWith(RobolectricTestRunner.class)
public class AddCarTest {
    MainActivity activity;
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Each such thread gets up to 20 s to end before the statics below are reset.
        for (Thread t : Thread.getAllStackTraces().keySet())  // an earlier test's BLE sends and watchdogs
            if (t.getName().startsWith("BLE-")) t.join(20000);
        new StartAppTest().resetStatics();
        MainActivity.activeCarIndex = -1;
        MainActivity.addedCarId = -1;
        PairMethodLayout.current = null;
        BleController.fullBleReset();
        ReflectionHelpers.setStaticField(BleController.class, "appContext", null);  // an earlier test's context
        ReflectionHelpers.setStaticField(BleController.class, "bleContext", null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The phone battery is fixed at 57 %, the value bondFrameSent accepts at the end of the
        // bond frame.
        shadowOf((android.os.BatteryManager) app.getSystemService(Context.BATTERY_SERVICE)).setIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY, 57);
        prefs = app.getSharedPreferences("com.obtera.ds.tytan", Context.MODE_PRIVATE);
        // commit writes at once, so the flag is stored before start() builds the activity.
        prefs.edit().putBoolean("key_first_run_flag", true).commit();
    }

    org.robolectric.android.controller.ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();  // stops the editor's poll timer
    }

    void start() throws Exception {
        // setup() runs the activity through create, start and resume; the controller is kept so
        // tearDown can destroy it.
        activity = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
        idle(2000);
        click(R.id.imageView_button4_Cars);
    }

    /**
     * Advances the main looper in 100 ms steps, sleeping 20 ms of real time before each so
     * background BLE threads can run; idle(2000) is 20 steps, about 400 ms of real time.
     */
    void idle(long ms) throws Exception {
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        idle(600);
    }

    void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Each character is pressed by looking up the id button_keyboard_ plus the lowercase
     * character, so hex letters A to F press button_keyboard_a to button_keyboard_f; after OK a
     * real second passes so the next OK comes at least a second later.
     */
    void keys(String text) throws Exception {
        for (char c : text.toCharArray())
            activity.findViewById(activity.getResources().getIdentifier("button_keyboard_" + Character.toLowerCase(c), "id", activity.getPackageName())).performClick();
        click(R.id.button_keyboard_ok);
        Thread.sleep(1000);
    }

    static <T> T ble(String field) {
        return ReflectionHelpers.getStaticField(BleController.class, field);
    }

    /** Pairs the car on screen by SN 0102030405060708, MAC AABBCCDDEEFF, password 123456, as the module answers
     *  (on each GATT server the app opens: its 1 s watchdog may close one, the pair loop then opens another). */
    void pairBySn() throws Exception {
        click(R.id.button_save_or_next);
        click(R.id.imageView_pair_method_sn_and_password);
        click(R.id.button_pair_method_start_pair);
        keys("0102030405060708");
        keys("AABBCCDDEEFF");
        keys("123456");
        BluetoothDevice module = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF");
        BluetoothGattServer server = null;
        // Polls for up to 60 s of real time, one 100 ms looper step per pass, until the bond frame
        // is written. Each new server instance is answered once: service added, module connected,
        // and its descriptor written with 1, 0, the BLE value that turns notifications on; a null
        // server or one already answered is skipped.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end && !bondFrameSent(); idle(100)) {
            BluetoothGattServer s = ble("gattServer");
            BluetoothGattCharacteristic ch = ble("gattCharacteristic");
            if (s == null || s == server) continue;
            BluetoothGattServerCallback cb = shadowOf(server = s).getGattServerCallback();
            cb.onServiceAdded(BluetoothGatt.GATT_SUCCESS, ch.getService());
            shadowOf(server).notifyConnection(module);
            cb.onDescriptorWriteRequest(module, 1, ch.getDescriptors().get(0), false, true, 0, new byte[]{1, 0});
        }
        assertTrue(bondFrameSent());
        // The module's reply: the text SN: followed by the bytes 1 to 8, which
        // pairNewCarBySnAndPassword finds as the entry's centralId 0102030405060708, and four more
        // bytes.
        byte[] sn = {'S', 'N', ':', 1, 2, 3, 4, 5, 6, 7, 8, 0x78, 0x56, 0x34, 0x12};
        // Written to whichever server is current at this point, as request 2 at offset 0.
        shadowOf((BluetoothGattServer) ble("gattServer")).notifyOnCharacteristicWriteRequest(module, 2, ble("gattCharacteristic"), false, true, 0, sn);
        idle(1000);
    }

    /** The current characteristic holds the bond frame, phone battery % last. */
    static boolean bondFrameSent() {
        BluetoothGattCharacteristic ch = ble("gattCharacteristic");
        // A characteristic with no value yet fails the check; the pattern's last two characters
        // are either -- or the 57 % set in setUp.
        return ch != null && ch.getValue() != null && new String(ch.getValue()).matches("C0        1-------(--|57)");
    }

    @Test
    public void pairNewCarBySnAndPassword() throws Exception {
        start();
        click(R.id.button_add_car);
        type(R.id.editText_car_name, "Golf");
        pairBySn();
        assertEquals(1, MainActivity.pairedBleDevices.size());
        BleDeviceEntry entry = MainActivity.pairedBleDevices.get(0);
        assertEquals(MainActivity.addedCarId, entry.carId);
        assertEquals("0102030405060708", entry.centralId);
        assertEquals(1, prefs.getInt("key_ble_ble_devices_count", 0));
        assertFalse(BleController.pairLoopRunning);  // the confirmed pairing ended the pair loop: no time-out later
    }

    @Test
    public void addCarSavesNameAndRegistration() throws Exception {
        start();
        click(R.id.button_add_car);
        // A name of two spaces must be refused with the fill-all-fields toast.
        type(R.id.editText_car_name, "  ");
        click(R.id.button_save_or_next);
        assertEquals(activity.getString(R.string.STR_CAR_EDIT_PLEASE_FILL_ALL_FIELDS), ShadowToast.getTextOfLatestToast());
        type(R.id.editText_car_name, "Golf");
        type(R.id.editText_car_registr_number, "KR 1234");
        pairBySn();
        // After pairing the same button saves the car, stored under the index 0 keys together with
        // carsNumber.
        click(R.id.button_save_or_next);
        assertEquals(1, MainActivity.cars.size());
        assertEquals("Golf", MainActivity.cars.get(0).name);
        assertEquals("Golf", prefs.getString("carNameKey0", null));
        assertEquals("KR 1234", prefs.getString("carRegistrNumberKey0", null));
        assertEquals(1, prefs.getInt("carsNumber", 0));
    }
}
