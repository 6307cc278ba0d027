/*
 * Maps a discount type between its stored id, its display name and the constant. One getConstant
 * overload parses the id, and the other parses the display name.
 */
package com.dortevia.sdk.constants;

/**
 * Types of a discount (item adjustment), stored as itemadjust.typeId: a fixed amount or a
 * percentage.
 */
public enum ItemAdjustTypeConst implements FBConst {
    AMOUNT(10, "Amount"),
    PERCENTAGE(20, "Percentage");

    private final int id;
    private final String name;

    ItemAdjustTypeConst(int id, String name) {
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
    public static ItemAdjustTypeConst getConstant(int id) {
        // Only 10 and 20 match; any other id, such as 0 or 15, gives null, so callers must supply
        // their own default.
        for (ItemAdjustTypeConst value : values()) {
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
    public static ItemAdjustTypeConst getConstant(String name) {
        if (name == null) {
            return null;
        }
        // Trimming and ignoring case let ' percentage ' match PERCENTAGE; a symbol such as '%' or
        // an empty string gives null.
        String trimmed = name.trim();
        for (ItemAdjustTypeConst value : values()) {
            if (value.name.equalsIgnoreCase(trimmed)) {
                return value;
            }
        }
        return null;
    }
}
