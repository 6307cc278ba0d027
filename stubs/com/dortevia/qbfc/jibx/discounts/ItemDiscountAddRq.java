/*
 * Stand-in for com.dortevia.qbfc.jibx.discounts.ItemDiscountAddRq, one of the qbXML message objects
 * of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.discounts;

import com.dortevia.qbfc.jibx.base.RequestBase;

/**
 * The request to add a discount item.
 */
public class ItemDiscountAddRq extends RequestBase {

    private ItemDiscountAdd itemDiscountAdd;

    public void setItemDiscountAdd(ItemDiscountAdd itemDiscountAdd) {
        this.itemDiscountAdd = itemDiscountAdd;
    }
}
