/*
 * Stand-in for com.dortevia.qbfc.jibx.txn.TxnFilter, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.txn;

import com.dortevia.qbfc.jibx.ModifiedDateRangeFilter;

/**
 * Limits a transaction query: at most so many transactions, chosen by one of the filters of its
 * choice.
 */
public class TxnFilter {

    private Integer maxReturned;
    private Choice choice;

    public void setMaxReturned(Integer maxReturned) {
        this.maxReturned = maxReturned;
    }

    public void setChoice(Choice choice) {
        this.choice = choice;
    }

    /**
     * The filter of the transaction query.
     */
    public static class Choice {

        private ModifiedDateRangeFilter modifiedDateRangeFilter;

        public void setModifiedDateRangeFilter(ModifiedDateRangeFilter modifiedDateRangeFilter) {
            this.modifiedDateRangeFilter = modifiedDateRangeFilter;
        }
    }
}
