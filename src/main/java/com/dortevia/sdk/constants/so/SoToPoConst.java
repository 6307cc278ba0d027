/*
 * Holds the two choices for which sales order items go onto purchase orders, as id and name pairs
 * for the FBConst getters. No lookup from a stored id is defined here.
 */
package com.dortevia.sdk.constants.so;

import com.dortevia.sdk.constants.FBConst;

/**
 * Which items of a sales order go onto the purchase orders made from it, stored by id in a system
 * property.
 */
public enum SoToPoConst implements FBConst {
    ALL_ITEMS(10, "All Items"),
    SHORT_ITEMS_QTY_SHORT(20, "Short Items, Quantity Short");

    private final int id;
    private final String name;

    SoToPoConst(int id, String name) {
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
}
