/*
 * Checks that a bond-mode joker advertisement, delivered to a scan callback while
 * BluetoothLeService is bound, leads the edit-car screen to send the bond command to the active
 * car's connected module. The test adds a car and a paired module entry to the app's static lists
 * and marks the module connected through the shadow BluetoothManager. It then opens the edit-car
 * fragment, binds the service, starts joker pairing mode and advances the clocks so the scan runs.
 * Last, it injects a scan result built from raw advertising bytes. tearDown removes the car and
 * the entry so the static lists are left as they were found.
 */
package com.obtera.ds.tytanbt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.obtera.ds.ble.BleController;
import com.obtera.ds.jokercontrol.BluetoothLeService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import common.BleDeviceEntry;

/** A joker in bond mode, seen by the central service, makes the edit-car screen send the bond command. */
@RunWith(RobolectricTestRunner.class)
public class JokerBondScanTest {

    /**
     * Kept as fields so tearDown removes exactly these objects from the static lists.
     */
    final ButtonInfo car = new ButtonInfo();
    final BleDeviceEntry module = new BleDeviceEntry();

    @After
    public void tearDown() {
        MainActivity.cars.remove(car);
        MainActivity.pairedBleDevices.remove(module);
    }

    @Test
    public void jokerBondAdvertisementMakesEditCarSendBondCommand() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        shadowOf(adapter).setEnabled(true);
        // Static state is reset first; currentCommand starts empty, so the command asserted at the
        // end can only come from this run.
        BluetoothLeService.serviceRunning = false;
        ReflectionHelpers.setStaticField(BleController.class, "currentCommand", "");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the active car, whose alarm module is connected
        car.carId = 7;
        MainActivity.cars.add(car);
        MainActivity.activeCarIndex = MainActivity.cars.size() - 1;
        module.carId = 7;
        module.address = "D0:00:00:00:00:07";
        MainActivity.pairedBleDevices.add(module);
        BluetoothDevice moduleDevice = adapter.getRemoteDevice(module.address);
        shadowOf(moduleDevice).setType(BluetoothDevice.DEVICE_TYPE_LE);
        ((ShadowBluetoothManager) Shadow.extract(manager)).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, moduleDevice);

        FragmentNavigator.showEditCar(activity, false);
        ShadowLooper.idleMainLooper();
        EditCarFragment fragment = (EditCarFragment) activity.getSupportFragmentManager().findFragmentByTag(EditCarFragment.class.getName());
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        // bindService from the app now returns this service's binder, so the fragment binds to the
        // instance built here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                service.onBind(new Intent(app, BluetoothLeService.class)));
        fragment.onDeviceSelected(EditCarFragment.PAIR_MODE_JOKER_BT_PAIR);
        // onBind restarts the scan 500 ms later on its own thread; the service's 10 s scan cycle runs on
        Thread.sleep(700);
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);

        // the joker unit in bond mode: bond UUID + manufacturer data ending in its serialization
        byte[] adv = new byte[31];
        byte[] uuid = {(byte) 0xCC, 0x6C, (byte) 0xB7, 0x14, (byte) 0xA6, 0x28, 0x45, 0x09, (byte) 0xB3, 0x12, (byte) 0xDC, 0x41, (byte) 0xA3, 0x4F, (byte) 0xB3, (byte) 0xCA};
        // Each advertising structure starts with its length counting the type byte: 0x11 is 17 for
        // the type byte plus 16 UUID bytes, and 0x0A is 10 for the type 0xFF plus nine data bytes.
        // The zeros after offset 28 end the record.
        adv[0] = 0x11;
        adv[1] = 0x07;
        System.arraycopy(uuid, 0, adv, 2, 16);
        byte[] maker = {0x0A, (byte) 0xFF, 0x59, 0x00, 0x33, 0x01, 0x02, 0x03, 0x04, 0x05};
        System.arraycopy(maker, 0, adv, 18, maker.length);
        BluetoothDevice joker = adapter.getRemoteDevice("C0:11:22:33:44:55");
        // Takes the first scan callback registered with the shadow scanner, which must exist by
        // now, and feeds it the result at RSSI -60.
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next()
                .onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(joker, ScanRecord.parseFromBytes(adv), -60, 0));
        // Runs the main-looper work the scan result posted before the fragment state and the
        // command are read.
        ShadowLooper.idleMainLooper();

        assertEquals(5, fragment.commState);
        // the start-bond command that BleController sends to the car's connected module
        assertEquals("07        ----------", ReflectionHelpers.getStaticField(BleController.class, "currentCommand"));
    }
}
