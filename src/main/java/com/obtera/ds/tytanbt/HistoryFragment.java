/*
 * Shows the stored history as a scrollable list, with a clock line that updates every second. When
 * the activity is created it looks up its views and copies each HistoryStore entry into a
 * HistoryItem through createHistoryItem. It then binds the list to HistoryAdapter, which colours
 * each row and picks its icon by event type. A tap on a row of a detail-capable type saves the
 * list's scroll position and the row index in static fields, and the next onResume() scrolls back
 * there once. onResume() starts a timer whose task refreshes the clock text on the UI thread, and
 * onPause() and onDestroy() cancel it.
 */
package com.obtera.ds.tytanbt;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obtera.ds.ds700app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HistoryFragment extends Fragment implements AdapterView.OnItemClickListener {

    TextView emptyInfo;
    ListView listView;
    TextView currentTimeText;
    TextView activeCarText;

    HistoryAdapter adapter;
    /**
     * Raw list of HistoryItem rows; the adapter keeps a reference to this same list object, so
     * fillItems() refills the list the adapter reads.
     */
    ArrayList items = new ArrayList();

    /**
     * Static, so this value and the scroll fields below are shared by every instance of the
     * fragment and outlive any single instance; -1 means no row has been chosen.
     */
    static int selectedPosition = -1;

    /**
     * Index of the first visible row at the last detail click; -1 means nothing is saved, which
     * onResume() checks before scrolling.
     */
    static int savedFirstVisible = -1;
    /**
     * Pixel offset of that row's top edge, passed as the second argument of setSelectionFromTop().
     */
    static int savedTopOffset = 0;

    /**
     * Set only by a detail click and cleared on every onResume(), so the saved scroll is applied at most
     * once.
     */
    static boolean restoreScroll = false;

    /**
     * Recreated in each onResume() and cancelled in onPause() and onDestroy().
     */
    Timer timer;

    /**
     * Builds the row for the stored entry at the given position; the context is not read.
     */
    public static HistoryItem createHistoryItem(Context context, int position) {
        // Field mapping: entryId becomes eventType, ackCode becomes eventCode and commandCode
        // becomes detail; position must be a valid index into HistoryStore.entries or get()
        // throws.
        HistoryItem hi = new HistoryItem();
        HistoryStore.HistoryEntry entry = (HistoryStore.HistoryEntry) HistoryStore.entries.get(position);
        hi.eventType = entry.entryId;
        hi.eventCode = entry.ackCode;
        hi.date = entry.date;
        hi.time = entry.time;
        hi.carName = entry.carName;
        hi.detail = entry.commandCode;
        return hi;
    }

    class HistoryAdapter extends ArrayAdapter {

        /**
         * Built from the adapter's context when the adapter is created; used to inflate rows when
         * no recycled view is given.
         */
        LayoutInflater inflater = LayoutInflater.from(getContext());
        private  List items;

        @Override
        public HistoryItem getItem(int position) {
            // Reads the adapter's own reference to the list passed to the constructor, which is
            // the fragment's items list.
            return (HistoryItem) items.get(position);
        }

        public HistoryAdapter(Context context, int textViewResourceId, List objects) {
            super(context, textViewResourceId, objects);
            this.items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = null;
            // Reuses the recycled row when the ListView offers one, so inflation happens only when
            // there is no view to recycle.
            if (convertView == null) {
                row = inflater.inflate(R.layout.history_list_item, null);
            }
            else {
                row = convertView;
            }
            // When isRemoving() is true the row is returned unbound, possibly still showing a recycled
            // row's old text.
            if (isRemoving()) {
                return row;
            }
            HistoryItem item = getItem(position);
            if (item == null) {
                return row;
            }

            TextView tvEvent = (TextView) row.findViewById(R.id.textView_history_event);
            TextView tvCarDesc = (TextView) row.findViewById(R.id.textView_car_name);
            TextView tvParkTime = (TextView) row.findViewById(R.id.textView_park_time);
            ImageView btnDetails = (ImageView) row.findViewById(R.id.imageView_icon_details);

            // Text colour depends on the event type
            int color = 0xFFFFFFFF;
            // Colour groups: type 1 is red, 2 is green, 1000–1009 except 1001 are grey, 1001 and
            // 1011 are orange, 1010 and 1012 are cyan, and any other type, e.g. 16, stays white.
            switch (item.eventType) {
                case 1:
                    color = 0xFFFF0000; // red
                    break;
                case 2:
                    color = 0xFF227F0F; // green
                    break;
                case 1000:
                case 1002:
                case 1003:
                case 1004:
                case 1005:
                case 1006:
                case 1007:
                case 1008:
                case 1009:
                    color = 0xFF909090; // grey
                    break;
                case 1001:
                case 1011:
                    color = 0xFFF58220; // orange
                    break;
                case 1010:
                case 1012:
                    color = 0xFF16C1F3; // cyan
                    break;
                default:
                    color = 0xFFFFFFFF; // white
                    break;
            }

            tvEvent.setTextColor(color);

            if (btnDetails != null) {
                // Types 16–18 get icon_rw_white, and the eleven detail types (the same set
                // onItemClick() accepts) get icon_details. Any other type hides the icon with
                // INVISIBLE, so the row keeps its layout space.
                switch (item.eventType) {
                    case 16:
                    case 17:
                    case 18:
                        btnDetails.setVisibility(View.VISIBLE);
                        btnDetails.setImageResource(R.drawable.icon_rw_white);
                        break;
                    case 1000:
                    case 1001:
                    case 1002:
                    case 1003:
                    case 1004:
                    case 1005:
                    case 1006:
                    case 1008:
                    case 1010:
                    case 1011:
                    case 1012:
                        btnDetails.setVisibility(View.VISIBLE);
                        btnDetails.setImageResource(R.drawable.icon_details);
                        break;
                    default:
                        btnDetails.setVisibility(View.INVISIBLE);
                        break;
                }
            }

            if (tvEvent != null) {
                int ec = item.eventCode;
                // For a negative eventCode the text is the command name of eventType; otherwise it
                // is the ack text of eventCode. Example: eventCode -1 with eventType 16 shows
                // commandName(16).
                String text = ec < 0 ? getEventTextForCode(item.eventType) :  getEventName(ec);
                // Rows are numbered from 1, so position 0 shows as "1. " followed by the text.
                int num = position + 1;
                String msg = num + ". " + text;
                tvEvent.setText(msg);
            }

            if (tvCarDesc != null) {
                tvCarDesc.setText(item.carName);
            }

            if (tvParkTime != null) {
                String parkTime = item.date + "   " + item.time;
                tvParkTime.setText(parkTime);
            }

            return row;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        // Applies AppSettings.appLocale before inflating, so it is in place when the layout is
        // built.
        AppSettings.setLocale(getActivity(), AppSettings.appLocale);
        try {
            // If inflation throws, the error is logged and null is returned as the view.
            view = inflater.inflate(R.layout.fragment_history, container, false);
        } catch (Exception e) {
            String msg = "HistoryFragment onCreateView() Exception";
            Logger.logDebug(MainActivity.LOG_TAG, msg);
            Logger.logDebug(MainActivity.LOG_TAG, msg + " e:" + e.toString());
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up on getActivity() rather than this fragment's view, so they must be present in
        // that hierarchy.
        listView = (ListView) getActivity().findViewById(R.id.listView_history);
        emptyInfo = (TextView) getActivity().findViewById(R.id.textView_empty_info);
        currentTimeText = (TextView) getActivity().findViewById(R.id.textView_history_current_time);
        activeCarText = getActivity().findViewById(R.id.textView_history_active_car);
        // setupList() needs listView, emptyInfo and activeCarText to be set above.
        // refreshTimeText() fills the clock at once instead of waiting 1 s for the first timer
        // tick.
        setupList();
        refreshTimeText();
    }

    @Override
    public void onDestroy() {
        // onPause() has usually cancelled this timer already; a repeated cancel has no effect, and
        // dropping the reference lets the timer be collected.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // The timer may already be null after onDestroy(); the exception from that is swallowed.
            timer.cancel();
        } catch (Exception ignored) {}
    }

    /**
     * Used for rows with a non-negative eventCode.
     */
    String getEventName(int eventCode) {
        // Returns an empty string when the fragment is detached or when no store instance exists.
        if (isDetached()) return "";
        return HistoryStore.instance != null ? HistoryStore.instance.ackText(eventCode) : "";
    }

    /**
     * Has the same guards as getEventName(), but maps an event type to a command name; used when
     * eventCode is negative.
     */
    String getEventTextForCode(int evType) {
        if (isDetached()) return "";
        return HistoryStore.instance != null ? HistoryStore.instance.commandName(evType) : "";
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new timer is created on every onResume() because onPause()/onDestroy() cancel the previous one, and a
        // cancelled Timer cannot be rescheduled; the first tick is after 1 s, then every 1 s.
        timer = new Timer();
        HistoryRefreshTask refreshTimerTask = new HistoryRefreshTask();
        timer.schedule(refreshTimerTask, 1000, 1000);

        // Restore the scroll position saved when a detail row was opened
        if (restoreScroll && savedFirstVisible >= 0 && listView != null) {
            // Runs after the adapter is bound in onActivityCreated, so the saved index refers to the current
            // list.
            listView.setSelectionFromTop(savedFirstVisible, savedTopOffset);
        }
        // Cleared even when no scroll was applied, so a later resume that does not follow a detail
        // click does not jump back.
        restoreScroll = false;
    }

    /**
     * Any exception, e.g. from a view that was not found, skips the remaining steps, so the click
     * listener may not be set.
     */
    void setupList() {
        try {
            bindAdapter();
            activeCarText.setText(MainActivity.getActiveCarName());

            listView.setOnItemClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call refills items and replaces the adapter, so the list shows a fresh snapshot of
     * HistoryStore.entries.
     */
    void bindAdapter() {
        fillItems();
        adapter = new HistoryAdapter(getActivity(), 0, items);
        listView.setAdapter(adapter);
    }

    /**
     * Writes the current date and time from AppSettings; called once at creation and then on each
     * timer tick.
     */
    void refreshTimeText() {
        if (currentTimeText != null) {
            currentTimeText.setText(AppSettings.getCurrentDate() + " " + AppSettings.getCurrentTime());
        }
    }

    /**
     * Rebuilds items from scratch in store order. The empty notice shows only when the store has
     * no entries and is GONE otherwise.
     */
    void fillItems() {
        items.clear();
        for (int i = 0; i < HistoryStore.entries.size(); i++) {
            HistoryItem item = createHistoryItem(getActivity(), i);
            items.add(item);
        }

        if (HistoryStore.entries.size() < 1) {
            emptyInfo.setVisibility(View.VISIBLE);
        }
        else {
            emptyInfo.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // position indexes items directly, which matches the adapter's order because both use the
        // same list.
        HistoryItem item = (HistoryItem) items.get(position);
        // Rows with no detail value ignore the tap.
        if (item.detail == null) return;
        switch (item.eventType) {
            case 1000:
            case 1001:
            case 1002:
            case 1003:
            case 1004:
            case 1005:
            case 1006:
            case 1008:
            case 1010:
            case 1011:
            case 1012:
                if (listView != null) {
                    // Records the index of the first visible row and the pixel offset of its top
                    // edge, e.g. -40 when it is scrolled 40 px up, so onResume() can return to the same
                    // spot.
                    savedFirstVisible = listView.getFirstVisiblePosition();
                    View first = listView.getChildAt(0);
                    savedTopOffset = (first != null) ? first.getTop() : 0;
                }

                // Only these detail types save the scroll state and the selection; other types
                // fall to default and do nothing.
                selectedPosition = position;
                restoreScroll = true;
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the Timer's background thread, so the view update is posted to the UI thread; the
     * tick is skipped when MainActivity.instance is null.
     */
    class HistoryRefreshTask extends TimerTask {
        @Override
        public void run() {
            if (MainActivity.instance != null) {
                MainActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshTimeText();
                    }
                });
            }
        }
    }
}
