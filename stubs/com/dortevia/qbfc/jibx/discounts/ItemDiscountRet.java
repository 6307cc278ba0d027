/*
 * Stand-in for com.dortevia.qbfc.jibx.discounts.ItemDiscountRet, one of the qbXML message objects
 * of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.discounts;

import com.dortevia.qbfc.jibx.GenericListRef;
import com.dortevia.qbfc.jibx.ListCore;

/**
 * A discount item returned by QuickBooks.
 */
public class ItemDiscountRet {

    private ListCore listCore;
    private String name;
    private String fullName;
    private String itemDesc;
    private String discountRate;
    private String discountRatePercent;
    private GenericListRef accountRef;

    public ListCore getListCore() {
        return listCore;
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        return fullName;
    }

    public String getItemDesc() {
        return itemDesc;
    }

    public String getDiscountRate() {
        return discountRate;
    }

    public String getDiscountRatePercent() {
        return discountRatePercent;
    }

    public GenericListRef getAccountRef() {
        return accountRef;
    }
}
