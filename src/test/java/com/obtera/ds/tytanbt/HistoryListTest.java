/*
 * Checks that history entries written through HistoryStore survive an activity restart and appear
 * in the history tab's list, newest first, with event label, car name and date-time. setUp empties
 * the static state that would otherwise carry over between tests. The test then adds two entries,
 * destroys the activity, clears the in-memory list and starts a fresh activity. Finally it reads
 * the rows straight from the list adapter.
 */
package com.obtera.ds.tytanbt;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obtera.ds.ds700app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** History tab: stored events, newest first, with car name and time, also after a restart. */
@RunWith(RobolectricTestRunner.class)
public class HistoryListTest {

    @Before
    public void setUp() {
        // The car lists, the keyboard instance and the history store are static, so they keep
        // their contents across tests in one JVM and must be emptied first; the preference write
        // sets the first-run flag for the next start.
        MainActivity.cars.clear();
        MainActivity.pairedBleDevices.clear();
        PinKeyboardView.instance = null;
        HistoryStore.entries.clear();
        HistoryStore.currentIndex = 0;
        RuntimeEnvironment.getApplication().getSharedPreferences("com.obtera.ds.tytan", Context.MODE_PRIVATE)
                .edit().putBoolean("key_first_run_flag", true).commit();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void historyTabListsEventsNewestFirstWithCarAndTime() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        HistoryStore.instance.addEntry(activity, 16, -1, "Audi");
        HistoryStore.instance.addEntry(activity, 17, -1, "Fiat");
        // Index 0 holds the entry added last, so this is the Fiat entry's time, reused below to
        // match the first row.
        String newestTime = ((HistoryStore.HistoryEntry) HistoryStore.entries.get(0)).time;
        controller.pause().stop().destroy();

        // restart: the store is read back from SharedPreferences
        HistoryStore.entries.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.imageView_button2_history).performClick();
        ShadowLooper.idleMainLooper();
        ListView list = activity.findViewById(R.id.listView_history);
        assertEquals(2, list.getAdapter().getCount());
        FrameLayout parent = new FrameLayout(activity);
        // Rows are requested from the adapter directly with no view to reuse, so the checks do not
        // depend on the ListView having laid out its children.
        View first = list.getAdapter().getView(0, null, parent);
        View second = list.getAdapter().getView(1, null, parent);
        assertEquals("1. Unlock", text(first, R.id.textView_history_event));
        assertEquals("Fiat", text(first, R.id.textView_car_name));
        // The row must show a date in the form of four digits, two and two, then one or more
        // spaces, then the stored time string.
        assertTrue(text(first, R.id.textView_park_time).matches("\\d{4}-\\d\\d-\\d\\d +" + newestTime));
        assertEquals("2. Lock", text(second, R.id.textView_history_event));
        assertEquals("Audi", text(second, R.id.textView_car_name));
        assertEquals(View.GONE, activity.findViewById(R.id.textView_empty_info).getVisibility());
    }
}
