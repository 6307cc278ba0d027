/*
 * Stand-in for com.dortevia.qbfc.jibx.journal.JournalEntryQueryRq, one of the qbXML message objects
 * of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.journal;

import com.dortevia.qbfc.jibx.base.RequestBase;
import com.dortevia.qbfc.jibx.txn.TxnQuery;

/**
 * The query of journal entries.
 */
public class JournalEntryQueryRq extends RequestBase {

    private TxnQuery txnQuery;

    public void setTxnQuery(TxnQuery txnQuery) {
        this.txnQuery = txnQuery;
    }
}
