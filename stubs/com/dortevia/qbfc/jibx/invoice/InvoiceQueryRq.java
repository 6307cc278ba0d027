/*
 * Stand-in for com.dortevia.qbfc.jibx.invoice.InvoiceQueryRq, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.invoice;

import com.dortevia.qbfc.jibx.base.RequestIteratorBase;
import com.dortevia.qbfc.jibx.txn.TxnFilter;

/**
 * The query of invoices.
 */
public class InvoiceQueryRq extends RequestIteratorBase {

    private TxnFilter txnFilter;
    private boolean includeLineItems;

    public void setTxnFilter(TxnFilter txnFilter) {
        this.txnFilter = txnFilter;
    }

    public void setIncludeLineItems(boolean includeLineItems) {
        this.includeLineItems = includeLineItems;
    }
}
