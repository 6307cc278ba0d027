/*
 * Maps the customer scope of a pricing rule between its stored id, its display name and the
 * constant. One getConstant overload parses a stored id, and the other parses a display name.
 */
package com.dortevia.sdk.constants;

/**
 * Which customers a pricing rule applies to, stored as pricingrule.customerInclTypeId.
 */
public enum CustomerInclTypeConst implements FBConst {
    ALL(10, "All"),
    CUSTOMER(20, "Customer"),
    CUSTOMER_GROUP(30, "Customer Group");

    private final int id;
    private final String name;

    CustomerInclTypeConst(int id, String name) {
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
    public static CustomerInclTypeConst getConstant(int id) {
        for (CustomerInclTypeConst value : values()) {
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
    public static CustomerInclTypeConst getConstant(String name) {
        if (name == null) {
            return null;
        }
        // Trimming lets ' customer group ' match CUSTOMER_GROUP. The match is on the display name,
        // so the constant name 'CUSTOMER_GROUP', with its underscore, gives null.
        String trimmed = name.trim();
        for (CustomerInclTypeConst value : values()) {
            if (value.name.equalsIgnoreCase(trimmed)) {
                return value;
            }
        }
        return null;
    }
}
