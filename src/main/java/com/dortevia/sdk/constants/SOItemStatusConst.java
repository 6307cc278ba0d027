/*
 * Pairs each sales order item status with its stored id and display name, and finds a status by id
 * with a linear scan over values().
 */
package com.dortevia.sdk.constants;

/**
 * Statuses of a sales order item, stored as soitem.statusId.
 */
public enum SOItemStatusConst implements FBConst {
    /**
     * Ids are not contiguous (11, 12 and 14 sit between 10 and 20). They must stay unique, because
     * getConstant returns the first match and a duplicate would hide the later constant.
     */
    ENTERED(10, "Entered"),
    AWAITING_BUILD(11, "Awaiting Build"),
    BUILDING(12, "Building"),
    BUILT(14, "Built"),
    PICKING(20, "Picking"),
    PARTIAL(30, "Partial"),
    PICKED(40, "Picked"),
    FULFILLED(50, "Fulfilled"),
    CLOSED_SHORT(60, "Closed Short"),
    VOID(70, "Void"),
    CANCELLED(75, "Cancelled"),
    HISTORICAL(80, "Historical");

    private final int id;
    private final String name;

    SOItemStatusConst(int id, String name) {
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
    public static SOItemStatusConst getConstant(int id) {
        for (SOItemStatusConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        // An id that no status has, such as 13, returns null.
        return null;
    }
}
