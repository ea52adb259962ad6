/*
 * Launches MainActivity as a fresh start, with native graphics so the first screen can be drawn to
 * a PNG. It checks three start-up paths: a first run shows the licence over the home screen, and
 * accepting it stores the first-run flag. With app-code protection saved, the code pad shows
 * instead. On the pad, the first back press only warns and the second reaches the back dispatcher.
 * resetStatics clears activity, fragment and BLE statics, and settle lets real time pass for the
 * app's timer threads while running what they post.
 */
package com.obtera.ds.tytanbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.activity.OnBackPressedCallback;

import com.obtera.ds.ble.BleController;
import com.obtera.ds.ds700app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/** Starts the app as its launcher does and saves the first screen to target/start-screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    /** Static state of the app that outlives an activity; the tests of the start and home screen reset it. */
    @Before
    public void resetStatics() {
        MainActivity.cars.clear();
        MainActivity.pairedBleDevices.clear();
        MainActivity.dialogStack.clear();
        MainActivity.isLicenseDialogShown = false;
        MainActivity.disableTemporaryAppCode = false;
        MainActivity.skipAppCodeOnResume = false;
        PinKeyboardView.instance = null;
        FragmentNavigator.backPressCount = 0;
        HomeFragment.menuLeftLayout = null;
        HomeFragment.menuButtonsLayout = null;
        ParkingMeterFragment.parkingActive = false;
        AppSettings.moduleStatus = new BleStatusParser();
        BleController.clearCommandState();
        BleController.pairLoopRunning = false;
        BleController.bluetoothManager = null; // else the adapter of an earlier test is kept
        // Set through ReflectionHelpers, which works whatever the field's visibility.
        ReflectionHelpers.setStaticField(BleController.class, "bluetoothAdapter", null);
    }

    /** Lets the app's timer threads post to the main thread and runs what they posted. */
    static void settle(long millis) throws InterruptedException {
        // Each step sleeps 50 ms of real time for the background timers, then advances
        // Robolectric's clock by 50 ms and runs what is due; 1500 ms means 30 steps.
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void firstRunShowsTheLicenceOnTheHomeScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(1500);
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out the decor view exactly at 1080×1920 gives a full phone-sized
        // frame to draw into the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path needs a target directory under the working directory, or
        // FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream(new File("target/start-screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(HomeFragment.class.getName()));
        assertTrue(MainActivity.isLicenseDialogShown);
        AppDialog licence = null;
        // Several start-up dialogs can be stacked; the licence is picked out by its message
        // beginning with the terms-of-use text.
        for (Object d : MainActivity.dialogStack) {
            if (((AppDialog) d).messageView.getText().toString().startsWith(activity.getString(R.string.STR_TERMS_OF_USE_INFO)))
                licence = (AppDialog) d;
        }
        assertNotNull(licence);
        // Accepting the licence is what stores the first-run flag as true.
        licence.positiveButton.performClick();
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("com.obtera.ds.tytan", Context.MODE_PRIVATE)
                .getBoolean("key_first_run_flag", false));
    }

    @Test
    public void withAnAppCodeTheCodePadShowsFirst() throws Exception {
        // Loading first and saving after the changes keeps every other setting at its loaded
        // value.
        AppSettings.loadSettings(RuntimeEnvironment.getApplication());
        AppSettings.firstRunFlag = true;
        AppSettings.isAppCodeProtected = true;
        AppSettings.saveSettings(RuntimeEnvironment.getApplication());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true); // else the app skips the pad for the BT prompt
        Robolectric.buildActivity(MainActivity.class).setup();
        settle(1500);
        assertNotNull(PinKeyboardView.instance);
        assertEquals(2, PinKeyboardView.instance.mode);
        assertNotNull(PinKeyboardView.instance.getParent());
        // No licence dialog appears because firstRunFlag was saved as true.
        assertTrue(!MainActivity.isLicenseDialogShown);
    }

    @Test
    public void secondBackOnTheCodePadGoesBackOnce() throws Exception {
        AppSettings.loadSettings(RuntimeEnvironment.getApplication());
        AppSettings.firstRunFlag = true;
        AppSettings.isAppCodeProtected = true;
        AppSettings.saveSettings(RuntimeEnvironment.getApplication());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(1500);
        while (!MainActivity.dialogStack.isEmpty()) activity.onBackPressed(); // the start-up popups close first
        // A one-element array lets the anonymous callback change the count; it counts only presses
        // that get past MainActivity's own handling into the dispatcher.
        int[] backs = {0};
        activity.getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() { backs[0]++; } // where the activity's own back handling lands
        });
        activity.onBackPressed(); // warns
        assertEquals(0, backs[0]);
        // The second press is let through, so the count reaches one.
        activity.onBackPressed();
        assertEquals(1, backs[0]);
    }
}
