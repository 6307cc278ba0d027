/*
 * Maps a location type between its stored id, its display name and the constant. getConstantName
 * chains the id lookup to return just the name.
 */
package com.dortevia.sdk.constants;

/**
 * Types of a location, stored as location.typeId.
 */
public enum LocationTypeConst implements FBConst {
    STOCK(10, "Stock"),
    SHIPPING(20, "Shipping"),
    RECEIVING(30, "Receiving"),
    MANUFACTURING(40, "Manufacturing"),
    /**
     * Ids jump from 40 to 100, so 50 to 90 match no type and getConstant gives null for them.
     */
    IN_TRANSIT(100, "In Transit"),
    CONSIGNMENT(110, "Consignment");

    private final int id;
    private final String name;

    LocationTypeConst(int id, String name) {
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
    public static LocationTypeConst getConstant(int id) {
        for (LocationTypeConst value : values()) {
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
    public static LocationTypeConst getConstant(String name) {
        if (name == null) {
            return null;
        }
        // Trimming and ignoring case let ' in transit ' match IN_TRANSIT. The match is on the
        // display name, so 'IN_TRANSIT' gives null.
        String trimmed = name.trim();
        for (LocationTypeConst value : values()) {
            if (value.name.equalsIgnoreCase(trimmed)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the name of the type with the given id, or null when no type has it.
     */
    public static String getConstantName(int id) {
        LocationTypeConst type = getConstant(id);
        // A null type short-circuits to null, so an unknown id such as 50 gives null instead of a
        // NullPointerException.
        return type == null ? null : type.name;
    }
}
