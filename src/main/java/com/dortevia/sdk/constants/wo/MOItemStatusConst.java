/*
 * Lists the manufacture order item statuses with ids rising from 0 to 70. getConst turns a stored
 * statusId back into a constant and comes in an int form and an Integer form, which also accepts
 * null.
 */
package com.dortevia.sdk.constants.wo;

import com.dortevia.sdk.constants.FBConst;

/**
 * Statuses of a manufacture order item, stored as moitem.statusId. ALL is no stored status: it
 * stands for "no item looked at yet" when an order's status is worked out from its items, and so
 * lies below every stored status.
 */
public enum MOItemStatusConst implements FBConst {
    ALL(0, "All"),
    ENTERED(10, "Entered"),
    /**
     * The ids jump from 10 to 30 and from 30 to 50, so 20 and 40 match no constant and give null.
     */
    PARTIAL(30, "Partial"),
    FULFILLED(50, "Fulfilled"),
    CLOSED_SHORT(60, "Closed Short"),
    VOID(70, "Void");

    private final int id;
    private final String name;

    MOItemStatusConst(int id, String name) {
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
    public static MOItemStatusConst getConst(int id) {
        for (MOItemStatusConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the constant with the given id, or null when the id is null or no constant has it.
     */
    public static MOItemStatusConst getConst(Integer id) {
        if (id == null) {
            return null;
        }
        // Unboxes only after the null check, so a null id gives null instead of a
        // NullPointerException.
        return getConst(id.intValue());
    }
}
