/*
 * Maps customer statuses between stored ids, display names and constants, with one lookup each
 * way, each returning null when nothing matches. The display names do not follow the constant
 * names, e.g. ENTERED is shown as "Normal".
 */
package com.dortevia.sdk.constants.accounts;

import com.dortevia.sdk.constants.FBConst;

/**
 * Statuses of a customer, stored as customer.statusId.
 */
public enum CustomerStatusConst implements FBConst {
    ENTERED(10, "Normal"),
    PREFERRED(20, "Preferred"),
    SALES_HOLD(30, "Hold Sales"),
    SHIPMENT_HOLD(40, "Hold Shipment"),
    ALL_HOLD(50, "Hold All");

    private final int id;
    private final String name;

    CustomerStatusConst(int id, String name) {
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
    public static CustomerStatusConst getConstant(int id) {
        for (CustomerStatusConst value : values()) {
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
    public static CustomerStatusConst getConstant(String name) {
        if (name == null) {
            return null;
        }
        // Matching is against the display name only, so "normal" gives ENTERED, while "entered" or
        // "SALES_HOLD" gives null.
        String trimmed = name.trim();
        for (CustomerStatusConst value : values()) {
            if (value.name.equalsIgnoreCase(trimmed)) {
                return value;
            }
        }
        return null;
    }
}
