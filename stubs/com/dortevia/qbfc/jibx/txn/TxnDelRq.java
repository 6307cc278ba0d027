/*
 * Stand-in for com.dortevia.qbfc.jibx.txn.TxnDelRq, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.txn;

import com.dortevia.qbfc.jibx.base.RequestBase;

/**
 * The request to delete a transaction.
 */
public class TxnDelRq extends RequestBase {

    private TxnDel txnDel = new TxnDel();

    public TxnDel getTxnDel() {
        return txnDel;
    }

    /**
     * The transaction to delete: its type and ID.
     */
    public static class TxnDel {

        private TxnTypeConst txnType;
        private String txnID;

        public void setTxnType(TxnTypeConst txnType) {
            this.txnType = txnType;
        }

        public void setTxnID(String txnID) {
            this.txnID = txnID;
        }
    }
}
