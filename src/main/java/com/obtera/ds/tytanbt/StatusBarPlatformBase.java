/*
 * Abstract base type with no fields or methods of its own.
 */
package com.obtera.ds.tytanbt;

public abstract class StatusBarPlatformBase {
}
