/*
 * Stand-in for com.dortevia.qbfc.jibx.itemothercharge.ItemOtherChargeAdd, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.itemothercharge;

import com.dortevia.qbfc.jibx.GenericListRef;
import com.dortevia.qbfc.jibx.SalesOrPurchase;

/**
 * A new other-charge item.
 */
public class ItemOtherChargeAdd {

    private String name;
    private GenericListRef salesTaxCodeRef;
    private SalesOrPurchase salesOrPurchase;

    public void setName(String name) {
        this.name = name;
    }

    public void setSalesTaxCodeRef(GenericListRef salesTaxCodeRef) {
        this.salesTaxCodeRef = salesTaxCodeRef;
    }

    public void setSalesOrPurchase(SalesOrPurchase salesOrPurchase) {
        this.salesOrPurchase = salesOrPurchase;
    }
}
