/*
 * Stand-in for com.dortevia.qbfc.jibx.inventory.ItemInventoryAssemblyLine, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.inventory;

import com.dortevia.qbfc.jibx.GenericListRef;

/**
 * A component of an inventory assembly.
 */
public class ItemInventoryAssemblyLine {

    private GenericListRef itemInventoryRef;
    private String quantity;

    public GenericListRef getItemInventoryRef() {
        return itemInventoryRef;
    }

    public String getQuantity() {
        return quantity;
    }
}
