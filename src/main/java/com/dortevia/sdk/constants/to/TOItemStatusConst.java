/*
 * Lists the transfer order item statuses with ids in steps of 10, from Entered at 10 to Void at
 * 80. getConstant maps a stored statusId back to a constant.
 */
package com.dortevia.sdk.constants.to;

import com.dortevia.sdk.constants.FBConst;

/**
 * Statuses of a transfer order item, stored as xoitem.statusId.
 */
public enum TOItemStatusConst implements FBConst {
    ENTERED(10, "Entered"),
    PICKING(20, "Picking"),
    PARTIAL(30, "Partial"),
    PICKED(40, "Picked"),
    SHIPPED(50, "Shipped"),
    FULFILLED(60, "Fulfilled"),
    CLOSED_SHORT(70, "Closed Short"),
    VOID(80, "Void");

    private final int id;
    private final String name;

    TOItemStatusConst(int id, String name) {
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
    public static TOItemStatusConst getConstant(int id) {
        // An unknown id such as 0 or 25 gives null rather than a default status, so a caller
        // reading a row must check the result.
        for (TOItemStatusConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }
}
