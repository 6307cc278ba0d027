/*
 * Maps user property category ids to constants, separating general properties from saved and
 * default report parameters; getConstant returns null for unknown ids.
 */
package com.dortevia.sdk.constants;

/**
 * Categories of a stored user property, stored as userproperties.categoryId.
 */
public enum PropertyCategoryConst implements FBConst {
    /**
     * Ids run 1, 2, 3, so getConstant(0) and getConstant(4) give null.
     */
    GENERAL(1, "General"),
    SAVED_REPORT_PARAMETER(2, "Saved Report Parameter"),
    DEFAULT_REPORT_PARAMETER(3, "Default Report Parameter");

    private final int id;
    private final String name;

    PropertyCategoryConst(int id, String name) {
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
    public static PropertyCategoryConst getConstant(int id) {
        for (PropertyCategoryConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }
}
