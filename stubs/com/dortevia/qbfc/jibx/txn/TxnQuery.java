/*
 * Stand-in for com.dortevia.qbfc.jibx.txn.TxnQuery, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.txn;

import java.util.ArrayList;
import java.util.List;

/**
 * What a transaction query asks for: transactions by ID, with or without their lines.
 */
public class TxnQuery {

    private final List<String> txnIDList = new ArrayList<>();
    private boolean includeLineItems;

    public void addTxnID(String txnID) {
        txnIDList.add(txnID);
    }

    public void setIncludeLineItems(boolean includeLineItems) {
        this.includeLineItems = includeLineItems;
    }
}
