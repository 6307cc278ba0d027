/*
 * Lists vendor statuses with the same ids as the customer statuses but purchase-side names, and
 * offers lookups by stored id and by display name. Unlike most of the constant enums here, its id
 * getter is spelled getID and it implements no interface.
 */
package com.dortevia.sdk.constants.accounts;

/**
 * Statuses of a vendor, stored as vendor.statusId.
 */
public enum VendorStatusConst {
    ENTERED(10, "Normal"),
    PREFERRED(20, "Preferred"),
    PO_HOLD(30, "Hold PO"),
    SHIPMENT_HOLD(40, "Hold Receipt"),
    ALL_HOLD(50, "Hold All");

    private final int id;
    private final String name;

    VendorStatusConst(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the constant with the given id, or null when no constant has it.
     */
    public static VendorStatusConst getConstant(int id) {
        for (VendorStatusConst value : values()) {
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
    public static VendorStatusConst getConstant(String name) {
        if (name == null) {
            return null;
        }
        // Matching uses the display name, so "hold receipt" gives SHIPMENT_HOLD and "Hold PO"
        // gives PO_HOLD; empty or unknown text gives null.
        String trimmed = name.trim();
        for (VendorStatusConst value : values()) {
            if (value.name.equalsIgnoreCase(trimmed)) {
                return value;
            }
        }
        return null;
    }
}
