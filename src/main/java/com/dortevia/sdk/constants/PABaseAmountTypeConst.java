/*
 * Converts the base amount of a pricing rule between its stored id and its display name. getConst
 * reads an id back, and getID turns a typed or imported name into an id. The two report a miss
 * differently: getConst returns null, while getID returns -1 because its return type is a
 * primitive int.
 */
package com.dortevia.sdk.constants;

/**
 * The amount a pricing rule adjusts, stored as pricingrule.paBaseAmountTypeId; also the floor a
 * price may not go below, stored by id in a system property.
 */
public enum PABaseAmountTypeConst implements FBConst {
    AVERAGE_COST(10, "Average Cost"),
    DEFAULT_VENDORS_COST(20, "Default Vendor's Cost"),
    LAST_COST(30, "Last Cost"),
    LIST_PRICE(40, "List Price"),
    PRODUCT_PRICE(50, "Product Price"),
    STANDARD_COST(60, "Standard Cost");

    private final int id;
    private final String name;

    PABaseAmountTypeConst(int id, String name) {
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
    public static PABaseAmountTypeConst getConst(int id) {
        for (PABaseAmountTypeConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the id of the base amount type with the given name, ignoring case, or -1 when no
     * type has it.
     */
    public static int getID(String name) {
        if (name != null) {
            // Spaces are trimmed before the case-blind compare, so " last cost " gives LAST_COST's
            // id 30.
            String trimmed = name.trim();
            for (PABaseAmountTypeConst value : values()) {
                if (value.name.equalsIgnoreCase(trimmed)) {
                    return value.id;
                }
            }
        }
        // No constant has -1 as its id, so callers can test for it; a null name also lands here.
        return -1;
    }
}
