/*
 * Stand-in for com.dortevia.qbfc.jibx.salesreceipt.SalesReceiptRet, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.salesreceipt;

import com.dortevia.qbfc.jibx.txn.TxnCore;

/**
 * A sales receipt returned by QuickBooks.
 */
public class SalesReceiptRet {

    private TxnCore txnCore;
    private String refNumber;

    public TxnCore getTxnCore() {
        return txnCore;
    }

    public String getRefNumber() {
        return refNumber;
    }
}
