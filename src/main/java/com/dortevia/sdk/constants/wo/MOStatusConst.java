/*
 * Names the manufacture order statuses with ids from 10 to 80 and reads them back from a stored
 * statusId or from a display name. isEntered, isFulfilled and isIssued are shorthands for identity
 * checks. The int lookup is named getConst and the name lookup getConstant.
 */
package com.dortevia.sdk.constants.wo;

import com.dortevia.sdk.constants.FBConst;

/**
 * Statuses of a manufacture order, stored as mo.statusId.
 */
public enum MOStatusConst implements FBConst {
    ENTERED(10, "Entered"),
    ISSUED(20, "Issued"),
    /**
     * The ids jump from 20 to 50, so 30 or 40 read from a row give null from getConst.
     */
    PARTIAL(50, "Partial"),
    FULFILLED(60, "Fulfilled"),
    CLOSED_SHORT(70, "Closed Short"),
    VOID(80, "Void");

    private final int id;
    private final String name;

    MOStatusConst(int id, String name) {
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
    public static MOStatusConst getConst(int id) {
        for (MOStatusConst value : values()) {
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
    public static MOStatusConst getConstant(String name) {
        if (name == null) {
            return null;
        }
        // Trims the input only, so " partial " gives PARTIAL, while "Closed_Short" matches no name
        // and gives null.
        String trimmed = name.trim();
        for (MOStatusConst value : values()) {
            if (value.name.equalsIgnoreCase(trimmed)) {
                return value;
            }
        }
        return null;
    }

    public boolean isEntered() {
        return this == ENTERED;
    }

    public boolean isFulfilled() {
        return this == FULFILLED;
    }

    public boolean isIssued() {
        return this == ISSUED;
    }
}
