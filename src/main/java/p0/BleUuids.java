package p0;

/**
 * UUIDs of the joker-control central (com.obtera.ds.jokercontrol.BluetoothLeService).
 *
 * The GATT UUIDs are the ones the app's own peripheral roles offer: BlePeripheral serves
 * cab33fa1-...-77eee (or -...-70000 when JokerControlActivity.usePrimaryServiceUuid is false) with
 * the characteristic 8216ddc9-... that carries a descriptor of the same UUID (BleController's
 * characteristic carries that descriptor too), so the central talks to a phone panel like to a unit.
 *
 * The UUID_BYTES_* tables are 128-bit service UUIDs as they appear in an advertisement (AD type
 * 0x07): byte 0 of the table is the last byte of the UUID string (over-the-air, little-endian).
 */
public class BleUuids {

    public static final String UUID_DEVICE_NAME_CHARACTERISTIC = "00002a00-0000-1000-8000-00805f9b34fb";

    // the descriptor that the central writes with 01 00 to turn notifications on
    public static final String UUID_DESCRIPTOR = "8216ddc9-3bdc-c188-9f4d-23d210215809";

    public static final String UUID_TYTAN_SERVICE = "cab33fa1-41dc-12b3-0945-28a614b77eee";
    /**
     * Same UUID as UUID_DESCRIPTOR, so lookup names that descriptor "Tytan Characteristic" too.
     */
    public static final String UUID_TYTAN_CHARACTERISTIC = "8216ddc9-3bdc-c188-9f4d-23d210215809";

    public static final String UUID_TYTAN_SERVICE_S4 = "cab33fa1-41dc-12b3-0945-28a614b70000";
    /**
     * Same characteristic as the other service; only the service UUID tells the two kinds apart.
     */
    public static final String UUID_TYTAN_CHARACTERISTIC_S4 = "8216ddc9-3bdc-c188-9f4d-23d210215809";

    // advertised by a peer that asks the phone to connect (BlePeripheral advertises this one)
    public static final String UUID_JOKER_CONTROL = "caaa3fa1-41dc-12b3-0945-28a614b77eee";
    // the other peer kinds that ask the phone to connect: same family as above, one per kind
    public static final String UUID_SIREN = "caaa3fa2-41dc-12b3-0945-28a614b77eee";
    public static final String UUID_SENSOR_E7 = "caaa3fe7-41dc-12b3-0945-28a614b77eee";
    public static final String UUID_SENSOR_S4 = "caaa3f54-41dc-12b3-0945-28a614b77eee";

    public static final int[] UUID_BYTES_JOKER_CONTROL = advertisedBytes(UUID_JOKER_CONTROL);
    public static final int[] UUID_BYTES_SIREN = advertisedBytes(UUID_SIREN);
    public static final int[] UUID_BYTES_SENSOR_E7 = advertisedBytes(UUID_SENSOR_E7);
    public static final int[] UUID_BYTES_SENSOR_S4 = advertisedBytes(UUID_SENSOR_S4);

    /**
     * The 16 bytes of a UUID string in advertisement order, e.g. "caaa3fa1-...-77eee" gives
     * 0xEE, 0x7E, 0xB7, ... 0xAA, 0xCA.
     */
    static int[] advertisedBytes(String uuid) {
        // Expects the 36-character form: 32 hex digits once the dashes go. A shorter or non-hex
        // string throws, here during class loading.
        String hex = uuid.replace("-", "");
        int[] bytes = new int[16];
        for (int i = 0; i < 16; i++) {
            // Hex pair i lands at index 15 - i, so "ca" (pair 0) ends up in bytes[15].
            bytes[15 - i] = Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * A readable name for the UUIDs above, or defaultName for any other.
     */
    public static String lookup(String uuid, String defaultName) {
        String result = defaultName;
        // A null UUID gives defaultName.
        if (uuid == null) return result;

        // Compared ignoring case; the first match wins, which decides the name for the UUID shared
        // by characteristic and descriptor.
        if (uuid.equalsIgnoreCase(UUID_DEVICE_NAME_CHARACTERISTIC)) result = "Device Name";
        else if (uuid.equalsIgnoreCase(UUID_TYTAN_CHARACTERISTIC)) result = "Tytan Characteristic";
        else if (uuid.equalsIgnoreCase(UUID_TYTAN_SERVICE)) result = "Tytan Service";
        else if (uuid.equalsIgnoreCase(UUID_TYTAN_SERVICE_S4)) result = "Tytan Service S4";

        return result;
    }
}
