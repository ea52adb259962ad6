package com.obtera.ds.tytanbt;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Passes the subclass's context to AlertDialog; subclasses get defaultFlags of 0.
 */
public abstract class BaseAlertDialog extends AlertDialog {
    public static final int defaultFlags = 0;

    protected BaseAlertDialog(Context context) {
        super(context);
    }
}
