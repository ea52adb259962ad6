package common;

/**
 * Listener of BleController.bleListener: shows or hides the BLE progress bar that locks the screen.
 */
public interface BleListener {

    /**
     * Called with visible false to take the bar down and free the screen again.
     */
    void showBleProgressBar(boolean visible, boolean mandatory);
}
