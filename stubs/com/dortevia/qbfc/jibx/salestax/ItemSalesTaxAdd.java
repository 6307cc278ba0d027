/*
 * Stand-in for com.dortevia.qbfc.jibx.salestax.ItemSalesTaxAdd, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.salestax;

import com.dortevia.qbfc.jibx.GenericListRef;

/**
 * A new sales tax item.
 */
public class ItemSalesTaxAdd {

    private String name;
    private boolean active;
    private String itemDesc;
    private String taxRate;
    private GenericListRef taxVendorRef;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setItemDesc(String itemDesc) {
        this.itemDesc = itemDesc;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    public void setVendorName(String fullName) {
        if (taxVendorRef == null) {
            taxVendorRef = new GenericListRef();
        }
        taxVendorRef.setFullName(fullName);
    }
}
