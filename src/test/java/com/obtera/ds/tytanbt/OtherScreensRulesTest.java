/*
 * Tests the static rules behind settings, language, the parking meter countdown, history and
 * alarms. It calls AppSettings, LanguageFragment, ParkingMeterFragment, HistoryStore and
 * AlarmReceiver directly against the Robolectric application and its shared preferences, without
 * starting an activity. setUp clears the MainActivity, car and history statics these calls read,
 * so each test starts from empty lists and index 0.
 */
package com.obtera.ds.tytanbt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Calendar;
import java.util.Locale;

/** Rules the settings, history, language and parking meter screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensRulesTest {
    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Uses the same preferences file name the app's settings are read from in every test here.
        prefs = app.getSharedPreferences("com.obtera.ds.tytan", Context.MODE_PRIVATE);
        MainActivity.instance = null;
        MainActivity.cars.clear();
        HistoryStore.entries.clear();
        HistoryStore.currentIndex = 0;
    }

    @Test
    public void appCodeShorterThanFourIsReplacedByTheDefault() {
        // "12" is shorter than four characters and falls back to the default, while the
        // five-character "98765" is kept, so four is the minimum and longer codes are accepted.
        prefs.edit().putString("key_app_code", "12").commit();
        AppSettings.loadSettings(app);
        assertEquals(AppSettings.defaultAppCode, AppSettings.appCode);
        prefs.edit().putString("key_app_code", "98765").commit();
        AppSettings.loadSettings(app);
        assertEquals("98765", AppSettings.appCode);
    }

    @Test
    public void languageWithoutSavedChoiceFollowsTheDeviceCountryElseEnglish() {
        // Each pair maps a device country to the expected language code; GB matches neither
        // special case and falls to "en".
        String[][] cases = {{"PL", "pl"}, {"DE", "de"}, {"GB", "en"}};
        Locale device = Locale.getDefault();
        for (String[] c : cases) {
            // Language "xx" leaves the country as the only signal the app can use.
            Locale.setDefault(new Locale("xx", c[0]));
            // Removing the key simulates a missing choice; the next assertion also checks that
            // loading writes the derived code back to preferences.
            prefs.edit().remove("appLocaleKey").commit();
            AppSettings.loadSettings(app);
            assertEquals(c[1], AppSettings.appLocale);
            assertEquals(c[1], prefs.getString("appLocaleKey", null));
        }
        // Restores the JVM default locale so later tests see the device locale again.
        Locale.setDefault(device);
        // a stored language the app does not have pages for: the pages fall back to the first one
        AppSettings.appLocale = "fr";
        assertEquals("pl", LanguageFragment.getSupportedLanguage());
    }

    /**
     * Builds seconds on the same day-of-year scale the tests use for endSeconds. For example,
     * 10:00:05 on day 2 gives 5 + 0 + 36000 + 172800 = 208805.
     */
    static int nowSeconds() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.SECOND) + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.HOUR_OF_DAY) * 3600
                + c.get(Calendar.DAY_OF_YEAR) * 86400;
    }

    @Test
    public void remainingTimeIsClampedAtZeroAndDropsWholeDays() {
        ParkingMeterFragment.parkingActive = false;
        assertEquals("00:00:00", ParkingMeterFragment.formatRemaining());
        ParkingMeterFragment.parkingActive = true;
        // An end five seconds in the past clamps to zero rather than showing a negative time.
        ParkingMeterFragment.endSeconds = nowSeconds() - 5;
        assertEquals("00:00:00", ParkingMeterFragment.formatRemaining());
        ParkingMeterFragment.endSeconds = nowSeconds() + 9 * 3600 + 59 * 60 + 59;
        // Accepts 58 or 59 because a second may tick between computing endSeconds and formatting.
        assertTrue(ParkingMeterFragment.formatRemaining().matches("09:59:5[89]"));
        // 86400 + 3600 + 60 + 10 = 90070 s ahead; with the whole day dropped, 3670 s remain, which
        // is 01:01:10, or 09 if a second passed.
        ParkingMeterFragment.endSeconds = nowSeconds() + 86400 + 3600 + 60 + 10;
        assertTrue(ParkingMeterFragment.formatRemaining().matches("01:01:(09|10)"));
    }

    @Test
    public void historyKeepsTheNewestFiftyNewestFirstAcrossReload() {
        HistoryStore store = new HistoryStore(app);
        for (int i = 0; i < 53; i++) store.addEntry(app, 16, -1, "car" + i);
        // Building a second store makes the assertions check what loading produces, not just the
        // list filled by addEntry.
        new HistoryStore(app);
        // Of 53 entries, the three oldest (car0 to car2) are dropped; newest first puts car52 at
        // index 0 and car3 at index 49.
        assertEquals(50, HistoryStore.entries.size());
        assertEquals("car52", ((HistoryStore.HistoryEntry) HistoryStore.entries.get(0)).carName);
        assertEquals("car51", ((HistoryStore.HistoryEntry) HistoryStore.entries.get(1)).carName);
        assertEquals("car3", ((HistoryStore.HistoryEntry) HistoryStore.entries.get(49)).carName);
    }

    @Test
    public void finalParkingAlarmStopsTheMeterNotifiesAndOpensTheApp() {
        SharedPreferences park = app.getSharedPreferences(PackageNames.PARK_PACKAGE_NAME, Context.MODE_PRIVATE);
        // A started meter with the reminder flag off makes the receiver take the final-alarm path
        // rather than the reminder path ParkingMeterTest exercises.
        park.edit().putBoolean(ParkingMeterSetFragment.keyIsStarted, true)
                .putBoolean(ParkingMeterSetFragment.keyShowReminder, false).commit();
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
        assertFalse(park.getBoolean(ParkingMeterSetFragment.keyIsStarted, true));
        // The final notice uses the same notification id as the reminder, so it replaces the
        // reminder in the notification shade.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10220);
        assertEquals("Your parking time is over.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The receiver must also bring MainActivity forward, marked with the launch-from-alarm
        // extra.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra(ParkingMeterFragment.extraLaunchFromAlarm, false));
    }

    @Test
    public void aNewSirenStopsTheOneStillPlaying() throws Exception {
        // Every media source is reported as 60 s long with no preparation delay, so the shadow
        // player can prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AppSettings.initSoundPlayer(app);
        AppSettings.useSirene = true;
        // Nulling the player first lets the polling loop detect when playAlarm has created one.
        AppSettings.alarmPlayer = null;
        AppSettings.playAlarm(app, 0);
        // The player appears asynchronously, so this polls for up to 100 × 20 ms = 2 s.
        for (int i = 0; i < 100 && AppSettings.alarmPlayer == null; i++) Thread.sleep(20);
        MediaPlayer first = AppSettings.alarmPlayer;
        assertNotNull(first);
        AppSettings.playAlarm(app, 0);
        for (int i = 0; i < 100 && AppSettings.alarmPlayer == first; i++) Thread.sleep(20);
        assertNotSame(first, AppSettings.alarmPlayer);
        // END is the shadow state after release(), so the older siren was freed, not just left
        // paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());   // released
        // Stops the second player so no sound keeps running into later tests.
        AppSettings.stopAlarmSound();
    }
}
