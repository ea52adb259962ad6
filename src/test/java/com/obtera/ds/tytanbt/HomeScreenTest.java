/*
 * Drives the main activity under Robolectric with a simulated Bluetooth stack and checks the home
 * screen's tabs, hold-to-send lock and unlock, the manual authorisation button, the module's
 * status display, the BLE-use switch and double back to exit. pairCarAndStart saves one car paired
 * with a module and starts a radio thread that plays the Android side of the GATT server the app
 * opens. It then starts the activity and waits until that server has been answered. The tests pump
 * the main looper through waitFor, read what the app serves from BleController's static server,
 * and inject module writes into it. tearDown stops the radio and the activity and waits for the
 * app's Bluetooth watchdogs before the next test runs.
 */
package com.obtera.ds.tytanbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtera.ds.ble.BleController;
import com.obtera.ds.ds700app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import common.BleDeviceEntry;

/** The home screen: tabs, hold to lock/unlock, the module's status frame, the BLE-use switch. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * Address of the module: saved in the paired entry and used to get the shadow remote device.
     */
    static final String MODULE = "11:22:33:44:55:66";
    Application app;
    BluetoothManager manager;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    Thread radio;
    /**
     * The last server the radio answered; written on the radio thread and read on the test thread,
     * hence volatile.
     */
    volatile BluetoothGattServer answered;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears the app's static state the way StartAppTest does, then loads settings and forces
        // the first-run flag.
        new StartAppTest().resetStatics();
        AppSettings.loadSettings(app);
        AppSettings.firstRunFlag = true;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS);
        manager = app.getSystemService(BluetoothManager.class);
        // An enabled adapter that reports multiple advertisement support, so the app can open its
        // server and advertise.
        shadowOf(manager.getAdapter()).setEnabled(true);
        shadowOf(manager.getAdapter()).setIsMultipleAdvertisementSupported(true);
    }

    /** Stops the radio, the app's timers and BLE: nothing of one test runs on into the next. */
    @After
    public void tearDown() throws InterruptedException {
        if (radio != null) radio.interrupt();
        // The interrupt ends the radio's sleep so playRadio returns; the join waits at most 5 s
        // for that.
        if (radio != null) radio.join(5000);
        if (controller != null) controller.pause().stop().destroy();
        // Polls up to 300 times 50 ms, 15 s in all, and goes on even if the watchdogs are still
        // running then.
        for (int i = 0; i < 300 && !EditCarTest.watchdogsDone(); i++) Thread.sleep(50); // no Bluetooth cycle runs on
    }

    void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = MainActivity.instance;
    }

    /** A car paired with its module as the app saves it; arm/disarm on, so the app serves the module at start. */
    BluetoothDevice pairCarAndStart() throws Exception {
        ButtonInfo car = new ButtonInfo();
        car.name = "Golf";
        car.carId = 7;
        MainActivity.cars.add(car);
        MainActivity.activeCarIndex = 0;
        BleDeviceEntry entry = new BleDeviceEntry();
        entry.carId = 7;
        entry.name = "Golf";
        entry.address = MODULE;
        entry.centralId = "0102030405060708";
        entry.bleUse = true;
        entry.pilotFunctionEnabled = true;
        MainActivity.pairedBleDevices.add(entry);
        // Saved before start, so the activity loads this car and entry from preferences as it
        // would after pairing.
        AppSettings.saveSettings(app);
        BluetoothDevice module = manager.getAdapter().getRemoteDevice(MODULE);
        shadowOf(module).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(manager.getAdapter()).setBondedDevices(Collections.singleton(module));
        (radio = new Thread(() -> playRadio(module))).start(); // the app opens its server while it starts
        start();
        // A one-element array, so the lambda can update the time of the last reopening pass.
        long[] pass = {System.currentTimeMillis()};
        assertTrue("the app serves the module", waitFor(() -> {
            boolean quiet = EditCarTest.watchdogsDone();
            if (gattServer() == null && quiet && System.currentTimeMillis() - pass[0] > 3000) { // a Bluetooth cycle closed it:
                pass[0] = System.currentTimeMillis();
                BleController.runBackgroundTask(activity); // BLEConnectService's pass every 3 s opens it again
            }
            // Ready once no Bluetooth cycle runs and the radio has answered the server the app
            // holds now, not an earlier one it closed.
            return quiet && answered != null && answered == gattServer();
        }));
        return module;
    }

    /** The radio, on its own thread as Android's binder: reports the service of each GATT server the app opens
     *  added (else the app cycles Bluetooth after 1 s); the module, seeing the app advertise, connects. */
    void playRadio(BluetoothDevice module) {
        while (true) {
            try {
                Thread.sleep(10);
                BluetoothGattServer server = gattServer();
                // Answers only a server it has not answered yet and whose service is already in
                // place, since onServiceAdded is passed that service.
                if (server != null && server != answered && !server.getServices().isEmpty()) {
                    shadowOf(server).getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, server.getServices().get(0));
                    // Only on the first answer is the module registered with the manager as a
                    // connected GATT device; later servers just get the connection notice.
                    if (answered == null)
                        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, module);
                    shadowOf(server).notifyConnection(module);
                    answered = server;
                }
            } catch (InterruptedException end) {
                // The interrupt from tearDown ends the thread, also when it lands during the
                // sleep.
                return;
            } catch (RuntimeException closedMeanwhile) { // answer the next one
            }
        }
    }

    /** Runs the app (threads in real time, main looper task by task) until the condition holds; false after 30 s. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        ShadowLooper looper = ShadowLooper.shadowMainLooper();
        // The condition is checked before each step, so one that already holds returns true at
        // once without running anything.
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) return false;
            // One pending main-looper task per step; when the looper is idle, 10 ms of real time
            // pass and the shadow clock moves by the same 10 ms, so delayed tasks fall due.
            if (!looper.isIdle()) looper.runOneTask();
            else { Thread.sleep(10); ShadowSystemClock.advanceBy(10, TimeUnit.MILLISECONDS); }
        }
        return true;
    }

    static BluetoothGattServer gattServer() {
        // Reads BleController's private static gattServer field by reflection.
        return ReflectionHelpers.getStaticField(BleController.class, "gattServer");
    }

    /** The frame the app serves the module; null while it has no server. */
    static byte[] servedFrame() {
        BluetoothGattServer server = gattServer();
        // The value of the first characteristic of the first service; also null when the server
        // has no service yet.
        return server == null || server.getServices().isEmpty() ? null : server.getServices().get(0).getCharacteristics().get(0).getValue();
    }

    int shownProgress;

    /** Holds v until the app serves the module a new "CA" frame and returns it; notes the progress shown meanwhile. */
    byte[] hold(View v) throws InterruptedException {
        ProgressBarButtons progress = activity.findViewById(R.id.progressBarButtons_home);
        // The frame served before the touch; the wait compares arrays by reference, so any other
        // array starting with C and A counts as new, even with equal bytes.
        byte[] before = servedFrame();
        shownProgress = 0;
        touch(v, MotionEvent.ACTION_DOWN);
        waitFor(() -> {
            // The highest progress seen during the wait is kept, so the tests can check that the
            // bar moved at all.
            shownProgress = Math.max(shownProgress, progress.getProgress());
            byte[] frame = servedFrame();
            return frame != null && frame != before && frame[0] == 'C' && frame[1] == 'A';
        });
        // Released only after the frame appears, so the hold lasts as long as the app needs; the
        // wait's result is not checked here.
        touch(v, MotionEvent.ACTION_UP);
        return servedFrame();
    }

    static void touch(View v, int action) {
        // Down and up events carry the same current uptime, at point (1, 1) with no meta state.
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
    }

    boolean shows(Class<?> fragment) throws InterruptedException {
        // Waits until the fragment container holds an instance of the given class; false after 30
        // s.
        return waitFor(() -> fragment.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)));
    }

    /** The module writes a frame to the app's characteristic. */
    static void write(BluetoothDevice module, int request, byte[] frame) {
        // Delivered as a write to the first characteristic, not prepared, with a response needed
        // and offset 0; the request ids only tell the writes apart.
        shadowOf(gattServer()).notifyOnCharacteristicWriteRequest(module, request,
                gattServer().getServices().get(0).getCharacteristics().get(0), false, true, 0, frame);
    }

    int drawn(int id) {
        // The drawable resource id an ImageView was set from, so images can be compared with
        // R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tabsSwitchHomeHistoryCarsMore() throws Exception {
        start();
        activity.findViewById(R.id.imageView_button2_history).performClick();
        assertTrue(shows(HistoryFragment.class));
        activity.findViewById(R.id.imageView_button4_Cars).performClick();
        assertTrue(shows(CarsFragment.class));
        // More opens a menu instead of a fragment; the Home tab below hides it again.
        activity.findViewById(R.id.imageView_button5_More).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayout_more_menu).getVisibility());
        activity.findViewById(R.id.imageView_button1_home).performClick();
        assertTrue(shows(HomeFragment.class));
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayout_more_menu).getVisibility());
    }

    @Test
    public void holdingLockAndUnlockSendsTheCommandsToTheModule() throws Exception {
        pairCarAndStart();
        // Lock first, then unlock: each hold waits for a CA frame other than the one served before
        // it.
        byte[] frame = hold(activity.findViewById(R.id.imageView_home_lock_background));
        assertTrue(shownProgress > 0);
        assertEquals("CA", new String(frame, 0, 2));
        assertEquals(2, frame[11]); // lock
        frame = hold(activity.findViewById(R.id.imageView_home_unlock_background));
        assertTrue(shownProgress > 0);
        assertEquals("CA", new String(frame, 0, 2));
        assertEquals(1, frame[11]); // unlock
    }

    @Test
    public void shortTapOnLockLeavesTheManualAuthButtonWorking() throws Exception {
        pairCarAndStart();
        BleDeviceEntry car = MainActivity.pairedBleDevices.get(0);
        car.jokerEnabled = car.jokerManConfirmed = true;
        View lock = activity.findViewById(R.id.imageView_home_lock_background);
        // The short tap comes first; the hold that follows on the manual authorisation button must
        // still make the app serve a new CA frame.
        touch(lock, MotionEvent.ACTION_DOWN);
        touch(lock, MotionEvent.ACTION_UP); // too short: only the hint
        byte[] frame = hold(activity.findViewById(R.id.button_home_manual_author));
        assertEquals('3', frame[10]); // manual joker authorisation
    }

    @Test
    public void moduleStatusFrameShowsOnTheHomeScreen() throws Exception {
        BluetoothDevice module = pairCarAndStart();
        byte[] frame = new byte[20];
        frame[0] = (byte) 0xD2;
        // 12600 is 0x3138, so byte 1 gets 0x38 and byte 2 gets 0x31.
        frame[1] = (byte) (12600 & 0xFF);   // 12.6 V, low byte first
        frame[2] = (byte) (12600 >> 8);
        frame[8] = (byte) 0x81;              // door status available, front left open
        frame[10] = (byte) 0x90;             // ignition on
        frame[11] = 21;                      // 21 degrees C
        write(module, 1, frame);
        TextView temperature = activity.findViewById(R.id.textView_ds700_temperature);
        // The write is handled on the app's looper, so the wait comes first and the other views
        // are read only after the temperature has changed.
        assertTrue(waitFor(() -> temperature.getText().toString().equals("21°C")));
        assertEquals("12.6V", ((TextView) activity.findViewById(R.id.textView_ds700_battery_voltage)).getText().toString());
        assertEquals(R.drawable.ds700_ignition, drawn(R.id.imageView_ds700_status_ignition));
        int frontLeft = drawn(R.id.imageView_ds700_status_vehicle_door_fl), frontRight = drawn(R.id.imageView_ds700_status_vehicle_door_fr);
        // Either the normal or the small drawable passes, since the test accepts both sizes.
        assertTrue(frontLeft == R.drawable.ds700_vehicle_open_fl || frontLeft == R.drawable.ds700_vehicle_open_fl_small);
        assertTrue(frontRight == R.drawable.ds700_vehicle_closed_fr || frontRight == R.drawable.ds700_vehicle_closed_fr_small);
        frame[11] = (byte) 0x80;             // the module has no temperature
        // The same frame with only byte 11 changed, sent as a new request.
        write(module, 2, frame);
        assertTrue(waitFor(() -> temperature.getVisibility() == View.INVISIBLE));
    }

    @Test
    public void bleUseSwitchChangesAndIsSaved() throws Exception {
        pairCarAndStart();
        activity.findViewById(R.id.imageView_switch_use_bt).performClick();
        // The first car is paired, so its toggle goes through and the toast reports BLE use turned
        // off.
        assertEquals(activity.getString(R.string.STR_BLE_USE_DISABLED), ShadowToast.getTextOfLatestToast());
        // The paired entry is stored as JSON under a key ending in its index 0.
        String saved = app.getSharedPreferences("com.obtera.ds.tytan", Context.MODE_PRIVATE).getString("key_ble_device_in_vehicle_0", "");
        assertTrue(saved, saved.contains("\"bleUse\":false"));
        // Reloading from preferences shows the change was saved, not only held in memory.
        AppSettings.loadSettings(app);
        assertTrue(!BleController.isBleUseEnabled());
        ButtonInfo unpaired = new ButtonInfo(); // a car not paired with a module: the toast names it
        unpaired.name = "Audi";
        unpaired.carId = 8;
        MainActivity.cars.add(unpaired);
        // The unpaired car becomes the active one, so the next toggle acts on it.
        MainActivity.activeCarIndex = 1;
        Thread.sleep(1100); // toggles less than 1 s apart are ignored
        activity.findViewById(R.id.imageView_switch_use_bt).performClick();
        assertEquals("Audi is not paired.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backTwiceOnHomeExitsAndTheFirstPressWarns() throws Exception {
        pairCarAndStart();
        while (!MainActivity.dialogStack.isEmpty()) activity.onBackPressed(); // the start-up popups close first
        // The first press only warns with a toast and leaves the activity running; the second
        // finishes it.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.STR_EXIT_PRESS_AGAIN_TO_EXIT), ShadowToast.getTextOfLatestToast());
        assertTrue(!activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
