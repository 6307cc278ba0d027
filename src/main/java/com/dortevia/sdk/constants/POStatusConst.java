/*
 * Maps purchase order status ids to constants, by id or by display name. toString returns the
 * display name, so string concatenation shows "Pending Approval" rather than PENDING_APPROVAL.
 */
package com.dortevia.sdk.constants;

/**
 * Statuses of a purchase order, stored as po.statusId. Open orders run from Issued to Picked.
 */
public enum POStatusConst implements FBConst {
    BID_REQUEST(10, "Bid Request"),
    PENDING_APPROVAL(15, "Pending Approval"),
    ISSUED(20, "Issued"),
    PICKING(30, "Picking"),
    PARTIAL(40, "Partial"),
    PICKED(50, "Picked"),
    SHIPPED(55, "Shipped"),
    FULFILLED(60, "Fulfilled"),
    CLOSED_SHORT(70, "Closed Short"),
    VOID(80, "Void"),
    HISTORICAL(95, "Historical");

    private final int id;
    private final String name;

    POStatusConst(int id, String name) {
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
    public static POStatusConst getConstant(int id) {
        for (POStatusConst value : values()) {
            // HISTORICAL is 95, not 90, so id 90 gives null.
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
    public static POStatusConst getConstant(String name) {
        // Only display names match: "closed short" finds CLOSED_SHORT, but the constant name
        // "CLOSED_SHORT" gives null.
        if (name == null) {
            return null;
        }
        String trimmed = name.trim();
        for (POStatusConst value : values()) {
            if (value.name.equalsIgnoreCase(trimmed)) {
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
        // Because of this override, use name() rather than toString() wherever the constant name
        // is needed, such as with valueOf.
        return name;
    }
}
