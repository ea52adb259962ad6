/*
 * Tests the edit-car screen for one stored car, Golf with carId 7, paired to a bonded module at
 * AA:BB:CC:DD:EE:FF. setUp clears the statics earlier tests leave behind, stores this car and its
 * BleDeviceEntry, allows exact alarms and makes the app's two BLE services bindable. Most tests
 * open the editor from the car list's edit icon and then act on its views, or call
 * EditCarFragment's onDataReceived and onScanResult directly with hand-built 20-byte frames. Tests
 * needing a live link use openEditorAndConnect, which answers BleController's static GATT server
 * as the module would; what the app sends is read back from the static characteristic, and module
 * frames go in as write requests to it.
 */
package com.obtera.ds.tytanbt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.*;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.obtera.ds.ds700app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import com.obtera.ds.ble.BleController;
import org.robolectric.util.ReflectionHelpers;
import common.BleDeviceEntry;

/** Edit car screen of a car paired with a module, opened from the car list's edit icon. */
@RunWith(RobolectricTestRunner.class)
public class EditCarTest {
    MainActivity activity;
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Up to 20 s for each leftover BLE thread, so none is still running while the statics are
        // reset.
        for (Thread t : Thread.getAllStackTraces().keySet())  // an earlier test's BLE sends and watchdogs
            if (t.getName().startsWith("BLE-")) t.join(20000);
        new StartAppTest().resetStatics();
        MainActivity.addedCarId = -1;
        BleController.fullBleReset();
        for (String f : new String[]{"appContext", "bleContext"})  // an earlier test's context
            ReflectionHelpers.setStaticField(BleController.class, f, null);
        BleController.bleUseEnabled = false;   // host reply of an earlier test
        // No peripheral row may stay selected in the editor from an earlier test.
        EditCarFragment.selectedIndex = -1;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf((android.os.PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations("com.obtera.ds.ds700app", true);   // no battery popup 1 s after the start
        prefs = app.getSharedPreferences("com.obtera.ds.tytan", Context.MODE_PRIVATE);
        module = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF");
        // Only the module is bonded, so the stored entry refers to a bonded device.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new java.util.HashSet<>(java.util.Arrays.asList(module)));
        ButtonInfo car = new ButtonInfo();
        car.name = "Golf";
        car.plateNumber = "KR 1234";
        car.carId = 7;
        MainActivity.cars.add(car);
        MainActivity.activeCarIndex = 0;
        BleDeviceEntry entry = new BleDeviceEntry();
        entry.carId = 7;
        entry.address = module.getAddress();
        entry.centralId = "0102030405060708";
        // carId 7 ties this entry to the Golf car.
        MainActivity.pairedBleDevices.add(entry);
        AppSettings.firstRunFlag = true;
        // Saved before start so the activity finds the car, its entry and the first-run flag in
        // preferences.
        AppSettings.saveSettings(app);
        // Exact alarms are allowed so the background task's alarm can be checked in
        // switchesAreSavedAndScheduleTheBackgroundTask.
        org.robolectric.shadows.ShadowAlarmManager.setCanScheduleExactAlarms(true);
        bindable(app, com.obtera.ds.ble.BLEConnectService.class);
        bindable(app, com.obtera.ds.ble.BLEJokerMovingService.class);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();  // stops the editor's poll timer
    }

    /** Lets the app bind its local service as the system would. */
    static void bindable(Application app, Class<? extends android.app.Service> c) {
        // Robolectric builds the real service, and its onBind binder is handed to any bindService
        // for this intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new android.content.Intent(app, c),
                new android.content.ComponentName(app, c), Robolectric.setupService(c).onBind(null));
    }

    /** The top dialog's button. */
    View dialogButton(int id) {
        // Buttons are looked up in the dialog on top of MainActivity.dialogStack, the one pushed
        // last.
        return ((View) MainActivity.dialogStack.lastElement()).findViewById(id);
    }

    BluetoothDevice module;

