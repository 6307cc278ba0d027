/*
 * Stand-in for com.dortevia.qbfc.jibx.paymentterms.DateDrivenTermsRet, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.paymentterms;

import com.dortevia.qbfc.jibx.ListCore;

/**
 * Date-driven terms returned by QuickBooks.
 */
public class DateDrivenTermsRet {

    private ListCore listCore;
    private String name;
    private int dayOfMonthDue;
    private int dueNextMonthDays;
    private int discountDayOfMonth;
    private String discountPct;

    public ListCore getListCore() {
        return listCore;
    }

    public String getName() {
        return name;
    }

    public int getDayOfMonthDue() {
        return dayOfMonthDue;
    }

    public int getDueNextMonthDays() {
        return dueNextMonthDays;
    }

    public int getDiscountDayOfMonth() {
        return discountDayOfMonth;
    }

    public String getDiscountPct() {
        return discountPct;
    }
}
