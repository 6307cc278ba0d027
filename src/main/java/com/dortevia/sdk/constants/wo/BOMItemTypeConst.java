/*
 * Gives each bill of materials item type an id, a display name and an icon resource path, with
 * lookups from a stored id or from the name. The name serves twice: toString returns it and
 * getConst(String) parses it, so renaming a type changes both what is written and what is
 * accepted. isPartRelated splits the types into those tied to a part and the rest, NOTE and BOM.
 */
package com.dortevia.sdk.constants.wo;

import com.dortevia.sdk.constants.FBConst;

/**
 * Types of a bill of materials item, stored as bomitem.typeId and copied to manufacture and work
 * order items (moitem.typeId, woitem.typeId). BOM marks an item that stands for a sub bill of
 * materials in a manufacture order.
 */
public enum BOMItemTypeConst implements FBConst {
    FINISHED_GOOD(10, "Finished Good", "/icon16/bomitemtype/finishedgood.png"),
    RAW_GOOD(20, "Raw Good", "/icon16/bomitemtype/rawgood.png"),
    REPAIR(30, "Repair Raw Good", "/icon16/bomitemtype/repair.png"),
    /**
     * The id 31 lies between REPAIR's 30 and NOTE's 40, so ordering by id keeps the two repair
     * types next to each other.
     */
    REPAIR_FG(31, "Repair Finished Good", "/icon16/bomitemtype/repairfg.png"),
    NOTE(40, "Note", "/icon16/bomitemtype/note.png"),
    BOM(50, "Bill of Materials", "/icon16/bomitemtype/bom.png");

    private final int id;
    private final String name;
    private final String iconUrl;

    BOMItemTypeConst(int id, String name, String iconUrl) {
        this.id = id;
        this.name = name;
        this.iconUrl = iconUrl;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * Returns the constant with the given id, or null when no constant has it.
     */
    public static BOMItemTypeConst getConst(int id) {
        for (BOMItemTypeConst value : values()) {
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
    public static BOMItemTypeConst getConst(String name) {
        if (name == null) {
            return null;
        }
        // The round trip holds for every type: toString of REPAIR_FG gives "Repair Finished Good",
        // which this lookup reads back in any letter case.
        String trimmed = name.trim();
        for (BOMItemTypeConst value : values()) {
            if (value.name.equalsIgnoreCase(trimmed)) {
                return value;
            }
        }
        return null;
    }

    /**
     * True for the item types that stand for a part: finished goods, raw goods and repairs.
     */
    public boolean isPartRelated() {
        // NOTE and BOM give false, and a newly added type is also false until it is listed here.
        return this == FINISHED_GOOD || this == RAW_GOOD || this == REPAIR || this == REPAIR_FG;
    }

    /**
     * Returns the name, e.g. "Raw Good", the text exported for the type and read back by
     * getConst(String).
     */
    @Override
    public String toString() {
        return name;
    }
}