    /** Opens the active car's editor by its edit icon on the car list. */
    void openEditor() throws Exception {
        start();
        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(R.id.recyclerView_cars);
        // getChildAt counts the rows on screen, which matches activeCarIndex while the list shows
        // its cars from the top.
        list.getChildAt(MainActivity.activeCarIndex).findViewById(R.id.imageView_editCar).performClick();
        idle(600);
        assertFalse(EditCarFragment.isAddMode);
    }

    /** Opens the editor with BLE use and pilot on; the module connects to the app's GATT server and subscribes.
     *  The app's 1 s add-service watchdog may close a server: reopen it the app's way till one outlives it. */
    void openEditorAndConnect() throws Exception {
        // Both switches are stored on before the activity starts, so the editor opens with BLE use
        // and pilot on.
        MainActivity.pairedBleDevices.get(0).bleUse = true;
        MainActivity.pairedBleDevices.get(0).pilotFunctionEnabled = true;
        AppSettings.saveSettings(RuntimeEnvironment.getApplication());
        openEditor();
        shadowOf(module).setType(BluetoothDevice.DEVICE_TYPE_LE);
        BluetoothGattServer added = null;
        // At most 600 passes of 100 ms looper time. With no server and no watchdog active, the
        // first pass starts one through sendRange for the active car and later passes through
        // initBleService. A server is answered once, and only while the app waits for its service
        // or no watchdog runs; then the test waits 1.5 s and up to 20 s more for the watchdogs,
        // and stops if that same server is still current.
        for (int i = 0; i < 600; i++, idle(100)) {
            BluetoothGattServer server = ble("gattServer");
            BluetoothGattCharacteristic ch = ble("gattCharacteristic");
            boolean quiet = watchdogsDone();
            if (server == null && quiet && added == null) BleController.sendRange(activity, MainActivity.getActiveCarId());
            else if (server == null && quiet) BleController.initBleService(activity);  // as a send to the connected module does
            if (server == null || server == added || !(BleController.waitingForServiceAdded || quiet)) continue;
            BluetoothGattServerCallback cb = shadowOf(added = server).getGattServerCallback();
            cb.onServiceAdded(BluetoothGatt.GATT_SUCCESS, ch.getService());
            // The module must also show as connected in BluetoothManager's GATT device list,
            // besides the server's connection callback.
            shadowOf((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, module);
            shadowOf(server).notifyConnection(module);
            cb.onDescriptorWriteRequest(module, 1, ch.getDescriptors().get(0), false, true, 0, new byte[]{1, 0});
            Thread.sleep(1500);
            for (int j = 0; j < 400 && !watchdogsDone(); j++) Thread.sleep(50);
            if (ble("gattServer") == server) break;
        }
        assertSame(added, ble("gattServer"));
        idle(500);
    }

    /** No add-service watchdog is waiting or cycling Bluetooth. */
    public static boolean watchdogsDone() {
        // A live thread whose name starts with BLE-startTimeoutOffOnBT means a watchdog is still
        // pending.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().startsWith("BLE-startTimeoutOffOnBT")) return false;
        // With no such thread, the static off-on flag must be false too.
        return !(Boolean) ble("isOffOnInProgress");
    }

    /** The module writes a 20-byte frame to the app's characteristic. */
    void moduleWrites(int... b) throws Exception {
        // The frame is padded to 20 bytes and sent as write request 3 at offset 0; 300 ms of
        // looper time lets the app react.
        shadowOf((BluetoothGattServer) ble("gattServer")).notifyOnCharacteristicWriteRequest(module, 3, ble("gattCharacteristic"), false, true, 0, frame(b));
        idle(300);
    }

    static byte[] sent() {  // what the app last wrote to its characteristic
        return ((BluetoothGattCharacteristic) ble("gattCharacteristic")).getValue();
    }

    static <T> T ble(String field) {
        return ReflectionHelpers.getStaticField(BleController.class, field);
    }

    static BleDeviceEntry saved(SharedPreferences prefs) {
        // The entry of the car at index 0 is stored as JSON and read back through Gson.
        return new com.google.gson.Gson().fromJson(prefs.getString("key_ble_device_in_vehicle_0", null), BleDeviceEntry.class);
    }

    ActivityController<MainActivity> controller;

    void start() throws Exception {
        activity = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
        idle(2000);
        click(R.id.imageView_button4_Cars);
    }

    /**
     * Each 100 ms looper step comes after 20 ms of real sleep; idle(600) is 6 steps.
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

    @Test
    public void deleteCarAfterLongPressConfirm() throws Exception {
        openEditor();
        click(R.id.button_edit_car_delete_vehicle);
        // A plain click on the confirm button must not delete: the car count is still 1 after it.
        dialogButton(R.id.button_btc_dialog_positive).performClick();
        idle(600);
        assertEquals(1, MainActivity.cars.size());
        // Only a long click confirms; it removes the car, its module entry and sets the stored car
        // count to 0.
        dialogButton(R.id.button_btc_dialog_positive).performLongClick();
        idle(600);
        assertEquals(0, MainActivity.cars.size());
        assertEquals(0, MainActivity.pairedBleDevices.size());
        assertEquals(0, prefs.getInt("carsNumber", -1));
    }

    @Test
    public void changeModulePassword() throws Exception {
        openEditorAndConnect();
        click(R.id.button_edit_car_ds700_password_change);
        // The long click confirms, and the app writes the password frame.
        dialogButton(R.id.button_btc_dialog_positive).performLongClick();
        byte[] frame = sent();
        int pw = BleController.bleCommandIndex;
        // The frame starts with 0x7E, then the password from bleCommandIndex low byte first: byte
        // 1 holds bits 0 to 7 and byte 3 bits 16 to 23.
        assertEquals(0x7E, frame[0] & 0xFF);
        assertEquals(pw & 0xFF, frame[1] & 0xFF);
        assertEquals((pw >> 16) & 0xFF, frame[3] & 0xFF);
        // The module answers 0x7E, the rest of the frame zero.
        moduleWrites(0x7E);
        // The done message ends with the three password bytes as hex from low to high, so 0x123456
        // would end in 563412.
        String done = activity.getString(R.string.STR_VEHICLE_EDIT_CHANGE_PASSWORD_DONE_INFO) + String.format("%02X%02X%02X", pw & 0xFF, (pw >> 8) & 0xFF, (pw >> 16) & 0xFF);
        assertEquals(done, ((android.widget.TextView) dialogButton(R.id.textView_btc_dialog_message)).getText().toString());
    }

    @Test
    public void listPeripheralsAndUnpairOne() throws Exception {
        openEditorAndConnect();
        // After 0xD1, 1 from the module the app is expected to write 0x7B; the loop gives it up to
        // 200 looper steps.
        moduleWrites(0xD1, 1);
        for (int i = 0; i < 200 && (sent()[0] & 0xFF) != 0x7B; i++) idle(100);
        assertEquals(0x7B, sent()[0] & 0xFF);
        // The list comes as 0x7C frames with byte 1 set to 0, 1, 2 and then 0xFF; frame 1 carries
        // the name Remote 1, and one row results.
        moduleWrites(0x7C, 0, 2, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x12, 0x34, 0x56);
        moduleWrites(0x7C, 1, 1, 'R', 'e', 'm', 'o', 't', 'e', ' ', '1');
        moduleWrites(0x7C, 2, 2, 1, 1, 1, 0x78, 0x56, 0x34, 0x12, 0xFF, 0xFF, 0, 0, 80);
        moduleWrites(0x7C, 0xFF);
        android.widget.ListView list = activity.findViewById(R.id.listView_btc_module_peripherals);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Remote 1", ((android.widget.TextView) row.findViewById(R.id.textView_peripheral_name)).getText().toString());
        // After the more icon is pressed the row is built again, and the unpair icon is taken from
        // the new view.
        row.findViewById(R.id.imageView_peripheral_more).performClick();
        list.getAdapter().getView(0, null, list).findViewById(R.id.imageView_peripheral_unpair).performClick();
        idle(600);
        dialogButton(R.id.button_btc_dialog_positive).performLongClick();
        // Confirming the unpair writes 0x79 with byte 1 equal to 0.
        assertEquals(0x79, sent()[0] & 0xFF);
        assertEquals(0, sent()[1]);
    }

    @Test
    public void switchesAreSavedAndScheduleTheBackgroundTask() throws Exception {
        openEditor();
        // Each click is stored to preferences at once, as the saved entry read below shows.
        click(R.id.checkBox_edit_car_ble_use_lock_unlock);
        click(R.id.checkBox_edit_car_ble_joker_function);
        click(R.id.checkBox_edit_car_ble_joker_moving);
        BleDeviceEntry e = saved(prefs);
        assertTrue(e.pilotFunctionEnabled);
        assertTrue(e.bleUse);
        assertTrue(e.jokerEnabled);
        assertTrue(e.jokerMoving);
        android.app.AlarmManager am = (android.app.AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Some alarm must be scheduled once the switches are on.
        assertNotNull(shadowOf(am).getNextScheduledAlarm());
    }

    static byte[] frame(int... b) {
        // Values not given stay 0 and each int keeps its low 8 bits, so 0xFF becomes -1 as a byte;
        // more than 20 values throw ArrayIndexOutOfBoundsException.
        byte[] f = new byte[20];
        for (int i = 0; i < b.length; i++) f[i] = (byte) b[i];
        return f;
    }

    @Test
    public void batteryAndRssiFramesDecodePerValueType() throws Exception {
        openEditor();
        EditCarFragment f = (EditCarFragment) activity.getSupportFragmentManager().findFragmentByTag(EditCarFragment.class.getName());
        // Two records are added at index 0 (a) and 1 (b) so the frames have rows to fill.
        RawRecord a = new RawRecord("a"), b = new RawRecord("b");
        f.peripheralItems.add(a);
        f.peripheralItems.add(b);
        f.onDataReceived(frame(0x8D, 0, 1, 0, 80, 255));   // battery %, 255 = unknown
        assertEquals(80, a.batteryLevel);
        // 255 in one byte becomes -1.
        assertEquals(-1, b.batteryLevel);
        f.onDataReceived(frame(0x8D, 1, 2, 1, 0xC4));      // RSSI (signed) from index 1
        // 0xC4 read as signed is -60; a is outside this frame's range from index 1, so its rssi
        // stays 0.
        assertEquals(-60, b.rssi);
        assertEquals(0, a.rssi);
        f.onDataReceived(frame(0x8D, 0xFF, 3, 0, 0x34, 0x12, 0xFF, 0x00));  // two-byte little-endian
        // 0x34, 0x12 give 0x1234 for a and 0xFF, 0x00 give 255 for b, which here is kept, unlike
        // the one-byte 255 above.
        assertEquals(0x1234, a.batteryLevel);
        assertEquals(255, b.batteryLevel);
    }

    @Test
    public void addModeSwitchesTheNewCarEditModeTheActiveCar() throws Exception {
        ButtonInfo car = new ButtonInfo();
        car.name = "Audi";
        car.carId = 9;
        MainActivity.cars.add(car);
        BleDeviceEntry e9 = new BleDeviceEntry();
        e9.carId = 9;
        e9.address = module.getAddress();
        MainActivity.pairedBleDevices.add(e9);
        // Audi, carId 9, is the active car, at index 1.
        MainActivity.activeCarIndex = 1;
        AppSettings.saveSettings(RuntimeEnvironment.getApplication());
        openEditor();
        // The lock/unlock switch acts on the edited car's entry at index 1, not on the first.
        click(R.id.checkBox_edit_car_ble_use_lock_unlock);
        assertFalse(MainActivity.pairedBleDevices.get(0).pilotFunctionEnabled);
        assertTrue(MainActivity.pairedBleDevices.get(1).pilotFunctionEnabled);
        click(R.id.imageView_button4_Cars);
        click(R.id.button_add_car);
        BleDeviceEntry added = new BleDeviceEntry();
        // The new car's entry is added with addedCarId, so the joker switch has an entry to act
        // on.
        added.carId = MainActivity.addedCarId;
        MainActivity.pairedBleDevices.add(added);
        AppSettings.saveSettings(activity);
        click(R.id.checkBox_edit_car_ble_joker_function);
        // In add mode the switch acts on the new car's entry only, not on the active car's.
        assertTrue(MainActivity.pairedBleDevices.get(2).jokerEnabled);
        assertFalse(MainActivity.pairedBleDevices.get(0).jokerEnabled || MainActivity.pairedBleDevices.get(1).jokerEnabled);
    }

    @Test
    public void renameIsSavedInPlace() throws Exception {
        openEditor();
        android.widget.EditText name = activity.findViewById(R.id.editText_car_name);
        // A name of one space is refused with a toast.
        name.setText(" ");
        click(R.id.button_save_or_next);
        assertEquals(activity.getString(R.string.STR_CAR_EDIT_PLEASE_FILL_ALL_FIELDS), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        name.setText("Golf GTI");
        click(R.id.button_save_or_next);
        assertEquals(activity.getString(R.string.STR_CAR_SAVED), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(1, MainActivity.cars.size());
        // Renaming keeps carId 7, so the car and its module entry stay linked.
        assertEquals(7, MainActivity.cars.get(0).carId);
        assertEquals("Golf GTI", prefs.getString("carNameKey0", null));
        assertEquals(7, MainActivity.pairedBleDevices.get(0).carId);
    }

    @Test
    public void sensorEntryOfferedFromModuleFirmware202() throws Exception {
        openEditor();
        EditCarFragment f = (EditCarFragment) activity.getSupportFragmentManager().findFragmentByTag(EditCarFragment.class.getName());
        f.onDataReceived(frame(0x7C, 0, 2, 0, 1));   // bonded list header, firmware 2.0.1
        click(R.id.button_edit_car_enable_pair_in_central);
        assertEquals(View.GONE, activity.findViewById(R.id.radioButton_pair_device_select_kaipule_sensor).getVisibility());
        // The pair dialog is closed before it is opened again.
        click(R.id.button_pair_device_select_negative);
        // A 2.0.2 header; now the sensor choice must show.
        f.onDataReceived(frame(0x7C, 0, 2, 0, 2));
        click(R.id.button_edit_car_enable_pair_in_central);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.radioButton_pair_device_select_kaipule_sensor).getVisibility());
    }

    @Test
    public void sensorOfUnknownKindDoesNotBlockLaterSensors() throws Exception {
        openEditor();
        EditCarFragment f = (EditCarFragment) activity.getSupportFragmentManager().findFragmentByTag(EditCarFragment.class.getName());
        byte[] ad = new byte[20];
        // The scan record holds "iSensor " at bytes 5 to 12 and the sensor kind in byte 19.
        System.arraycopy("iSensor ".getBytes(), 0, ad, 5, 8);
        ad[19] = 1;   // a kind with no label: no dialog
        f.onScanResult(ad, -40, "AA:BB:CC:DD:EE:01");
        ad[19] = 69;  // smoke sensor
        f.onScanResult(ad, -40, "AA:BB:CC:DD:EE:02");
        idle(300);
        // The dialog on top must be for the second sensor, whose address ends in EE:02.
        assertTrue(((android.widget.TextView) dialogButton(R.id.textView_btc_dialog_message)).getText().toString().contains("EE:02"));
    }

    @Test
    public void closingASensorNameDialogDetachesThatDialog() throws Exception {
        start();
        // Two sensor name overlays are shown, the second over the first.
        EnterSensorNameLayout first = new EnterSensorNameLayout(activity, null, 100);
        first.showOverlay();
        EnterSensorNameLayout second = new EnterSensorNameLayout(activity, null, 101);
        second.showOverlay();
        // Cancelling the first must detach only the first and leave the second as current.
        first.findViewById(R.id.button_enter_sensor_name_negative).performClick();
        idle(600);
        assertNull(first.getParent());
        assertNotNull(second.getParent());
        assertSame(second, EnterSensorNameLayout.current);
    }
}
