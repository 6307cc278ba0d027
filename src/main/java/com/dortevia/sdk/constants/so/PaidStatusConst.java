/*
 * Gives the sales order search's payment filters fixed ids and display names. getConst turns a
 * stored id back into a filter and returns null, not a default, for an unknown id.
 */
package com.dortevia.sdk.constants.so;

import com.dortevia.sdk.constants.FBConst;

/**
 * Payment filter of the sales order search: all orders, or only unpaid, partly paid or paid ones.
 */
public enum PaidStatusConst implements FBConst {
    ALL(0, "All"),
    UNPAID(10, "Unpaid"),
    PARTIAL(20, "Partially Paid"),
    PAID(30, "Paid");

    private final int id;
    private final String name;

    PaidStatusConst(int id, String name) {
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
    public static PaidStatusConst getConst(int id) {
        // The ids step by 10 from 0, so an id such as 15 matches nothing and the caller receives
        // null.
        for (PaidStatusConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }
}
