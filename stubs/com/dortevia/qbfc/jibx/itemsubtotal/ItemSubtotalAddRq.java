/*
 * Stand-in for com.dortevia.qbfc.jibx.itemsubtotal.ItemSubtotalAddRq, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.itemsubtotal;

import com.dortevia.qbfc.jibx.base.RequestBase;

/**
 * The request to add a subtotal item.
 */
public class ItemSubtotalAddRq extends RequestBase {

    private ItemSubtotalAdd itemSubtotalAdd;

    public void setItemSubtotalAdd(ItemSubtotalAdd itemSubtotalAdd) {
        this.itemSubtotalAdd = itemSubtotalAdd;
    }
}
