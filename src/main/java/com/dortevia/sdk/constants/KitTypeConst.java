/*
 * Pairs each kit row type with its stored id (10 or 20) and display name, and maps a stored id
 * back to its type.
 */
package com.dortevia.sdk.constants;

/**
 * Types of a kit item row, stored as kititem.kitTypeId: an item of the kit or an alternate
 * product.
 */
public enum KitTypeConst implements FBConst {
    KIT_ITEM(10, "Kit Item"),
    ALT_PRODUCT(20, "Alternate Product");

    private final int id;
    private final String name;

    KitTypeConst(int id, String name) {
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
    public static KitTypeConst getConstant(int id) {
        // Any id other than 10 or 20 gives null, so callers must choose their own default.
        for (KitTypeConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }
}
