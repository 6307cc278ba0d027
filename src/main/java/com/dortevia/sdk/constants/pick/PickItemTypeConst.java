/*
 * Maps pick item types between stored ids and constants, each carrying a flag that says whether
 * the item goes through picking; only NONE is not pickable.
 */
package com.dortevia.sdk.constants.pick;

import com.dortevia.sdk.constants.FBConst;

/**
 * Types of a pick item, stored as pickitem.typeId: picked from stock, built to order, picked from
 * a set location, or not picked at all.
 */
public enum PickItemTypeConst implements FBConst {
    NONE(1, "None", false),
    NORMAL(10, "Normal", true),
    BTO(20, "Build To Order", true),
    PFL(30, "Pick From Location", true);

    private final int id;
    private final String name;
    private final boolean pickable;

    PickItemTypeConst(int id, String name, boolean pickable) {
        this.id = id;
        this.name = name;
        this.pickable = pickable;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isPickable() {
        return pickable;
    }

    /**
     * Returns the constant with the given id, or null when no constant has it.
     */
    public static PickItemTypeConst getConst(int id) {
        // E.g. id 20 gives BTO; 0 gives null, not NONE, because NONE's id is 1.
        for (PickItemTypeConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }
}
