/*
 * Opens Settings through More and flips the vibration and notch-fix checkboxes, checking that each
 * click is written to preferences at once. It then resets the AppSettings statics, destroys the
 * activity and starts a new one. The checkboxes shown after the restart can therefore only come
 * from the saved preferences.
 */
package com.obtera.ds.tytanbt;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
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

/** Settings screen (More → Settings): a switch pressed is saved and comes back after a restart. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTogglesTest {
    SharedPreferences prefs;

    @Before
    public void setUp() {
        MainActivity.cars.clear();
        MainActivity.pairedBleDevices.clear();
        PinKeyboardView.instance = null;
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.obtera.ds.tytan", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("key_first_run_flag", true).commit();
    }

    /**
     * Takes a controller so one helper serves both the first and the restarted activity; the idle
     * after each click lets the menu and then the Settings fragment appear before the next lookup.
     */
    static MainActivity openSettings(ActivityController<MainActivity> controller) {
        MainActivity activity = controller.get();
        activity.findViewById(R.id.imageView_button5_More).performClick();
        ShadowLooper.idleMainLooper();
        ((ViewGroup) activity.findViewById(R.id.linearLayout_more_menu)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void switchesAreSavedAndRestoredAfterRestart() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = openSettings(controller);
        CheckBox vibrations = activity.findViewById(R.id.checkBox_use_vibrations);
        CheckBox notchFix = activity.findViewById(R.id.checkBox_settings_notch_fix);
        // On fresh preferences, vibrations default to on and the notch fix to off.
        assertTrue(vibrations.isChecked());
        assertFalse(notchFix.isChecked());

        vibrations.performClick();
        notchFix.performClick();
        // Each default passed to getBoolean is the opposite of the expected value, so a missing
        // key fails the check.
        assertFalse(prefs.getBoolean("key_use_vibrations", true));
        assertTrue(prefs.getBoolean("key_isNotchFix", false));

        // forget the values in memory: only what was saved may come back
        AppSettings.useVibrations = true;
        AppSettings.isNotchFix = false;
        // The full lifecycle down to destroy runs before a new activity is built from scratch.
        controller.pause().stop().destroy();
        activity = openSettings(Robolectric.buildActivity(MainActivity.class).setup());
        assertFalse(((CheckBox) activity.findViewById(R.id.checkBox_use_vibrations)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.checkBox_settings_notch_fix)).isChecked());
    }
}
