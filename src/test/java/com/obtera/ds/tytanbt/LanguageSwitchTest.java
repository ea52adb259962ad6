/*
 * Drives the real MainActivity under Robolectric through More → Settings → Language for German,
 * Polish and English in turn. After each choice it checks the saved preference, a resolved
 * resource string, two home-screen labels, the About page HTML and the Help page URL. setUp clears
 * the static car and device lists and the pad instance, because those statics outlive any single
 * activity. The helpers click and more wrap every tap in a main-looper idle, so posted fragment
 * changes are in place before the next view lookup.
 */
package com.obtera.ds.tytanbt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.obtera.ds.ds700app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Settings → Language: the chosen language is saved and applied at once to strings, layout labels, About and Help. */
@RunWith(RobolectricTestRunner.class)
public class LanguageSwitchTest {

    @Before
    public void setUp() {
        MainActivity.cars.clear();
        MainActivity.pairedBleDevices.clear();
        PinKeyboardView.instance = null;
        // With the first-run flag already true, start-up does not stop on the licence dialog.
        // Writing "en" fixes the starting language; without a saved key the app would derive the
        // language from the device country.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.obtera.ds.tytan", Context.MODE_PRIVATE)
                .edit().putBoolean("key_first_run_flag", true).putString("appLocaleKey", "en").commit();
    }

    static void click(int id) {
        MainActivity.instance.findViewById(id).performClick();
        // Running what the click posted, such as fragment transactions, lets the following
        // findViewById see the new screen.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Opens the More menu and clicks its child at the given index; these tests use 0 for Settings,
     * 1 for About, 2 for Help and 3 for the parking meter.
     */
    static void more(int entry) {
        click(R.id.imageView_button5_More);
        ((ViewGroup) MainActivity.instance.findViewById(R.id.linearLayout_more_menu)).getChildAt(entry).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void languageIsSavedAndAppliedToStringsAboutAndHelp() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The arrays are parallel: index i pairs a language button with its code and the texts
        // expected in that language. English comes last, so the preference ends as setUp wrote it.
        int[] buttons = {R.id.button_language_de, R.id.button_language_pl, R.id.button_language_en};
        String[] codes = {"de", "pl", "en"};
        String[] noCar = {"Kein Fahrzeug", "Brak pojazdu", "No vehicle"};
        String[] aboutText = {"Steuert das DS700", "Sterowanie", "Controls the DS700"};
        String[] vehiclesTab = {"Fahrzeuge", "Pojazdy", "Vehicles"};
        for (int i = 0; i < codes.length; i++) {
            more(0);
            click(R.id.button_language);
            click(buttons[i]);
            // The choice must be persisted as soon as the button is pressed, not only applied in
            // memory.
            assertEquals(codes[i], RuntimeEnvironment.getApplication().getSharedPreferences("com.obtera.ds.tytan",
                    Context.MODE_PRIVATE).getString("appLocaleKey", null));
            MainActivity activity = MainActivity.instance;
            // Resolving the string through the activity proves its resources now use the chosen
            // locale, not just that the key was written.
            assertEquals(noCar[i], activity.getString(R.string.STR_ACTIVE_CAR_TITLE_WHEN_NO_CARS));
            click(R.id.imageView_button1_home);
            assertEquals(noCar[i], ((TextView) activity.findViewById(R.id.textView_active_car_name)).getText().toString());
            // The Cars tab label is taken as the second child of the Cars icon's parent, so this
            // relies on the bottom bar placing the text right after the icon.
            assertEquals(vehiclesTab[i], ((TextView) ((ViewGroup) activity.findViewById(R.id.imageView_button4_Cars).getParent()).getChildAt(1)).getText().toString());

            more(1);
            // The About WebView is loaded with Base64 data; decoding getLastLoadData gives the
            // HTML, which must carry the lang attribute and a phrase in the chosen language.
            String html = new String(Base64.decode(shadowOf((WebView) activity.findViewById(R.id.webView_about))
                    .getLastLoadData().data, Base64.DEFAULT));
            assertTrue(html, html.contains("lang=\"" + codes[i] + "\"") && html.contains(aboutText[i]));
            more(2);
            // Help is loaded from a per-language asset folder, for example help-pl/help.html for
            // Polish.
            assertEquals("file:///android_asset/help-" + codes[i] + "/help.html",
                    shadowOf((WebView) activity.findViewById(R.id.webView_help)).getLastLoadedUrl());
        }
    }
}
