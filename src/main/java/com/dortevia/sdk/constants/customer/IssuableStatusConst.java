/*
 * Maps the two statuses a customer's new sales orders may start in between stored ids, names and
 * constants. Both lookups return null on no match rather than defaulting to ESTIMATE, so callers
 * decide the fallback.
 */
package com.dortevia.sdk.constants.customer;

import com.dortevia.sdk.constants.FBConst;

/**
 * The status a customer's new sales orders are given, stored as customer.issuableStatusId; the ids
 * are those of the sales order statuses of the same names.
 */
public enum IssuableStatusConst implements FBConst {
    /**
     * Changing either id would break its match with the sales order status of the same name.
     */
    ESTIMATE(10, "Estimate"),
    ISSUED(20, "Issued");

    private final int id;
    private final String name;

    IssuableStatusConst(int id, String name) {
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
    public static IssuableStatusConst getConst(int id) {
        for (IssuableStatusConst value : values()) {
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
    public static IssuableStatusConst getConst(String name) {
        if (name == null) {
            return null;
        }
        // E.g. " issued " gives ISSUED; "Entered" or an empty string gives null.
        String trimmed = name.trim();
        for (IssuableStatusConst value : values()) {
            if (value.name.equalsIgnoreCase(trimmed)) {
                return value;
            }
        }
        return null;
    }
}
