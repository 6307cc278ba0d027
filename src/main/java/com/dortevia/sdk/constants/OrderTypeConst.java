/*
 * Converts order types between stored ids, display names and the one-letter prefixes on pick and
 * shipment numbers. The int, Integer and String overloads of getConstant all end in a linear scan
 * of values(). The Integer overload unboxes after its null check, and the String overload trims
 * first. getIdByShortName goes the other way for prefixes and returns 0 rather than null; no
 * constant uses 0 as its id.
 */
package com.dortevia.sdk.constants;

/**
 * Types of order, stored as the orderTypeId of receipts, shipments, picks and postings. The short
 * name is the one-letter prefix put before an order number on picks and shipments, e.g. "S" +
 * sales order number.
 */
public enum OrderTypeConst implements FBConst {
    NONE(1, "None", ""),
    PO(10, "PO", "P"),
    SO(20, "SO", "S"),
    WO(30, "WO", "W"),
    TO(40, "TO", "T");

    private final int id;
    private final String name;
    /**
     * Empty for NONE, so NONE has no prefix and getIdByShortName can never return its id.
     */
    private final String shortName;

    OrderTypeConst(int id, String name, String shortName) {
        this.id = id;
        this.name = name;
        this.shortName = shortName;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    /**
     * Returns the constant with the given id, or null when no constant has it.
     */
    public static OrderTypeConst getConstant(int id) {
        for (OrderTypeConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the constant with the given id, or null when the id is null or no constant has it.
     */
    public static OrderTypeConst getConstant(Integer id) {
        if (id == null) {
            return null;
        }
        return getConstant(id.intValue());
    }

    /**
     * Returns the constant whose name matches the text, ignoring case and surrounding spaces, or
     * null when none does.
     */
    public static OrderTypeConst getConstant(String name) {
        if (name == null) {
            return null;
        }
        String trimmed = name.trim();
        for (OrderTypeConst value : values()) {
            if (value.name.equalsIgnoreCase(trimmed)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the id of the order type whose short name matches the prefix, ignoring case, or 0
     * when the prefix is no order type's.
     */
    public static int getIdByShortName(String shortName) {
        // Unlike getConstant(String), the prefix is not trimmed, so " s" finds nothing, while "s"
        // or "S" gives SO's id 20.
        if (shortName == null || shortName.isEmpty()) {
            return 0;
        }
        for (OrderTypeConst value : values()) {
            // The isEmpty test skips NONE, whose prefix is empty.
            if (!value.shortName.isEmpty() && value.shortName.equalsIgnoreCase(shortName)) {
                return value.id;
            }
        }
        return 0;
    }
}
