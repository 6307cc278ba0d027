/*
 * Enumerates the kinds of value a part tracking can record, with ids from 10 to 80. getConst reads
 * a stored typeId back into a constant.
 */
package com.dortevia.sdk.constants.tracking;

import com.dortevia.sdk.constants.FBConst;

/**
 * Types of a part tracking (the kind of value it records), stored as parttracking.typeId.
 */
public enum PartTrackingTypeConst implements FBConst {
    TEXT(10, "Text"),
    DATE(20, "Date"),
    DATE_EXPIRE(30, "Expiration Date"),
    SERIAL_NUM(40, "Serial Number"),
    MONEY(50, "Money"),
    QUANTITY(60, "Quantity"),
    COUNT(70, "Count"),
    CHECK_BOX(80, "Checkbox");

    private final int id;
    private final String name;

    PartTrackingTypeConst(int id, String name) {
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
    public static PartTrackingTypeConst getConst(int id) {
        // Returns null for an id outside the list, such as 0 or 45, rather than defaulting to
        // TEXT.
        for (PartTrackingTypeConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }
}
