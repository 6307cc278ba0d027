/*
 * Pairs sales order item types with stored ids and display names and supports lookups both ways:
 * int or boxed id to constant, id to name, and name to id. The Integer overload and getName both
 * delegate to getConstant(int), so a miss gives null there and 0 from getId(String);
 * isSaleTypeItem tests an id against three of the constants.
 */
package com.dortevia.sdk.constants;

/**
 * Types of a sales order item, stored as soitem.typeId (also as the default item type of a product
 * and of a kit item).
 */
public enum SOItemTypeConst implements FBConst {
    SALE(10, "Sale"),
    MISC_SALE(11, "Misc. Sale"),
    DROP_SHIP(12, "Drop Ship"),
    CREDIT_RETURN(20, "Credit Return"),
    MISC_CREDIT(21, "Misc. Credit"),
    DISCOUNT_PERCENTAGE(30, "Discount Percentage"),
    DISCOUNT_AMOUNT(31, "Discount Amount"),
    SUBTOTAL(40, "Subtotal"),
    ASSOC_PRICE(50, "Assoc. Price"),
    SHIPPING(60, "Shipping"),
    TAX(70, "Tax"),
    KIT(80, "Kit"),
    NOTE(90, "Note"),
    CONFIG_ITEM(100, "Config Item");

    private final int id;
    private final String name;

    SOItemTypeConst(int id, String name) {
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
    public static SOItemTypeConst getConstant(int id) {
        for (SOItemTypeConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the constant with the given id, or null when the id is null or no constant has it.
     */
    public static SOItemTypeConst getConstant(Integer id) {
        // Checking for null before unboxing avoids the NullPointerException that id.intValue()
        // would throw.
        if (id == null) {
            return null;
        }
        return getConstant(id.intValue());
    }

    /**
     * Returns the name of the type with the given id, or null when no type has it.
     */
    public static String getName(int id) {
        SOItemTypeConst type = getConstant(id);
        // getName(999) returns null, not an empty string.
        return type == null ? null : type.name;
    }

    /**
     * Returns the id of the type with the given name, ignoring case, or 0 when no type has it.
     */
    public static int getId(String name) {
        if (name != null) {
            // Trimming lets " misc. sale " match MISC_SALE, but the period is part of the name, so
            // "misc sale" matches nothing and returns 0.
            String trimmed = name.trim();
            for (SOItemTypeConst value : values()) {
                if (value.name.equalsIgnoreCase(trimmed)) {
                    return value.id;
                }
            }
        }
        // No type has 0 as its id, so callers can test the result against 0 to detect a miss.
        return 0;
    }

    /**
     * True for the types that sell a product: sale, miscellaneous sale and drop ship.
     */
    public static boolean isSaleTypeItem(int id) {
        // The test uses the constants' ids rather than literals: isSaleTypeItem(12) is true, while
        // 20 (credit return) and 80 (kit) give false.
        return id == SALE.id || id == MISC_SALE.id || id == DROP_SHIP.id;
    }
}
