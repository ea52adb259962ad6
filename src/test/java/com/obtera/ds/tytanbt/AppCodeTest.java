/*
 * Tests the app's code lock: turning it on from Settings, defining the code on PinKeyboardView,
 * being asked for it at the next start, and backing out of a code change. The pad is reached
 * through the static PinKeyboardView.instance, and digits are pressed by index into KEYS, with the
 * main looper advanced 1.1 s after each press. setUp clears the statics that would carry cars,
 * devices, the last pause time and an open pad over from another test.
 */
package com.obtera.ds.tytanbt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.obtera.ds.ds700app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** Settings → protect with a code: the code is set, asked at the next start, wrong refused, right let in. */
@RunWith(RobolectricTestRunner.class)
public class AppCodeTest {
    /**
     * Indexed by digit, so KEYS[d] is the key for d and type handles only the characters 0 to 9.
     */
    static final int[] KEYS = {R.id.button_keyboard_0, R.id.button_keyboard_1, R.id.button_keyboard_2,
            R.id.button_keyboard_3, R.id.button_keyboard_4, R.id.button_keyboard_5, R.id.button_keyboard_6,
            R.id.button_keyboard_7, R.id.button_keyboard_8, R.id.button_keyboard_9};

    @Before
    public void setUp() {
        MainActivity.cars.clear();
        MainActivity.pairedBleDevices.clear();
        MainActivity.lastPauseTime = 0;
        PinKeyboardView.instance = null;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);   // with Bluetooth off the code is not asked
        RuntimeEnvironment.getApplication().getSharedPreferences("com.obtera.ds.tytan", Context.MODE_PRIVATE)
                .edit().putBoolean("key_first_run_flag", true).commit();
    }

    /**
     * Needs an open pad: with PinKeyboardView.instance null the lookup throws
     * NullPointerException.
     */
    static void press(int id) {
        PinKeyboardView.instance.findViewById(id).performClick();
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
    }

    static void type(String code) throws InterruptedException {
        // c - '0' turns a digit character into its KEYS index, for example '5' into 5.
        for (char c : code.toCharArray()) press(KEYS[c - '0']);
        Thread.sleep(1000);   // the keyboard ignores OK pressed again within a second
        press(R.id.button_keyboard_ok);
    }

    @Test
    public void backOnTheChangeCodePadKeepsProtectionOn() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.obtera.ds.tytan", Context.MODE_PRIVATE);
        // Code and protection are stored before the activity starts, so it comes up with
        // protection on.
        prefs.edit().putString("key_app_code", "2580").putBoolean("key_isAppCodeProtected", true).commit();
        MainActivity.skipAppCodeOnResume = true;   // the code is not asked at this start
        shadowOf((PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations("com.obtera.ds.ds700app", true);   // no battery popup 1 s after the start
        MainActivity activity = SettingsTogglesTest.openSettings(Robolectric.buildActivity(MainActivity.class).setup());
        while (!MainActivity.dialogStack.isEmpty()) activity.onBackPressed();   // the start's popups are closed
        activity.findViewById(R.id.button_settings_change_code).performClick();
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(SettingsFragment.class.getName());
        settings.appCodeChangeAlert.findViewById(R.id.button_btc_dialog_positive).performClick();
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        // The change-code alert's positive button opens the pad in mode 3, the same mode the
        // define flow reaches in the next test.
        assertEquals(3, PinKeyboardView.instance.mode);
        // Back on the open pad closes it with no new code; the stored flag and the checkbox must
        // both stay on.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertNull(PinKeyboardView.instance);
        assertTrue(prefs.getBoolean("key_isAppCodeProtected", false));
        assertTrue(((CheckBox) activity.findViewById(R.id.checkBox_use_code)).isChecked());
    }

    @Test
    public void codeIsSetThenAskedAtStartWrongRefusedRightLetIn() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The More tab, then the first entry of its menu, opens Settings.
        activity.findViewById(R.id.imageView_button5_More).performClick();
        ((ViewGroup) activity.findViewById(R.id.linearLayout_more_menu)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.checkBox_use_code).performClick();
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(SettingsFragment.class.getName());
        // Confirming the define alert opens the pad.
        settings.appCodeDefineAlert.findViewById(R.id.button_btc_dialog_positive).performClick();
        assertEquals(3, PinKeyboardView.instance.mode);
        PinKeyboardView keyboard = PinKeyboardView.instance;
        // The code is typed twice; after the second OK the pad is closed and its blink timer
        // cleared.
        type("2580");
        type("2580");
        assertNull(PinKeyboardView.instance);
        assertNull(keyboard.blinkTimer);   // the closed pad's cursor blink is stopped
        // Destroying the activity ends this session, so the next build is a fresh start.
        controller.pause().stop().destroy();

        // The in-memory code settings are cleared, so the lock at the next start can come only
        // from what was stored.
        AppSettings.appCode = "";
        AppSettings.isAppCodeProtected = false;
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertTrue(MainActivity.isEnterAppCodeLayoutVisible());
        // A wrong code is refused with a toast and the lock stays up.
        type("1234");
        assertEquals("Incorrect code.", ShadowToast.getTextOfLatestToast());
        assertTrue(MainActivity.isEnterAppCodeLayoutVisible());
        // Four deletes clear the four wrong digits before the right code is typed.
        for (int i = 0; i < 4; i++) press(R.id.button_keyboard_del);
        type("2580");
        assertNull(PinKeyboardView.instance);
    }
}
