/*
 * Stand-in for com.dortevia.qbfc.jibx.txn.TxnCoreMod, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.txn;

/**
 * Names the transaction a modify request changes: its ID and the edit sequence it was read with.
 */
public class TxnCoreMod {

    private String txnID;
    private String editSequence;

    public void setTxnID(String txnID) {
        this.txnID = txnID;
    }

    public void setEditSequence(String editSequence) {
        this.editSequence = editSequence;
    }
}
