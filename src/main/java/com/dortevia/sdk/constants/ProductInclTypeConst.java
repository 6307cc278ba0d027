/*
 * Maps the product scope of a pricing rule between stored ids and display names. getConstant is
 * overloaded for an int id and for a name, and each returns null on a miss.
 */
package com.dortevia.sdk.constants;

/**
 * Which products a pricing rule applies to, stored as pricingrule.productInclTypeId.
 */
public enum ProductInclTypeConst implements FBConst {
    ALL(10, "All"),
    PRODUCT(20, "Product"),
    /**
     * The display name "Product Tree" has a space, so getConstant(String) finds it from "product
     * tree" but not from the constant name "PRODUCT_TREE".
     */
    PRODUCT_TREE(30, "Product Tree");

    private final int id;
    private final String name;

    ProductInclTypeConst(int id, String name) {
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
    public static ProductInclTypeConst getConstant(int id) {
        for (ProductInclTypeConst value : values()) {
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
    public static ProductInclTypeConst getConstant(String name) {
        if (name == null) {
            return null;
        }
        // Trimming means " all " finds ALL; a null name has already returned null before the trim,
        // which would otherwise throw.
        String trimmed = name.trim();
        for (ProductInclTypeConst value : values()) {
            if (value.name.equalsIgnoreCase(trimmed)) {
                return value;
            }
        }
        return null;
    }
}
