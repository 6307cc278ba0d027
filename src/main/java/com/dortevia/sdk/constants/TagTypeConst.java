/*
 * Maps the numeric tag type ids kept in the database to named constants; getConstant scans the
 * constants in declaration order, and since the four ids are distinct it returns the only match.
 */
package com.dortevia.sdk.constants;

/**
 * Types of an inventory tag, stored as tag.typeId.
 */
public enum TagTypeConst implements FBConst {
    LOCATION(10, "Location"),
    PARENT(20, "Parent"),
    CHILD(30, "Child"),
    VIRTUAL(40, "Virtual");

    private final int id;
    private final String name;

    TagTypeConst(int id, String name) {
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
    public static TagTypeConst getConstant(int id) {
        // An id other than 10, 20, 30 or 40, such as 0 from an unset column, falls through to
        // null, so callers must check before use.
        for (TagTypeConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }
}
