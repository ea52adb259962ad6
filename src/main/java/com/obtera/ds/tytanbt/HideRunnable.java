package com.obtera.ds.tytanbt;

/**
 * Animation end action for AppDialog.hideOverlay; it posts the teardown to the owner's UI thread.
 */
class HideRunnable implements Runnable {

    final AppDialog dialog;
    final AppDialog owner;

    HideRunnable(AppDialog owner, AppDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        owner.activity.runOnUiThread(new HideEndRunnable(this));
    }
}
