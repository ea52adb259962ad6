/*
 * Holds one car's data as public mutable fields; a new instance starts disabled, with empty
 * strings, zero car id and aux time, a default icon and an empty history list.
 */
package com.obtera.ds.tytanbt;

import com.obtera.ds.ds700app.R;

import java.util.Vector;

/**
 * One car of the car list (MainActivity.cars), saved by AppSettings under per-car keys.
 */
public class ButtonInfo {
    public String name = "";
    public String plateNumber = "";
    public String pinCode = "";
    public String gsmPhoneNumber = "";
    public String auxName = "";
    public int    iconResId = R.drawable.aux_icon_1;
    public int    auxTime = 0;
    public boolean enabled = false;
    public int    connectionTypeCode = 100;
    public int    deviceTypeCode = 512;
    public Vector     history = new Vector();
    public int    carId = 0;
    public String ds700Password = "";

    ButtonInfo() {
        history.clear();
    }
}
