/*
 * Stand-in for com.dortevia.qbfc.jibx.salestax.ItemSalesTaxAddRq, one of the qbXML message objects
 * of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.salestax;

import com.dortevia.qbfc.jibx.base.RequestBase;

/**
 * The request to add a sales tax item.
 */
public class ItemSalesTaxAddRq extends RequestBase {

    private ItemSalesTaxAdd itemSalesTaxAdd;

    public void setItemSalesTaxAdd(ItemSalesTaxAdd itemSalesTaxAdd) {
        this.itemSalesTaxAdd = itemSalesTaxAdd;
    }
}
