/*
 * Stand-in for com.dortevia.qbfc.jibx.ModifiedDateRangeFilter, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx;

/**
 * Limits a transaction query to transactions modified since a date.
 */
public class ModifiedDateRangeFilter {

    private FromModifiedDate fromModifiedDate;

    public void setFromModifiedDate(FromModifiedDate fromModifiedDate) {
        this.fromModifiedDate = fromModifiedDate;
    }
}
