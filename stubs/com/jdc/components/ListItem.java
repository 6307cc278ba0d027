/*
 * Stand-in for ListItem of the outside component library (com.jdc.components), which is not
 * available: the entry of its lists and combo boxes. Only the members the program uses.
 */
package com.jdc.components;

/**
 * An entry of a list: the id of what it stands for and the value it shows (its toString() is the
 * text shown).
 */
public interface ListItem {

    int getID();

    Object getValue();
}
