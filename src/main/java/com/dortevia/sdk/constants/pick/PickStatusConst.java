/*
 * Maps the four pick statuses between stored ids and constants. There is no Hold, Short or New
 * here, so only item ids 10, 20, 30 and 40 have a pick status with the same id.
 */
package com.dortevia.sdk.constants.pick;

import com.dortevia.sdk.constants.FBConst;

/**
 * Statuses of a pick, stored as pick.statusId. Committed and Started have the same ids as the pick
 * item statuses of those names, so a pick takes the highest status of its open items.
 */
public enum PickStatusConst implements FBConst {
    ENTERED(10, "Entered"),
    COMMITTED(20, "Committed"),
    STARTED(30, "Started"),
    FINISHED(40, "Finished");

    private final int id;
    private final String name;

    PickStatusConst(int id, String name) {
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
    public static PickStatusConst getConst(int id) {
        // E.g. id 30 gives STARTED; item-only ids such as 15 for Hold give null.
        for (PickStatusConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }
}
