/*
 * Stand-in for com.dortevia.qbfc.jibx.ListFilter, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx;

/**
 * Limits a list query: at most so many records, by active status, modified since a date, with
 * names from a given name on.
 */
public class ListFilter {

    private Integer maxReturned;
    private ActiveStatusTypeConst activeStatusType;
    private String fromModifiedDate;
    private String fromName;

    public ListFilter() {
    }

    public ListFilter(int maxReturned) {
        this.maxReturned = maxReturned;
    }

    public void setMaxReturned(Integer maxReturned) {
        this.maxReturned = maxReturned;
    }

    public void setActiveStatusType(ActiveStatusTypeConst activeStatusType) {
        this.activeStatusType = activeStatusType;
    }

    public void setFromModifiedDate(String fromModifiedDate) {
        this.fromModifiedDate = fromModifiedDate;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }
}
