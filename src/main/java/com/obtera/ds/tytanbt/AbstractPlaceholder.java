/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.obtera.ds.tytanbt;

public abstract class AbstractPlaceholder {
}
