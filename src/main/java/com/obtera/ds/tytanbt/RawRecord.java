/*
 * Plain data record; the constructor sets only code, leaving other fields at Java defaults.
 */
package com.obtera.ds.tytanbt;

class RawRecord {
    String code;
    String label;
    String title;
    int typeId;
    int statusId;
    int batteryLevel, valueI, valueJ, valueK, valueL;
    boolean enabled;
    int flags;
    int rssi;

    public RawRecord(String code) {
        this.code = code;
    }
}
