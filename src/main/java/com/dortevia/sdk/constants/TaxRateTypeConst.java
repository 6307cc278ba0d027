/*
 * Converts tax rate types between their stored ids, their display names and the enum, with one
 * lookup by id and one by name. Both return null rather than a default, so an unknown value stays
 * visible to the caller.
 */
package com.dortevia.sdk.constants;

/**
 * Types of a tax rate, stored as taxrate.typeId.
 */
public enum TaxRateTypeConst implements FBConst {
    PERCENTAGE(10, "Percentage"),
    FLAT_RATE(20, "Flat Rate");

    private final int id;
    private final String name;

    TaxRateTypeConst(int id, String name) {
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
    public static TaxRateTypeConst getConstant(int id) {
        for (TaxRateTypeConst value : values()) {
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
    public static TaxRateTypeConst getValue(String name) {
        if (name == null) {
            return null;
        }
        // Trimming lets padded input match, e.g. "  flat rate " becomes "flat rate" and equals
        // "Flat Rate" ignoring case; a partial name such as "Flat" still gives null.
        String trimmed = name.trim();
        for (TaxRateTypeConst value : values()) {
            if (value.name.equalsIgnoreCase(trimmed)) {
                return value;
            }
        }
        return null;
    }
}
