/*
 * Maps RMA item type ids (credit, replacement, substitution, repair) to constants; getConstant
 * scans the four constants and returns null for any other id.
 */
package com.dortevia.sdk.constants;

/**
 * Types of an RMA item, stored as rmaitem.typeId.
 */
public enum RMAItemTypeConst implements FBConst {
    CREDIT(10, "Credit"),
    REPLACEMENT(20, "Replacement"),
    SUBSTITUTION(30, "Substitution"),
    REPAIR(40, "Repair");

    private final int id;
    private final String name;

    RMAItemTypeConst(int id, String name) {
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
    public static RMAItemTypeConst getConstant(int id) {
        // The ids are the multiples of 10 from 10 to 40, so 25 or 0 gives null.
        for (RMAItemTypeConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }
}
