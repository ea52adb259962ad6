package itemtouch;

/**
 * Listener handed to the reorderable list's adapter; receives the module's BLE data frames.
 */
public interface BleDataListener {

    void onDataReceived(byte[] data);
}
