/*
 * Lists the auto-create settings of a bill of materials with ids from 10 to 50. getConst(int)
 * reads them back from a stored autoCreateTypeId and getConst(String) from a display name. Both
 * lookups return null when nothing matches, so no default setting is applied here.
 */
package com.dortevia.sdk.constants.wo;

import com.dortevia.sdk.constants.FBConst;

/**
 * When a manufacture order is created for a bill of materials from a sales order, stored as
 * bom.autoCreateTypeId.
 */
public enum BOMAutoCreateTypeConst implements FBConst {
    NEVER(10, "Never"),
    ORDER_QTY(20, "Order Quantity"),
    SHORT_QTY(30, "Short Quantity"),
    BUILD_TO_ORDER(40, "Build To Order"),
    ALWAYS_CREATE(50, "Always Create");

    private final int id;
    private final String name;

    BOMAutoCreateTypeConst(int id, String name) {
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
    public static BOMAutoCreateTypeConst getConst(int id) {
        for (BOMAutoCreateTypeConst value : values()) {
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
    public static BOMAutoCreateTypeConst getConst(String name) {
        if (name == null) {
            return null;
        }
        // Compares with the display names, so " build to order " gives BUILD_TO_ORDER, while the
        // constant name "ALWAYS_CREATE", with its underscore, gives null.
        String trimmed = name.trim();
        for (BOMAutoCreateTypeConst value : values()) {
            if (value.name.equalsIgnoreCase(trimmed)) {
                return value;
            }
        }
        return null;
    }
}
