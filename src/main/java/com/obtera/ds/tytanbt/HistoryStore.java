/*
 * Keeps a history of up to 50 command entries as a ring buffer stored in the app's private
 * SharedPreferences, and maps numeric ack and command codes to localized strings. Each entry takes
 * one slot from 0 to 49, stored as separate keys made from a field prefix plus the slot number,
 * and the "idx" key holds the slot that was written last. The static entries vector holds the
 * entries newest first. load rebuilds that order from the slots. insertEntry puts a new entry at
 * the front, writes it through save to slot currentIndex, then advances currentIndex with
 * wrap-around. The constructor must run before addEntry, because addEntry creates entries through
 * the static instance.
 */
package com.obtera.ds.tytanbt;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.obtera.ds.ds700app.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class HistoryStore
{
    /**
     * Shared by every HistoryStore object and kept newest first at index 0; load reads at most 50
     * slots and insertEntry drops the oldest at 50, so it does not grow past 50.
     */
    public static Vector entries = new Vector(50);

    /**
     * Slot the next new entry will be written to; it wraps from 49 back to 0.
     */
    public static int currentIndex = 0;
    /**
     * Non-static inner class, so each entry needs an enclosing HistoryStore; addEntry supplies one
     * through instance.new.
     */
    public class HistoryEntry
    {
        /**
         * addEntry stores the command number here and leaves commandCode empty.
         */
        public int entryId;
        public int ackCode;
        public String date; // date of message
        public String time; // time of message
        public String commandCode; // command code
        public String carName; // car name

        HistoryEntry(int _id, int _ackCode, String _date, String _time, String _code, String _car)
        {
            entryId = _id;
            ackCode = _ackCode;
            date = _date;
            time = _time;
            commandCode = _code;
            carName = _car;
        }
    }

    /**
     * Key prefixes that are joined with a slot number, so slot 7's date is stored under "dat7";
     * keyIndex is the only key stored without a slot suffix.
     */
    public final String keyId = "id";
    public final String keyAck = "ack";
    public final String keyDate = "dat";// date of message
    public final String keyTime = "tim";// time of message
    public final String keyCode = "code"; // command code
    public final String keyCarName = "carName"; // car name
    public final String keyIndex = "idx"; // next write slot

    public static HistoryStore instance;

    /**
     * Publishes this object as the static instance before loading, so later addEntry calls can
     * build entries through it.
     */
    HistoryStore(Context context)
    {
        instance = this;
        load(context); // load history entries from shared preferences
    }

    /**
     * Rebuilds entries from the stored slots, newest first, and restores currentIndex as the next
     * slot to write.
     */
    public void load(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PackageNames.HISTORY_PACKAGE_NAME, Context.MODE_PRIVATE);
        entries.clear();
        int index = 0;
        while (index < 50)
        {
            int _id = prefs.getInt(keyId + index, -1);
            int _ack = prefs.getInt(keyAck + index, -1);
            // A missing id reads as -1 and ends the scan, so slots after the first gap are never
            // read; slots are expected to be filled contiguously from 0.
            if (_id < 0)
                break;
            String _date = prefs.getString(keyDate + index, "?"); // date
            String _time = prefs.getString(keyTime + index, "?"); // time
            String _code = prefs.getString(keyCode + index, "?"); // code
            String _car = prefs.getString(keyCarName + index, "?"); // car name
            // Inserting each slot at the front orders the vector from the highest slot read down
            // to slot 0, which is newest first as long as the buffer has not wrapped.
            entries.insertElementAt(new HistoryEntry(_id, _ack, _date, _time, _code, _car), 0);
            index++;
        }
        // The stored index is the slot written last, because save runs before insertEntry advances
        // the counter, so adding one gives the next free slot. For example, a last write to slot
        // 49 gives 50, which wraps to 0. With no entries, the stored value (0 if absent) is used
        // unchanged.
        currentIndex = prefs.getInt(keyIndex, 0);
        if (entries.size() > 0)
        {
            currentIndex++;
            if (currentIndex >= 50)
                currentIndex = 0;
        }
        // Below 50 entries the buffer has not wrapped, so the slot order already runs newest first
        // and no rotation is needed.
        if (entries.size() < 50)
            return; // elements < 50
        // rotate so that the most recently written entry comes first
        for (int i = 0; i < currentIndex; i++)
        {
            // Each pass moves the last entry to the front, so after currentIndex passes the slot
            // just before currentIndex comes first. For example, currentIndex 10 turns slots
            // [49..0] into [9..0, 49..10].
            HistoryEntry entry = (HistoryEntry)entries.lastElement();
            entries.remove(entries.size() - 1);
            entries.insertElementAt(entry, 0);
        }
    }

    /**
     * Creates an entry stamped with the current local date and time, using the command number as
     * entryId and an empty commandCode, then stores it through insertEntry. instance must be
     * non-null, because the inner entry is created on it.
     */
    public void addEntry(Context context, int _cmd, int _ack, String _car)
    {
        SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        Date now = new Date();
        calendar.setTime(now);
        insertEntry(context, instance.new HistoryEntry(_cmd, _ack, formatDate.format(now), // date
                formatTime.format(now),// time
                "", // command code
                _car));
    }

    /**
     * Writes only entries.get(0) into slot currentIndex and records that slot under keyIndex. It
     * must therefore run after the new entry is at the front and before currentIndex advances, and
     * it throws if entries is empty. Each key is committed synchronously in its own edit.
     */
    public void save(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PackageNames.HISTORY_PACKAGE_NAME, Context.MODE_PRIVATE);
        HistoryEntry entry = (HistoryEntry)entries.get(0);
        prefs.edit().putInt(keyId + currentIndex, entry.entryId).commit();
        prefs.edit().putInt(keyAck + currentIndex, entry.ackCode).commit();
        prefs.edit().putString(keyDate + currentIndex, entry.date).commit();
        prefs.edit().putString(keyTime + currentIndex, entry.time).commit();
        prefs.edit().putString(keyCode + currentIndex, entry.commandCode).commit();
        prefs.edit().putString(keyCarName + currentIndex, entry.carName).commit();
        prefs.edit().putInt(keyIndex, currentIndex).commit();// current index
    }

    /**
     * Maps ack codes 1 to 13 to string resources. Any other code gives an empty string, and so
     * does a lookup with no MainActivity.
     */
    public String ackText(int ack)
    {
        int resId = 0;
        switch (ack)
        {
            case 1:
                resId = R.string.STR_HISTORY_SMS_ACK_01;
                break;
            case 2:
                resId = R.string.STR_HISTORY_SMS_ACK_02;
                break;
            case 3:
                resId = R.string.STR_HISTORY_SMS_ACK_03;
                break;
            case 4:
                resId = R.string.STR_HISTORY_SMS_ACK_04;
                break;
            case 5:
                resId = R.string.STR_HISTORY_SMS_ACK_05;
                break;
            case 6:
                resId = R.string.STR_HISTORY_SMS_ACK_06;
                break;
            case 7:
                resId = R.string.STR_HISTORY_SMS_ACK_07;
                break;
            case 8:
                resId = R.string.STR_HISTORY_SMS_ACK_08;
                break;
            case 9:
                resId = R.string.STR_HISTORY_SMS_ACK_09;
                break;
            case 10:
                resId = R.string.STR_HISTORY_SMS_ACK_10;
                break;
            case 11:
                resId = R.string.STR_HISTORY_SMS_ACK_11;
                break;
            case 12:
                resId = R.string.STR_HISTORY_SMS_ACK_12;
                break;
            case 13:
                resId = R.string.STR_HISTORY_SMS_ACK_13;
                break;
            default:
                return "";
        }
        return getResourceString(resId);
    }

    /**
     * Maps command numbers to display names: 1 to 18 are commands, with 5 and 16 sharing the lock
     * name and 6 and 17 sharing the unlock name, and 1000 to 1012 are incoming SMS types. Unknown
     * codes give "?", while a known code gives an empty string if the resource cannot be read.
     */
    public String commandName(int code)
    {
        int resId = 0;
        switch (code)
        {
            case 1:
                resId = R.string.STR_HISTORY_COMMAND_NAME_CAR_STOP;
                break;
            case 2:
                resId = R.string.STR_HISTORY_COMMAND_NAME_CAR_STOP_END;
                break;
            case 3:
                resId = R.string.STR_HISTORY_COMMAND_NAME_GPS;
                break;
            case 4:
                resId = R.string.STR_HISTORY_COMMAND_NAME_STATUS;
                break;
            case 5:
            case 16:
                resId = R.string.STR_HISTORY_COMMAND_NAME_LOCK;
                break;
            case 6:
            case 17:
                resId = R.string.STR_HISTORY_COMMAND_NAME_UNLOCK;
                break;
            case 7:
                resId = R.string.STR_HISTORY_COMMAND_NAME_SERVICE;
                break;
            case 8:
                resId = R.string.STR_HISTORY_COMMAND_NAME_SERVICE_OFF;
                break;
            case 9:
                resId = R.string.STR_HISTORY_COMMAND_NAME_MEMORY;
                break;
            case 10:
                resId = R.string.STR_HISTORY_COMMAND_NAME_MEMORY_CLEAR;
                break;
            case 11:
                resId = R.string.STR_HISTORY_COMMAND_NAME_AUX_ON;
                break;
            case 12:
                resId = R.string.STR_HISTORY_COMMAND_NAME_AUX_OFF;
                break;
            case 13:
                resId = R.string.STR_HISTORY_COMMAND_NAME_SOFTWARE_VERSION;
                break;
            case 14:
                resId = R.string.STR_HISTORY_COMMAND_NAME_CONFIG_READ_GSM;
                break;
            case 15:
                resId = R.string.STR_HISTORY_COMMAND_NAME_CONFIG_WRITE_GSM;
                break;
            case 18:
                resId = R.string.STR_HISTORY_COMMAND_NAME_JOKER;
                break;

            case 1011: // STR_HISTORY_SMS_IMMO_ALARM
                resId = R.string.STR_HISTORY_SMS_IMMO_ALARM;
                break;
            case 1012: // STR_HISTORY_SMS_IMMO
                resId = R.string.STR_HISTORY_SMS_IMMO;
                break;
            case 1010: // STR_HISTORY_SMS_OTHER
                resId = R.string.STR_HISTORY_SMS_OTHER;
                break;
            case 1009: // STR_HISTORY_SMS_CONFIG_READ
                resId = R.string.STR_HISTORY_SMS_CONFIG_READ;
                break;
            case 1008: // STR_HISTORY_SMS_INFO
                resId = R.string.STR_HISTORY_SMS_INFO;
                break;
            case 1001: // STR_HISTORY_SMS_ALARM
                resId = R.string.STR_HISTORY_SMS_ALARM;
                break;
            case 1002: // STR_HISTORY_SMS_CAR_STATUS
                resId = R.string.STR_HISTORY_SMS_CAR_STATUS;
                break;
            case 1003: // STR_HISTORY_SMS_POZYCJA
                resId = R.string.STR_HISTORY_SMS_POZYCJA;
                break;
            case 1007: // STR_HISTORY_SMS_CONFIG_CONFIRMATION
                resId = R.string.STR_HISTORY_SMS_CONFIG_CONFIRMATION;
                break;
            case 1004: // STR_HISTORY_SMS_SOFTWARE_VERSION
                resId = R.string.STR_HISTORY_SMS_SOFTWARE_VERSION;
                break;
            case 1000: // STR_HISTORY_SMS_ACCUMULATOR_VOLTAGE
                resId = R.string.STR_HISTORY_SMS_ACCUMULATOR_VOLTAGE;
                break;
            case 1005: // STR_HISTORY_SMS_LAST_GPS_POSITION
                resId = R.string.STR_HISTORY_SMS_LAST_GPS_POSITION;
                break;
            case 1006: // STR_HISTORY_SMS_MEMORY
                resId = R.string.STR_HISTORY_SMS_MEMORY;
                break;
            default:
                return "?";
        }
        return getResourceString(resId);
    }

    /**
     * Reads the string through the current MainActivity's resources. It returns an empty string
     * when there is no activity or the lookup throws, and logs only the exception case.
     */
    String getResourceString(int resId)
    {
        String result = "";
        try
        {
            Activity mainAct = MainActivity.instance;
            if (mainAct != null)
                result = mainAct.getResources().getString(resId);
        }
        catch (Exception e)
        {
            Logger.logDebug(MainActivity.LOG_TAG, "getStringFromResources Exception");
        }
        return result;
    }

    /**
     * Adds an entry at the front, dropping the oldest once 50 are held, then stores it and
     * advances the write slot. The order matters: save writes to currentIndex, so incrementing
     * first would put the entry in a slot that no longer matches the index load rotates by.
     */
    void insertEntry(Context context, HistoryEntry entry)
    {
        if (entries.size() >= 50)
            entries.remove(entries.lastElement());
        entries.insertElementAt(entry, 0); // newest entry goes first
        save(context); // persist the newest entry to SharedPreferences
        currentIndex++;
        if (currentIndex >= 50)
            currentIndex = 0;
    }
}
