/*
 * Stand-in for com.dortevia.qbfc.jibx.salestax.ItemSalesTaxRet, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.salestax;

import com.dortevia.qbfc.jibx.GenericListRef;
import com.dortevia.qbfc.jibx.ListCore;

/**
 * A sales tax item returned by QuickBooks.
 */
public class ItemSalesTaxRet {

    private ListCore listCore;
    private String name;
    private String itemDesc;
    private String taxRate;
    private GenericListRef taxVendorRef;

    public ListCore getListCore() {
        return listCore;
    }

    public String getName() {
        return name;
    }

    public String getItemDesc() {
        return itemDesc;
    }

    public String getTaxRate() {
        return taxRate;
    }

    public GenericListRef getTaxVendorRef() {
        return taxVendorRef;
    }
}
