/*
 * Maps unit of measure types between the stored id, the display name and the enum. The id lookup
 * is named getUOMType while the name lookup is named getConstant, and both give null for an
 * unknown value rather than falling back to NONE.
 */
package com.dortevia.sdk.constants;

/**
 * Types of a unit of measure, stored as uom.uomType. NONE stands for any type where a lookup is
 * not limited to one.
 */
public enum UOMTypeConst implements FBConst {
    /**
     * Id 0, so a lookup by id 0 returns NONE rather than null.
     */
    NONE(0, "None"),
    COUNT(1, "Count"),
    WEIGHT(2, "Weight"),
    LENGTH(3, "Length"),
    TIME(4, "Time");

    private final int id;
    private final String name;

    UOMTypeConst(int id, String name) {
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
    public static UOMTypeConst getUOMType(int id) {
        for (UOMTypeConst value : values()) {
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
    public static UOMTypeConst getConstant(String name) {
        if (name == null) {
            return null;
        }
        // E.g. " weight" trims to "weight" and matches WEIGHT; "none" matches NONE, so a caller
        // must read that result as no type limit.
        String trimmed = name.trim();
        for (UOMTypeConst value : values()) {
            if (value.name.equalsIgnoreCase(trimmed)) {
                return value;
            }
        }
        return null;
    }
}
