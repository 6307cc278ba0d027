/*
 * Stand-in for com.dortevia.qbfc.jibx.PurchaseOrderQueryRq, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx;

import com.dortevia.qbfc.jibx.base.RequestIteratorBase;
import com.dortevia.qbfc.jibx.txn.TxnFilter;

/**
 * The query of purchase orders.
 */
public class PurchaseOrderQueryRq extends RequestIteratorBase {

    private TxnFilter txnFilter;
    private boolean includeLineItems;

    public void setTxnFilter(TxnFilter txnFilter) {
        this.txnFilter = txnFilter;
    }

    public void setIncludeLineItems(boolean includeLineItems) {
        this.includeLineItems = includeLineItems;
    }
}
