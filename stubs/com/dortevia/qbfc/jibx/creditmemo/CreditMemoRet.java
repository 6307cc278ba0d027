/*
 * Stand-in for com.dortevia.qbfc.jibx.creditmemo.CreditMemoRet, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.creditmemo;

import com.dortevia.qbfc.jibx.txn.TxnCore;

/**
 * A credit memo returned by QuickBooks.
 */
public class CreditMemoRet {

    private TxnCore txnCore;
    private String refNumber;

    public TxnCore getTxnCore() {
        return txnCore;
    }

    public String getRefNumber() {
        return refNumber;
    }
}
