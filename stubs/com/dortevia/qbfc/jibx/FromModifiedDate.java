/*
 * Stand-in for com.dortevia.qbfc.jibx.FromModifiedDate, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx;

/**
 * The date from which a query returns modified transactions.
 */
public class FromModifiedDate {

    private String fromModifiedDate;

    public void setFromModifiedDate(String fromModifiedDate) {
        this.fromModifiedDate = fromModifiedDate;
    }
}
