package common;

/**
 * Marker for a screen that takes part in BLE pairing; the BLE layer calls nothing on it.
 */
public interface BleResponseListener {
}
