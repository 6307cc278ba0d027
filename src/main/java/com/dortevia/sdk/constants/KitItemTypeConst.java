/*
 * Pairs each kit item type with its stored id, stepping by 10 from 10 to 60, and its display name,
 * and maps a stored id back to its type.
 */
package com.dortevia.sdk.constants;

/**
 * Types of an item in a kit, stored as kititem.kitItemTypeId.
 */
public enum KitItemTypeConst implements FBConst {
    STANDARD(10, "Standard"),
    OPTIONAL(20, "Optional"),
    VARIABLE(30, "Variable"),
    VARIABLE_OPTIONAL(40, "Variable-Optional"),
    DISCOUNT(50, "Discount"),
    TAX_RATE(60, "Tax Rate");

    private final int id;
    private final String name;

    KitItemTypeConst(int id, String name) {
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
    public static KitItemTypeConst getConstant(int id) {
        // Linear scan; an id between the steps, such as 25, matches nothing and gives null.
        for (KitItemTypeConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }
}
