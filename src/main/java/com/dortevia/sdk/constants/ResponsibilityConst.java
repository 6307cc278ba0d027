/*
 * Maps each responsibility to its stored numeric id and display name, and turns a stored id back
 * into its constant by scanning values(); getId and getName serve FBConst.
 */
package com.dortevia.sdk.constants;

/**
 * Who is responsible for rejected items of a receipt, stored as receiptitem.responsibilityId; 0
 * means nobody is named.
 */
public enum ResponsibilityConst implements FBConst {
    VENDOR(10, "Vendor"),
    CARRIER(20, "Carrier"),
    COMPANY(30, "Company");

    private final int id;
    private final String name;

    ResponsibilityConst(int id, String name) {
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
    public static ResponsibilityConst getConstant(int id) {
        for (ResponsibilityConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        // Null also covers the 0 that names nobody, so callers must check for null: getConstant(0)
        // and getConstant(15) both return null.
        return null;
    }
}
