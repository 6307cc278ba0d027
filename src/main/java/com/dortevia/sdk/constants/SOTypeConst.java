/*
 * Pairs the two sales order types with their stored ids and display names, and resolves a type
 * from an id or a typed name, with null for every miss.
 */
package com.dortevia.sdk.constants;

/**
 * Types of a sales order, stored as so.typeId.
 */
public enum SOTypeConst implements FBConst {
    STANDARD(10, "Standard"),
    POINT_OF_SALE(20, "Point of Sale");

    private final int id;
    private final String name;

    SOTypeConst(int id, String name) {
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
    public static SOTypeConst getConstant(int id) {
        for (SOTypeConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        // getConstant(0) returns null, so an unset typeId is not read as STANDARD.
        return null;
    }

    /**
     * Returns the constant whose name matches the text, ignoring case and surrounding spaces, or
     * null when none does.
     */
    public static SOTypeConst getConstant(String name) {
        if (name == null) {
            return null;
        }
        // After trimming, " point of sale " matches POINT_OF_SALE; "POS" returns null because only
        // the full name matches.
        String trimmed = name.trim();
        for (SOTypeConst value : values()) {
            if (value.name.equalsIgnoreCase(trimmed)) {
                return value;
            }
        }
        return null;
    }
}
