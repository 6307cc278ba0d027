/*
 * Stand-in for com.dortevia.qbfc.jibx.DeletedDateRangeFilter, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx;

/**
 * Limits a deleted-list query to records deleted since a date.
 */
public class DeletedDateRangeFilter {

    private String fromDeletedDate;

    public void setFromDeletedDate(String fromDeletedDate) {
        this.fromDeletedDate = fromDeletedDate;
    }
}
