/*
 * Stand-in for com.dortevia.qbfc.jibx.invoice.InvoiceLineGroupRet, one of the qbXML message objects
 * of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.invoice;

import com.dortevia.qbfc.jibx.txn.TxnLineGroupCoreRet;

import java.util.ArrayList;
import java.util.List;

/**
 * A group line of a returned invoice, with the lines of the group.
 */
public class InvoiceLineGroupRet {

    private TxnLineGroupCoreRet txnLineGroupCoreRet;
    private final List<InvoiceLineRet> invoiceLineRetList = new ArrayList<>();

    public TxnLineGroupCoreRet getTxnLineGroupCoreRet() {
        return txnLineGroupCoreRet;
    }

    public List<InvoiceLineRet> getInvoiceLineRetList() {
        return invoiceLineRetList;
    }
}
