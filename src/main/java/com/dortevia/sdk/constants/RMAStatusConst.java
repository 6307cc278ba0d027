/*
 * Maps RMA status ids to constants: 10 for open, 20 for fulfilled and 30 for expired. getConstant
 * returns null for any other id, such as 0.
 */
package com.dortevia.sdk.constants;

/**
 * Statuses of an RMA, stored as rma.statusId.
 */
public enum RMAStatusConst implements FBConst {
    OPEN(10, "Open"),
    FULFILLED(20, "Fulfilled"),
    EXPIRED(30, "Expired");

    private final int id;
    private final String name;

    RMAStatusConst(int id, String name) {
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
    public static RMAStatusConst getConstant(int id) {
        for (RMAStatusConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }
}
