/*
 * Stand-in for com.dortevia.qbfc.jibx.salestax.SalesTaxCodeRet, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.salestax;

import com.dortevia.qbfc.jibx.GenericListRef;

/**
 * A sales tax code returned by QuickBooks.
 */
public class SalesTaxCodeRet {

    private String name;
    private boolean taxable;
    private GenericListRef itemPurchaseTaxRef;
    private GenericListRef itemSalesTaxRef;

    public String getName() {
        return name;
    }

    public boolean isTaxable() {
        return taxable;
    }

    public GenericListRef getItemPurchaseTaxRef() {
        return itemPurchaseTaxRef;
    }

    public GenericListRef getItemSalesTaxRef() {
        return itemSalesTaxRef;
    }
}
