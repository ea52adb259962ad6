/*
 * Holds two mutable static package-name strings, one for park and one for history.
 */
package com.obtera.ds.tytanbt;

public abstract class PackageNames {
    public static String PARK_PACKAGE_NAME = "com.obtera.ds.park";
    public static String HISTORY_PACKAGE_NAME = "com.obtera.ds.history";
}
