/*
 * Two number pickers side by side for a duration, hours on the left and minutes on the right, each
 * read and set on its own.
 */
package com.obtera.ds.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * Duration picker of the parking meter: hours (0-23) and minutes (0-59) side by side.
 */
public class TimePickerHoursMins extends LinearLayout
{
    NumberPicker hourPicker;
    NumberPicker minutePicker;

    public TimePickerHoursMins(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Hours go 0-23 and minutes 0-59, so the longest duration is 23 h 59 min. Callers read
        // both values and combine them.
        hourPicker = new NumberPicker(context);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        minutePicker = new NumberPicker(context);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        // Hours are added first, so they show on the left.
        addView(hourPicker);
        addView(minutePicker);
    }

    public int getHour()
    {
        return hourPicker.getValue();
    }

    public void setHour(int hour)
    {
        hourPicker.setValue(hour);
    }

    public int getMinute()
    {
        return minutePicker.getValue();
    }

    public void setMinute(int minute)
    {
        minutePicker.setValue(minute);
    }
}
