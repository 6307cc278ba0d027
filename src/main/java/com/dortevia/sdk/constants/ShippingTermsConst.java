/*
 * Pairs each shipping term with its stored id and display name, and turns a stored id back into
 * its constant by scanning values().
 */
package com.dortevia.sdk.constants;

/**
 * Shipping terms of an order, stored as so/po.shipTermsId and as the default of a customer or
 * vendor.
 */
public enum ShippingTermsConst implements FBConst {
    /**
     * Display names need not follow constant names: FREIGHT shows as "Freight Collect", so
     * user-facing text comes from getName.
     */
    PREPAID_BILLED(10, "Prepaid & Billed"),
    PREPAID(20, "Prepaid"),
    FREIGHT(30, "Freight Collect");

    private final int id;
    private final String name;

    ShippingTermsConst(int id, String name) {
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
    public static ShippingTermsConst getConstant(int id) {
        for (ShippingTermsConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        // Ids that no term has, such as 0, return null.
        return null;
    }
}
