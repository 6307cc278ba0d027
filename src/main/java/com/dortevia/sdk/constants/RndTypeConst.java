/*
 * Pairs each rounding type with its stored id and display name, and resolves a type from either an
 * id or a typed name; neither lookup can return null, so callers may use the result directly.
 */
package com.dortevia.sdk.constants;

/**
 * How a pricing rule rounds a price, stored as pricingrule.rndTypeId. Whether it rounds at all is
 * a flag of the rule, so a rule that does not round may hold any type; lookups therefore fall back
 * to NEAREST.
 */
public enum RndTypeConst implements FBConst {
    UP(10, "Up"),
    DOWN(20, "Down"),
    NEAREST(30, "Nearest");

    private final int id;
    private final String name;

    RndTypeConst(int id, String name) {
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
     * Returns the rounding type with the given id, NEAREST when no type has it.
     */
    public static RndTypeConst getConstant(int id) {
        for (RndTypeConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        // getConstant(0) and getConstant(99) both return NEAREST, so an unmatched stored id reads
        // as nearest rounding and cannot be told apart from a stored 30.
        return NEAREST;
    }

    /**
     * Returns the rounding type with the given name, ignoring case, NEAREST when no type has it.
     */
    public static RndTypeConst getConstant(String name) {
        if (name != null) {
            // Trimming first lets " down " match DOWN; a null name skips the loop and also ends at
            // NEAREST.
            String trimmed = name.trim();
            for (RndTypeConst value : values()) {
                if (value.name.equalsIgnoreCase(trimmed)) {
                    return value;
                }
            }
        }
        return NEAREST;
    }
}
