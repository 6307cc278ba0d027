/*
 * Pairs each sales order status with its stored id and display name, and resolves a status from
 * either an id or a typed name, returning null on any miss.
 */
package com.dortevia.sdk.constants;

/**
 * Statuses of a sales order, stored as so.statusId. Open orders run from Issued to In Progress;
 * ALL_OPEN and FOR_CALENDAR are search filters that no order is stored with.
 */
public enum SOStatusConst implements FBConst {
    /**
     * The two filter constants take ids 5 and 6, below every stored status. getConstant(5) still
     * returns ALL_OPEN, so the lookup alone does not show that an id is a filter rather than a
     * real status.
     */
    ALL_OPEN(5, "All Open"),
    FOR_CALENDAR(6, "For Calendar"),
    ESTIMATE(10, "Estimate"),
    ISSUED(20, "Issued"),
    IN_PROGRESS(25, "In Progress"),
    FULFILLED(60, "Fulfilled"),
    CLOSED_SHORT(70, "Closed Short"),
    VOID(80, "Void"),
    CANCELLED(85, "Cancelled"),
    EXPIRED(90, "Expired"),
    HISTORICAL(95, "Historical");

    private final int id;
    private final String name;

    SOStatusConst(int id, String name) {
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
    public static SOStatusConst getConstant(int id) {
        for (SOStatusConst value : values()) {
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
    public static SOStatusConst getConstant(String name) {
        if (name == null) {
            return null;
        }
        // Trimming lets " in progress " match IN_PROGRESS; "InProgress" without the space matches
        // no name and returns null.
        String trimmed = name.trim();
        for (SOStatusConst value : values()) {
            if (value.name.equalsIgnoreCase(trimmed)) {
                return value;
            }
        }
        return null;
    }
}
