/*
 * Pairs each summing choice with its negative stored id and display name, and maps a stored id
 * back to its choice.
 */
package com.dortevia.sdk.constants;

/**
 * Which location groups a watch in the inventory monitor sums: all of them, the user's own, or the
 * one selected. The ids are negative so that they can stand where a location group id is expected
 * without being taken for one; stored as watch.lgSumTypeId.
 */
public enum LGSumTypeConst implements FBConst {
    ALL(-1, "All"),
    MINE(-2, "Mine"),
    SELECTED(-3, "Selected");

    private final int id;
    private final String name;

    LGSumTypeConst(int id, String name) {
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
    public static LGSumTypeConst getConstant(int id) {
        // A positive id, such as a real location group id, matches none of -1 to -3 and gives
        // null, which lets callers tell a summing choice from a group id.
        for (LGSumTypeConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }
}
