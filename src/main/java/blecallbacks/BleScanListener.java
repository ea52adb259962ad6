package blecallbacks;

/**
 * Listener of the joker-control central (com.obtera.ds.jokercontrol.BluetoothLeService). The
 * service calls it from its scan and GATT callbacks, so it runs off the UI thread.
 */
public interface BleScanListener {

    /**
     * Every scan record the service sees, with its RSSI and the advertiser's MAC address.
     */
    void onScanResult(byte[] scanRecord, int rssi, String address);

    /**
     * A joker advertising the bond UUID; the text is the last five bytes of its manufacturer data
     * in hex, e.g. "05 04 03 02 01".
     */
    void onScanPeripheralBond(String dsSerialization);

    /**
     * The connected peripheral sent its persistent-connection frame ("C4"); peerKind is the kind
     * taken from its advertisement (-1 when unknown).
     */
    void onPeripheralConnected(int peerKind);
}
