/*
 * Stand-in for com.dortevia.qbfc.jibx.OrderLineRet, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx;

import com.dortevia.qbfc.jibx.txn.TxnLineCore;

/**
 * The common part of the lines of a returned sales order or invoice.
 */
public abstract class OrderLineRet {

    private TxnLineCore txnLineCore;

    public TxnLineCore getTxnLineCore() {
        return txnLineCore;
    }
}
