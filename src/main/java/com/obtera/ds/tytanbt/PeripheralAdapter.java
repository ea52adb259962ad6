package com.obtera.ds.tytanbt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtera.ds.ds700app.R;

import java.util.List;

/**
 * Rows of the peripherals list of the car module shown by EditCarFragment: name, battery level,
 * RSSI and a more-options button. The options (rename, unpair) are shown for the row at
 * EditCarFragment.selectedIndex while the fragment's isListVisible is set; every action goes back
 * to the fragment with the row position.
 */
public class PeripheralAdapter extends ArrayAdapter<RawRecord> {

    /**
     * items is a raw List; an element that is not a RawRecord fails with a ClassCastException only
     * when its row is drawn in getView.
     */
    public PeripheralAdapter(Context context, int resource, List items) {
        super(context, resource, items);
    }

    // The fragment is looked up by the class-name tag it is shown with, as isEditCarDisplayed does.
    EditCarFragment getEditCarFragment() {
        try {
            // Returns null when no fragment has that tag, when MainActivity.instance is null, or
            // when the tagged fragment is of another class; callers must check.
            return (EditCarFragment) MainActivity.instance.getSupportFragmentManager().findFragmentByTag(EditCarFragment.class.getName());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "PeripheralAdapter getEditCarFragment() Exception: " + e);
        }
        return null;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Rows are recycled, so every text, colour, visibility and listener below is set on each
        // call, not only after inflating.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.peripherals_list_item, parent, false);
        }
        RawRecord item = getItem(position);

        TextView name = (TextView) row.findViewById(R.id.textView_peripheral_name);
        TextView battery = (TextView) row.findViewById(R.id.textView_peripheral_battery);
        TextView rssi = (TextView) row.findViewById(R.id.textView_peripheral_rssi);
        ImageView more = (ImageView) row.findViewById(R.id.imageView_peripheral_more);
        LinearLayout options = (LinearLayout) row.findViewById(R.id.linearLayout_peripheral_options);
        ImageView rename = (ImageView) row.findViewById(R.id.imageView_peripheral_rename);
        ImageView unpair = (ImageView) row.findViewById(R.id.imageView_peripheral_unpair);

        name.setText(item.code);
        // A connected peripheral is drawn white, one out of reach grey.
        name.setTextColor(item.enabled ? 0xFFFFFFFF : 0xFF808080);
        // -1 marks an unknown battery level, 0 an RSSI not reported yet.
        battery.setText(item.batteryLevel >= 0 ? item.batteryLevel + "%" : "");
        rssi.setText(item.rssi != 0 ? item.rssi + " dBm" : "");

        final EditCarFragment fragment = getEditCarFragment();
        // Options show on one row at most, and never while no EditCarFragment is found.
        boolean showOptions = fragment != null && fragment.isListVisible && position == EditCarFragment.selectedIndex;
        // Set both ways because a recycled row may still show the options of its previous
        // position.
        options.setVisibility(showOptions ? View.VISIBLE : View.GONE);

        // The listeners capture this call's fragment and position; the next bind of the row
        // replaces them.
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragment != null) fragment.onClickBTC_MoreOnPeripheralsListItem(position);
            }
        });
        rename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragment != null) fragment.onClickSensorChangeName(position);
            }
        });
        unpair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragment != null) fragment.onClickBTC_UnpairPeripheralInModule(position);
            }
        });
        return row;
    }
}
