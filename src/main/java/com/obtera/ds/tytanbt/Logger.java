package com.obtera.ds.tytanbt;

// Logging is disabled; all calls are no-ops.
public abstract class Logger
{
    public static void logDebug(String tag, String msg) {
    }
    public static void logWarning(String tag, String msg) {
    }
    public static void logInfo(String tag, String msg) {
    }
    public static void logError(String tag, String msg) {
    }
}
