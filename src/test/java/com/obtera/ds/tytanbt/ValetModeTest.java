/*
 * Plays the module's side of the Bluetooth link for the valet screen. A shadow of
 * BluetoothGattServer records each characteristic notification the phone sends, and helper methods
 * inject the module's connection, subscription and writes. setUp resets BLE and UI statics, grants
 * permissions, enables location and Bluetooth, bonds a fake LE device, and saves one car with a
 * paired device entry. The test waits for the app's background task to open the GATT server, then
 * connects as the module and opens the hidden valet screen. Holding the on and off buttons must
 * send the expected frames, and the valet icon must follow the module's status frames.
 */
package com.obtera.ds.tytanbt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.obtera.ds.ble.BleController;
import com.obtera.ds.ds700app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import common.BleDeviceEntry;

/** Hidden valet screen: holding on/off sends the module's command, the module's status shows the valet state. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ValetModeTest.ModuleSide.class)
public class ValetModeTest {
    /**
     * Static so the shadow instance that Robolectric creates can reach it; it is cleared before
     * each button hold.
     */
    static final List<byte[]> notified = new ArrayList<>();

    /** What the module receives: every notification of the phone's characteristic. */
    @Implements(BluetoothGattServer.class)
    public static class ModuleSide extends ShadowBluetoothGattServer {
        /**
         * Replaces the real method, so nothing is sent and every notified value is recorded
         * instead.
         */
        @Implementation
        protected boolean notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic ch, boolean confirm) {
            // A copy keeps each frame as it was when sent, even if the characteristic's value
            // changes afterwards.
            notified.add(ch.getValue().clone());
            return true;
        }
    }

    static final String MAC = "AA:BB:CC:DD:EE:01";
    /**
     * Must match the service the app's GATT server publishes; characteristic() takes the first
     * characteristic of that service.
     */
    static final UUID SERVICE = UUID.fromString("cab33f91-41dc-12b3-0945-28a614b77eee");
    Application app;
    BluetoothDevice module;
    BluetoothGattServer server;
    MainActivity activity;

    @Before
    public void setUp() {
        MainActivity.instance = null;
        MainActivity.cars.clear();
        MainActivity.pairedBleDevices.clear();
        PinKeyboardView.instance = null;
        BleController.fullBleReset();
        BleController.bluetoothAdapter = null;
        BleController.stateListener = null;
        BleController.connected = false;
        EditCarFragment.bleConnectionEnabled = true;
        HomeFragment.displayMode = 1;
        AppSettings.moduleStatus = new BleStatusParser();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        module = adapter.getRemoteDevice(MAC);
        shadowOf(module).setType(BluetoothDevice.DEVICE_TYPE_LE);
        // The bonded set contains the module, so the app finds it among paired devices.
        shadowOf(adapter).setBondedDevices(Collections.singleton(module));
        // a car paired with the module, Bluetooth use and range (pilot) on, saved as the app saves it
        app.getSharedPreferences("com.obtera.ds.tytan", Context.MODE_PRIVATE).edit().clear()
                .putBoolean("key_first_run_flag", true).putInt("carsNumber", 1).putString("carNameKey0", "Audi")
                .putInt("carID0", 1).putInt("activeCarKey", 0).commit();
        // The settings are loaded before the entry is added and saved after, so the paired entry
        // is persisted together with the car; carId 1 matches carID0.
        AppSettings.loadSettings(app);
        BleDeviceEntry entry = new BleDeviceEntry();
        entry.carId = 1;
        entry.address = MAC;
        entry.centralId = "0102030405060708";
        entry.bleUse = true;
        entry.pilotFunctionEnabled = true;
        MainActivity.pairedBleDevices.add(entry);
        AppSettings.saveSettings(app);
    }

    static void idle(long ms) throws InterruptedException {
        // Same pattern as a real-time settle, in finer 20 ms steps of sleeping and then running
        // due main-looper work.
        for (long t = 0; t < ms; t += 20) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    static byte[] hex(String s) {
        // Spaces in the frame strings only aid reading and are stripped before parsing.
        return BleController.parseHexToBytes(s.replace(" ", ""));
    }

    BluetoothGattCharacteristic characteristic() {
        return server.getService(SERVICE).getCharacteristics().get(0);
    }

    void moduleWrites(String frame) {
        // The arguments follow onCharacteristicWriteRequest: request id 7, not a prepared write,
        // response needed, offset 0.
        shadowOf(server).notifyOnCharacteristicWriteRequest(module, 7, characteristic(), false, true, 0, hex(frame));
    }

    /** The module connects to the phone's GATT server and subscribes to the characteristic. */
    void moduleConnects() throws Exception {
        // what BLEConnectService does every 3 s opens the server
        for (int i = 0; i < 50 && server == null; i++) {
            // Polls up to 50 times, roughly 5 s or more, until the private static gattServer is
            // set.
            BleController.runBackgroundTask(activity);
            idle(100);
            server = ReflectionHelpers.getStaticField(BleController.class, "gattServer");
        }
        // Reports the service as added, as the Bluetooth stack would after addService.
        shadowOf(server).getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, server.getService(SERVICE));
        // Lists the module as a connected GATT device, so the manager's connected-device queries
        // include it.
        shadowOf((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE))
                .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, module);
        shadowOf(server).notifyConnection(module);
        // Writes the enable-notifications value {1, 0} to the characteristic's first descriptor,
        // subscribing the module.
        shadowOf(server).getGattServerCallback().onDescriptorWriteRequest(module, 1, characteristic().getDescriptors().get(0), false, true, 0, new byte[]{1, 0});
        // the module tells its host name
        moduleWrites("D1 00000000 4453373030 00000000000000000000");
    }

    /** Holds a button until its progress bar fills and the command fires. */
    boolean sentWhileHolding(int buttonId, String frame) throws Exception {
        View button = activity.findViewById(buttonId);
        // The down and up events share this down time; the up event is stamped 800 ms later.
        long t = SystemClock.uptimeMillis();
        notified.clear();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The button stays held for 800 ms of real and looper time before release.
        idle(800);
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, 5, 5, 0));
        // Status and other frames sent meanwhile are ignored; the check passes if any recorded
        // frame equals the expected one.
        return notified.stream().anyMatch(b -> Arrays.equals(hex(frame), b));
    }

    /** The icon blinks with the 500 ms refresh while the module reports valet mode. */
    boolean valetIconShown() throws Exception {
        // The first idle lets the status frame be processed. Six samples 250 ms apart then cover
        // 1.5 s, three refresh periods, and sampling at half the period catches both phases of the
        // blink.
        idle(600);
        boolean shown = false;
        for (int i = 0; i < 6; i++) {
            idle(250);
            shown |= activity.findViewById(R.id.imageView_valet_icon_valet).getVisibility() == View.VISIBLE;
        }
        return shown;
    }

    @Test
    public void valetOnAndOffSendTheirCommandsAndShowTheModulesState() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs start-up posts and timers before the module connects.
        idle(500);
        moduleConnects();
        // the hidden screen: two taps and a long press on the home display
        View display = activity.findViewById(R.id.relativeLayout_home_display);
        display.performClick();
        display.performClick();
        display.performLongClick();
        idle(300);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(ValetFragment.class.getName()));

        assertTrue(sentWhileHolding(R.id.button_valet_on, "4346 040900F2 0000000000000000000000000000"));
        // The display text changes as soon as the on command has gone out, before any status frame
        // arrives.
        assertEquals("Service mode on", ((TextView) activity.findViewById(R.id.textView_valet_display_text_1)).getText().toString());
        // This status frame differs from the later one only in its 0007 group, which the later
        // frame has as 0000.
        moduleWrites("D2 1027 00 0000 0007 00 00 00 00 0000000000 000000");
        assertTrue(valetIconShown());

        assertTrue(sentWhileHolding(R.id.button_valet_off, "4346 040A00F1 0000000000000000000000000000"));
        moduleWrites("D2 1027 00 0000 0000 00 00 00 00 0000000000 000000");
        // After the off command and the status frame with 0000, the icon must stay hidden in every
        // sample.
        assertFalse(valetIconShown());
    }
}
