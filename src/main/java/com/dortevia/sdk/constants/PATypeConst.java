/*
 * Converts the adjustment kind of a pricing rule between its stored id and its display name.
 * getConst reads an id back to a constant and returns null on a miss, and getID maps a name to an
 * id and returns -1 on a miss.
 */
package com.dortevia.sdk.constants;

/**
 * How a pricing rule adjusts a price, stored as pricingrule.paTypeId: by a percentage of the base
 * amount, by a fixed amount, or to a fixed price.
 */
public enum PATypeConst implements FBConst {
    PERCENTAGE(10, "Percentage"),
    AMOUNT(20, "Amount"),
    FIXEDPRICE(30, "Fixed Price");

    private final int id;
    private final String name;

    PATypeConst(int id, String name) {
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
    public static PATypeConst getConst(int id) {
        for (PATypeConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the id of the adjustment type with the given name, ignoring case, or -1 when no
     * type has it.
     */
    public static int getID(String name) {
        if (name != null) {
            // The name is trimmed and compared without case, so "fixed price" gives FIXEDPRICE's
            // id 30, but the constant name "FIXEDPRICE" has no space and does not match.
            String trimmed = name.trim();
            for (PATypeConst value : values()) {
                if (value.name.equalsIgnoreCase(trimmed)) {
                    return value.id;
                }
            }
        }
        return -1;
    }
}
