/*
 * Plain holder for one history row shown in HistoryFragment's list.
 */
package com.obtera.ds.tytanbt;

public class HistoryItem {
    public String date;
    public String time;
    public String carName;
    public int eventType;
    public int eventCode;
    public String detail;
}
