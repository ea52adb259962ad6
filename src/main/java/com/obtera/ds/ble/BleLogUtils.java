/*
 * Declares a static log method whose empty body discards each message.
 */
package com.obtera.ds.ble;

public abstract class BleLogUtils {
    static void log(String msg) {
    }
}
