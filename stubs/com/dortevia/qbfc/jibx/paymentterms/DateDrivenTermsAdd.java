/*
 * Stand-in for com.dortevia.qbfc.jibx.paymentterms.DateDrivenTermsAdd, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.paymentterms;

/**
 * New date-driven terms: due on a day of the month.
 */
public class DateDrivenTermsAdd {

    private String name;
    private boolean isActive;
    private int dayOfMonthDue;
    private int dueNextMonthDays;
    private int discountDayOfMonth;
    private String discountPct;

    public void setName(String name) {
        this.name = name;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    public void setDayOfMonthDue(int dayOfMonthDue) {
        this.dayOfMonthDue = dayOfMonthDue;
    }

    public void setDueNextMonthDays(int dueNextMonthDays) {
        this.dueNextMonthDays = dueNextMonthDays;
    }

    public void setDiscountDayOfMonth(int discountDayOfMonth) {
        this.discountDayOfMonth = discountDayOfMonth;
    }

    public void setDiscountPct(String discountPct) {
        this.discountPct = discountPct;
    }
}
