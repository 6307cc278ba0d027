/*
 * Maps the three pick types (picking, putting away and moving) between stored ids and constants.
 */
package com.dortevia.sdk.constants.pick;

import com.dortevia.sdk.constants.FBConst;

/**
 * Types of a pick, stored as pick.typeId.
 */
public enum PickTypeConst implements FBConst {
    PICK(10, "Pick"),
    PUTAWAY(20, "Putaway"),
    MOVE(30, "Move");

    private final int id;
    private final String name;

    PickTypeConst(int id, String name) {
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
    public static PickTypeConst getConstant(int id) {
        // A linear scan; an id other than 10, 20 or 30 gives null, so a zero from an unset column
        // must be handled by the caller.
        for (PickTypeConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }
}
