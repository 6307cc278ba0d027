/*
 * Stand-in for com.dortevia.qbfc.jibx.discounts.ItemDiscountAdd, one of the qbXML message objects
 * of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.discounts;

import com.dortevia.qbfc.jibx.GenericListRef;

/**
 * A new discount item.
 */
public class ItemDiscountAdd {

    private String name;
    private String itemDesc;
    private GenericListRef accountRef;

    public void setName(String name) {
        this.name = name;
    }

    public void setItemDesc(String itemDesc) {
        this.itemDesc = itemDesc;
    }

    public GenericListRef getAccountRef() {
        return accountRef;
    }

    public void setAccountRef(GenericListRef accountRef) {
        this.accountRef = accountRef;
    }
}
