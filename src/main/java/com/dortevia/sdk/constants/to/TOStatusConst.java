/*
 * Names the transfer order statuses with ids from 10 to 90 and offers two lookups.
 * getConstant(int) reads a stored statusId and getConstant(String) reads a display name. Both
 * return null when nothing matches.
 */
package com.dortevia.sdk.constants.to;

import com.dortevia.sdk.constants.FBConst;

/**
 * Statuses of a transfer order, stored as xo.statusId.
 */
public enum TOStatusConst implements FBConst {
    ENTERED(10, "Entered"),
    /**
     * REQUEST takes 15, between ENTERED and ISSUED, so the ids do not all step by 10.
     */
    REQUEST(15, "Request"),
    ISSUED(20, "Issued"),
    PICKING(30, "Picking"),
    PARTIAL(40, "Partial"),
    PICKED(50, "Picked"),
    SHIPPED(60, "Shipped"),
    FULFILLED(70, "Fulfilled"),
    CLOSED_SHORT(80, "Closed Short"),
    VOID(90, "Void");

    private final int id;
    private final String name;

    TOStatusConst(int id, String name) {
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
    public static TOStatusConst getConstant(int id) {
        for (TOStatusConst value : values()) {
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
    public static TOStatusConst getConstant(String name) {
        if (name == null) {
            return null;
        }
        // Only the input is trimmed, because the names have no surrounding spaces. " closed short
        // " matches CLOSED_SHORT, while "Closed_Short" matches nothing and gives null.
        String trimmed = name.trim();
        for (TOStatusConst value : values()) {
            if (value.name.equalsIgnoreCase(trimmed)) {
                return value;
            }
        }
        return null;
    }
}
