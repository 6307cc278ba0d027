/*
 * Looks up part types by stored id, boxed id or display name, and each lookup returns null on a
 * miss. The boxed overload checks for null and then defers to the int one, and the name overload
 * trims and ignores case.
 */
package com.dortevia.sdk.constants;

/**
 * Types of a part, stored as part.typeId.
 */
public enum PartTypeConst implements FBConst {
    INVENTORY(10, "Inventory"),
    SERVICE(20, "Service"),
    /**
     * Service, labor and overhead share the 20s (20, 21, 22), but an id is only ever matched
     * whole, so 21 gives LABOR and not SERVICE.
     */
    LABOR(21, "Labor"),
    OVERHEAD(22, "Overhead"),
    NON_INVENTORY(30, "Non-Inventory"),
    INTERNAL_USE(40, "Internal Use"),
    /**
     * The display name differs from the constant name, so getConstant("Capital Equipment") finds
     * this constant but getConstant("Capital") does not.
     */
    CAPITAL(50, "Capital Equipment"),
    SHIPPING(60, "Shipping"),
    TAX(70, "Tax"),
    MISC(80, "Misc");

    private final int id;
    private final String name;

    PartTypeConst(int id, String name) {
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
    public static PartTypeConst getConstant(int id) {
        for (PartTypeConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the constant with the given id, or null when the id is null or no constant has it.
     */
    public static PartTypeConst getConstant(Integer id) {
        if (id == null) {
            return null;
        }
        return getConstant(id.intValue());
    }

    /**
     * Returns the constant whose name matches the text, ignoring case and surrounding spaces, or
     * null when none does.
     */
    public static PartTypeConst getConstant(String name) {
        if (name == null) {
            return null;
        }
        String trimmed = name.trim();
        for (PartTypeConst value : values()) {
            if (value.name.equalsIgnoreCase(trimmed)) {
                return value;
            }
        }
        return null;
    }

    /**
     * True for the inventory part type, the one whose parts are kept on hand in tagged locations.
     */
    public boolean isInventory() {
        // An identity compare is enough for enum constants.
        return this == INVENTORY;
    }
}
