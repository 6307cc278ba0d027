/*
 * Maps purchase order type ids, 10 for standard and 20 for drop ship, to constants. getConstant
 * returns null for any other id, and toString yields the display name instead of the constant
 * name.
 */
package com.dortevia.sdk.constants;

/**
 * Types of a purchase order, stored as po.typeId.
 */
public enum POTypeConst implements FBConst {
    STANDARD(10, "Standard"),
    DROP_SHIP(20, "Drop Ship");

    private final int id;
    private final String name;

    POTypeConst(int id, String name) {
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
    public static POTypeConst getConstant(int id) {
        for (POTypeConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the display name, e.g. "Drop Ship".
     */
    @Override
    public String toString() {
        return name;
    }
}
