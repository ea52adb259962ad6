/*
 * Starts MainActivity with three stored cars, each with a paired module whose address the shadow
 * adapter reports as bonded, and works the car list: a tap saves the active index, a long-press
 * drag moves a row and the saved order follows, and restarts must not add item decorations. The
 * third test removes one bond while the activity is paused and checks that on resume the app drops
 * that car yet keeps the same car active. Each test resets statics through StartAppTest and saves
 * settings before building the activity.
 */
package com.obtera.ds.tytanbt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.obtera.ds.ds700app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashSet;
import java.util.Set;

import common.BleDeviceEntry;

/** The car list: a tap makes a car active, a long-press drag reorders the cars and the order is saved. */
@RunWith(RobolectricTestRunner.class)
public class CarsListTest {

    @Test
    public void tapMakesACarActiveAndDragReordersAndSaves() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Statics are cleared and reloaded from preferences, and the first-run flag is stored as
        // true before the activity starts.
        new StartAppTest().resetStatics();
        AppSettings.loadSettings(app);
        AppSettings.firstRunFlag = true;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> bonded = new HashSet<>();
        String[] names = {"Golf", "Polo", "Passat"};
        // Cars get ids 7, 8, 9 and module addresses ending 60, 61, 62; each entry's carId matches
        // its car's.
        for (int i = 0; i < 3; i++) {
            ButtonInfo car = new ButtonInfo();
            car.name = names[i];
            car.carId = 7 + i;
            MainActivity.cars.add(car);
            BleDeviceEntry entry = new BleDeviceEntry(); // every car in the list has its paired module
            entry.carId = 7 + i;
            entry.address = "11:22:33:44:55:6" + i;
            entry.centralId = "010203040506070" + i;
            MainActivity.pairedBleDevices.add(entry);
            bonded.add(adapter.getRemoteDevice(entry.address));
        }
        // All three modules are reported as bonded.
        shadowOf(adapter).setBondedDevices(bonded);
        MainActivity.activeCarIndex = 0;
        AppSettings.saveSettings(app);
        Robolectric.buildActivity(MainActivity.class).setup();
        StartAppTest.settle(1500);
        MainActivity activity = MainActivity.instance;
        activity.findViewById(R.id.imageView_button4_Cars).performClick();
        StartAppTest.settle(300);
        RecyclerView list = activity.findViewById(R.id.recyclerView_cars);
        SharedPreferences prefs = app.getSharedPreferences("com.obtera.ds.tytan", Context.MODE_PRIVATE);

        // Tapping the second row makes Polo, index 1, the active car and saves it at once.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.linearLayout_car_item).performClick();
        StartAppTest.settle(100);
        assertEquals(1, prefs.getInt("activeCarKey", -1));

        // long-press the first row, drag it below the second one and release
        View row = list.getChildAt(0);
        float x = row.getWidth() / 2f, y = row.getHeight() / 2f;
        // The down event is held 800 ms of looper time so it counts as a long press before any
        // move.
        drag(list, MotionEvent.ACTION_DOWN, x, y);
        StartAppTest.settle(800);
        // Ten moves of 0.15 row height each bring the finger 1.5 rows down, to 2 row heights from
        // the list's top, the lower edge of the second row.
        for (int step = 1; step <= 10; step++) {
            drag(list, MotionEvent.ACTION_MOVE, x, y + step * row.getHeight() * 0.15f);
            StartAppTest.settle(50);
        }
        drag(list, MotionEvent.ACTION_UP, x, y + row.getHeight() * 1.5f);
        StartAppTest.settle(500);
        assertEquals("Polo", prefs.getString("carNameKey0", null));
        assertEquals("Golf", prefs.getString("carNameKey1", null));
        assertEquals("Passat", prefs.getString("carNameKey2", null));
        assertEquals(0, prefs.getInt("activeCarKey", -1)); // Polo stays the active car
    }

    @Test
    public void restartsOfTheListKeepOneDividerAndOneDragHelper() throws Exception {
        new StartAppTest().resetStatics();
        AppSettings.loadSettings(RuntimeEnvironment.getApplication());
        AppSettings.firstRunFlag = true;
        AppSettings.saveSettings(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        StartAppTest.settle(1500);
        controller.get().findViewById(R.id.imageView_button4_Cars).performClick();
        StartAppTest.settle(300);
        for (int i = 0; i < 2; i++) {  // the app is left and shown again twice
            // Each cycle stops the activity and brings it back through restart, start and resume.
            controller.pause().stop().restart().start().resume();
            StartAppTest.settle(300);
        }
        RecyclerView list = controller.get().findViewById(R.id.recyclerView_cars);
        // Only DividerItemDecoration instances are counted here; the total below also covers the
        // drag helper.
        int dividers = 0;
        for (int i = 0; i < list.getItemDecorationCount(); i++)
            if (list.getItemDecorationAt(i) instanceof DividerItemDecoration) dividers++;
        assertEquals(1, dividers);
        assertEquals(2, list.getItemDecorationCount());  // the divider and one drag helper
    }

    @Test
    public void activeCarStaysActiveWhenAnEarlierCarIsUnpairedInTheSystem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new StartAppTest().resetStatics();
        AppSettings.loadSettings(app);
        AppSettings.firstRunFlag = true;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> bonded = new HashSet<>();
        String[] names = {"Golf", "Polo", "Passat"};
        for (int i = 0; i < 3; i++) {
            ButtonInfo car = new ButtonInfo();
            car.name = names[i];
            car.carId = 7 + i;
            MainActivity.cars.add(car);
            BleDeviceEntry entry = new BleDeviceEntry();
            entry.carId = 7 + i;
            entry.address = "11:22:33:44:55:6" + i;
            MainActivity.pairedBleDevices.add(entry);
            bonded.add(adapter.getRemoteDevice(entry.address));
        }
        shadowOf(adapter).setBondedDevices(bonded);
        MainActivity.activeCarIndex = 1; // Polo
        AppSettings.saveSettings(app);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        StartAppTest.settle(500);
        bonded.remove(adapter.getRemoteDevice("11:22:33:44:55:60")); // Golf is unpaired in the system meanwhile
        shadowOf(adapter).setBondedDevices(bonded);
        controller.pause().resume(); // the app drops Golf on its return
        // Golf was at index 0, so Polo moves to index 0 and must still be the car returned as
        // active.
        assertEquals(2, MainActivity.cars.size());
        assertEquals("Polo", MainActivity.getActiveCar().name);
    }

    /**
     * One MotionEvent at the current uptime with no meta state, dispatched straight to the view,
     * so x and y are relative to the list.
     */
    static void drag(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }
}
