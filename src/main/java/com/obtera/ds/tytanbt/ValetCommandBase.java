/*
 * Empty abstract class with no members, so subclasses inherit nothing from it.
 */
package com.obtera.ds.tytanbt;

public abstract class ValetCommandBase {
}
