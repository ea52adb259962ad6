package common;

/**
 * Listener of BleController.stateListener: the visible screen, told of BLE state changes and module frames.
 */
public interface BleStateListener {

    void onRefresh();

    void onModuleEvent(int code, String name, String address);

    /**
     * Gets the module's written frame whole, first byte included.
     */
    void onDataReceived(byte[] data);
}
