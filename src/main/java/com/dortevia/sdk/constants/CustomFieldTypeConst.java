/*
 * Pairs each custom field type with its stored id and display name, and maps a stored id back to
 * its type. Unlike most constants here, the ids run from 1 to 7 with no gaps.
 */
package com.dortevia.sdk.constants;

/**
 * Types of a custom field, stored as customfield.customFieldTypeId. The ids are the rows of the
 * customfieldtype table in the order they are created.
 */
public enum CustomFieldTypeConst implements FBConst {
    TEXT(1, "Text"),
    DATE(2, "Date"),
    MONEY(3, "Money"),
    QUANTITY(4, "Quantity"),
    COUNT(5, "Count"),
    CHECKBOX(6, "Checkbox"),
    LIST(7, "Drop-Down List");

    private final int id;
    private final String name;

    CustomFieldTypeConst(int id, String name) {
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
    public static CustomFieldTypeConst getConstant(int id) {
        // Any id outside 1 to 7, such as 0 or 8, returns null.
        for (CustomFieldTypeConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }
}
