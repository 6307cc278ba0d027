/*
 * Stand-in for com.dortevia.qbfc.jibx.itemNonInventory.ItemNonInventoryRet, one of the qbXML
 * message objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.itemNonInventory;

import com.dortevia.qbfc.jibx.DataExtRet;
import com.dortevia.qbfc.jibx.GenericListRef;
import com.dortevia.qbfc.jibx.ListCore;
import com.dortevia.qbfc.jibx.SalesAndPurchase;
import com.dortevia.qbfc.jibx.SalesOrPurchase;

import java.util.ArrayList;
import java.util.List;

/**
 * A non-inventory part returned by QuickBooks.
 */
public class ItemNonInventoryRet {

    private ListCore listCore;
    private String name;
    private boolean active;
    private GenericListRef unitOfMeasureSetRef;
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

    public boolean isActive() {
        return active;
    }

    public GenericListRef getUnitOfMeasureSetRef() {
        return unitOfMeasureSetRef;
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
