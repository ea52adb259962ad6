package com.obtera.ds.tytanbt;

import com.obtera.ds.ds700app.R;

import java.util.Vector;

/**
 * Plain holder with public mutable fields and default values.
 */
public class ButtonInfo {
    public String label = "";
    public String plateNumber = "";
    public String detail = "";
    public String hint = "";
    public String extra = "";
    public int    iconResId = R.drawable.aux_icon_1;
    public int    kind = 0;
    public boolean enabled = false;
    public int    connectionTypeCode = 100;
    public int    deviceTypeCode = 512;
    public Vector     history = new Vector();
    public int    count = 0;
    public String argument = "";

    ButtonInfo() {
        // The vector is already empty, so this clear has no effect.
        history.clear();
    }
}
