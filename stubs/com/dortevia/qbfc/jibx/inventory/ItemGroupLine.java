/*
 * Stand-in for com.dortevia.qbfc.jibx.inventory.ItemGroupLine, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.inventory;

import com.dortevia.qbfc.jibx.GenericListRef;

/**
 * An item of a group item.
 */
public class ItemGroupLine {

    private GenericListRef itemRef;
    private String quantity;

    public GenericListRef getItemRef() {
        return itemRef;
    }

    public String getQuantity() {
        return quantity;
    }
}
