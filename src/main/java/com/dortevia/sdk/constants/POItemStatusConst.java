/*
 * Maps poitem status ids to constants. toString is overridden to return the display name, so
 * string concatenation shows "Closed Short" while name() still gives CLOSED_SHORT.
 */
package com.dortevia.sdk.constants;

/**
 * Statuses of a purchase order item, stored as poitem.statusId.
 */
public enum POItemStatusConst implements FBConst {
    ENTERED(10, "Entered"),
    PICKING(20, "Picking"),
    PARTIAL(30, "Partial"),
    PICKED(40, "Picked"),
    SHIPPED(45, "Shipped"),
    FULFILLED(50, "Fulfilled"),
    CLOSED_SHORT(60, "Closed Short"),
    VOID(70, "Void"),
    HISTORICAL(80, "Historical");

    private final int id;
    private final String name;

    POItemStatusConst(int id, String name) {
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
    public static POItemStatusConst getConstant(int id) {
        // The ids leave gaps (45 sits between 40 and 50), so an id is found by scanning rather
        // than by indexing values(); an unknown id such as 35 gives null.
        for (POItemStatusConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the display name, e.g. "Fulfilled".
     */
    @Override
    public String toString() {
        return name;
    }
}
