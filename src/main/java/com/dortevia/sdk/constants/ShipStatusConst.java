/*
 * Pairs each shipment status with its stored id and display name, and turns an id back into its
 * constant by a linear scan.
 */
package com.dortevia.sdk.constants;

/**
 * Statuses of a shipment, stored as ship.statusId. ALL_OPEN is a search filter that no shipment is
 * stored with.
 */
public enum ShipStatusConst implements FBConst {
    ALL_OPEN(5, "All Open"),
    ENTERED(10, "Entered"),
    PACKED(20, "Packed"),
    SHIPPED(30, "Shipped");

    private final int id;
    private final String name;

    ShipStatusConst(int id, String name) {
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
    public static ShipStatusConst getConstant(int id) {
        for (ShipStatusConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        // getConstant(5) still returns the ALL_OPEN filter; ids that no status has, such as 0 or
        // 40, return null.
        return null;
    }
}
