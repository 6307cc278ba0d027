/*
 * Pairs each kit display choice with its stored id (10 or 20) and display name, and maps a stored
 * id back to its choice.
 */
package com.dortevia.sdk.constants;

/**
 * How a kit shows on an order, stored as product.displayTypeId.
 */
public enum KitDisplayTypeConst implements FBConst {
    SHOW_ALL(10, "Show All"),
    SHOW_HEADER(20, "Only Show Header");

    private final int id;
    private final String name;

    KitDisplayTypeConst(int id, String name) {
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
    public static KitDisplayTypeConst getConstant(int id) {
        // Any id other than 10 or 20 gives null, so callers must choose their own default.
        for (KitDisplayTypeConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }
}
