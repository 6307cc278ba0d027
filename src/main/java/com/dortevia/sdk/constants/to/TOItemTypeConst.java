/*
 * Gives the two transfer order item directions the ids 10 and 20. getConstant turns a stored
 * typeId back into one of them.
 */
package com.dortevia.sdk.constants.to;

import com.dortevia.sdk.constants.FBConst;

/**
 * Types of a transfer order item, stored as xoitem.typeId: sent from the order's source or
 * received at its destination.
 */
public enum TOItemTypeConst implements FBConst {
    DATA_SEND(10, "Send"),
    DATA_RECEIVE(20, "Receive");

    private final int id;
    private final String name;

    TOItemTypeConst(int id, String name) {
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
    public static TOItemTypeConst getConstant(int id) {
        // Any other id, including 0, yields null rather than a default direction.
        for (TOItemTypeConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }
}
