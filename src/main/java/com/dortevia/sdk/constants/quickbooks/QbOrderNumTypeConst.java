/*
 * Enumerates the reference-number choices for orders sent to QuickBooks, each a fixed id and
 * display name returned through the FBConst getters. No lookup from a stored id is defined here.
 */
package com.dortevia.sdk.constants.quickbooks;

import com.dortevia.sdk.constants.FBConst;

/**
 * Which number an order exported to QuickBooks gets as its reference number, stored by id in a
 * system property.
 */
public enum QbOrderNumTypeConst implements FBConst {
    QB_NUM(10, "QuickBooks Number"),
    FB_ORDER_NUM(20, "Order Number"),
    FB_SHIP_NUM(30, "Shipment Number");

    private final int id;
    private final String name;

    QbOrderNumTypeConst(int id, String name) {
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
