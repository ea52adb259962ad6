package common;

/**
 * A car module paired over BLE with one vehicle; kept in MainActivity.pairedBleDevices and stored as JSON.
 */
public class BleDeviceEntry {

    public int carId;
    public String name;
    public String address;
    /**
     * The per-car service UUID the app advertises ends in these 16 hex digits, e.g.
     * ...-0102-030405060708.
     */
    public String centralId;
    public String bleName;
    public String vehicleName;
    public String bondId;
    // module's reply to "D1" without its first byte (BLE frames are 20 bytes); host name from byte 4
    public byte[] host = new byte[20];

    public boolean bleUse;
    public boolean jokerEnabled;
    public boolean isJokerFunctionSet;
    public boolean pilotFunctionEnabled;
    public boolean jokerMoving;
    public boolean jokerManConfirmed;
    public boolean functionEnabled;

    public boolean active;
    public boolean specialOptionEnabled;
    public boolean extraOptionEnabled;
    public boolean optionEnabled;
    public boolean advancedOptionEnabled;

    public boolean paired;
    public boolean enabled;
    public boolean connectable;
    public boolean visible;
}
