/*
 * Stand-in for com.dortevia.qbfc.jibx.paymentterms.StandardTermsAdd, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.paymentterms;

/**
 * New standard terms: due a number of days after the transaction.
 */
public class StandardTermsAdd {

    private String name;
    private boolean isActive;
    private int stdDueDays;
    private int stdDiscountDays;
    private String discountPct;

    public void setName(String name) {
        this.name = name;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    public void setStdDueDays(int stdDueDays) {
        this.stdDueDays = stdDueDays;
    }

    public void setStdDiscountDays(int stdDiscountDays) {
        this.stdDiscountDays = stdDiscountDays;
    }

    public void setDiscountPct(String discountPct) {
        this.discountPct = discountPct;
    }
}
