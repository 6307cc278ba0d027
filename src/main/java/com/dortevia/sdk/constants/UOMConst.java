/*
 * Names the built-in units of measure with their row id, display name and short code; there is no
 * lookup, so code reaches a unit only through these constants.
 */
package com.dortevia.sdk.constants;

/**
 * The units of measure that every company database holds; the ids and codes are those of their uom
 * rows.
 */
public enum UOMConst implements FBConst {
    EACH(1, "Each", "ea"),
    FOOT(2, "Foot", "ft"),
    POUND(3, "Pound", "lbs"),
    INCH(4, "Inch", "in"),
    CENTIMETER(5, "Centimeter", "cm"),
    KILOGRAM(6, "Kilogram", "kg");

    private final int id;
    private final String name;
    /**
     * Short form of the unit, which need not follow the name, e.g. POUND has "lbs" while its name
     * is "Pound".
     */
    private final String code;

    UOMConst(int id, String name, String code) {
        this.id = id;
        this.name = name;
        this.code = code;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }
}
