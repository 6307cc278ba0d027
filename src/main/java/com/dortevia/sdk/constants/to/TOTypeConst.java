/*
 * Maps the transfer order types to the ids 10, 20 and 30 and back again. A type can be read from a
 * stored typeId or from a display name, and either lookup returns null when nothing matches.
 */
package com.dortevia.sdk.constants.to;

import com.dortevia.sdk.constants.FBConst;

/**
 * Types of a transfer order, stored as xo.typeId.
 */
public enum TOTypeConst implements FBConst {
    SHIP(10, "Shipping"),
    MOVE(20, "Moving"),
    PUTAWAY(30, "Putaway");

    private final int id;
    private final String name;

    TOTypeConst(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Returns the constant with the given id, or null when no constant has it.
     */
    public static TOTypeConst getConstant(int id) {
        for (TOTypeConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the constant whose name matches the text, ignoring case and surrounding spaces, or
     * null when none does.
     */
    public static TOTypeConst getConstant(String name) {
        if (name == null) {
            return null;
        }
        // Compares with the display name, not the constant name, so "moving" gives MOVE but "move"
        // gives null.
        String trimmed = name.trim();
        for (TOTypeConst value : values()) {
            if (value.name.equalsIgnoreCase(trimmed)) {
                return value;
            }
        }
        return null;
    }
}
