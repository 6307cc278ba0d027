/*
 * Stand-in for com.dortevia.qbfc.jibx.paymentterms.StandardTermsRet, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.paymentterms;

import com.dortevia.qbfc.jibx.ListCore;

/**
 * Standard terms returned by QuickBooks.
 */
public class StandardTermsRet {

    private ListCore listCore;
    private String name;
    private int stdDueDays;
    private int stdDiscountDays;
    private String discountPct;

    public ListCore getListCore() {
        return listCore;
    }

    public String getName() {
        return name;
    }

    public int getStdDueDays() {
        return stdDueDays;
    }

    public int getStdDiscountDays() {
        return stdDiscountDays;
    }

    public String getDiscountPct() {
        return discountPct;
    }
}
