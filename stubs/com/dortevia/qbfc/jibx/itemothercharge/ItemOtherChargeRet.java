/*
 * Stand-in for com.dortevia.qbfc.jibx.itemothercharge.ItemOtherChargeRet, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.itemothercharge;

import com.dortevia.qbfc.jibx.DataExtRet;
import com.dortevia.qbfc.jibx.GenericListRef;
import com.dortevia.qbfc.jibx.ListCore;
import com.dortevia.qbfc.jibx.SalesAndPurchase;
import com.dortevia.qbfc.jibx.SalesOrPurchase;

import java.util.ArrayList;
import java.util.List;

/**
 * An other-charge item returned by QuickBooks.
 */
public class ItemOtherChargeRet {

    private ListCore listCore;
    private String name;
    private String fullName;
    private boolean active;
    private GenericListRef salesTaxCodeRef;
    private SalesOrPurchase salesOrPurchase;
    private SalesAndPurchase salesAndPurchase;
    private final List<DataExtRet> dataExtRetList = new ArrayList<>();

    public ListCore getListCore() {
        return listCore;
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        return fullName;
    }

    public boolean isActive() {
        return active;
    }

    public GenericListRef getSalesTaxCodeRef() {
        return salesTaxCodeRef;
    }

    public SalesOrPurchase getSalesOrPurchase() {
        return salesOrPurchase;
    }

    public SalesAndPurchase getSalesAndPurchase() {
        return salesAndPurchase;
    }

    public List<DataExtRet> getDataExtRetList() {
        return dataExtRetList;
    }
}
