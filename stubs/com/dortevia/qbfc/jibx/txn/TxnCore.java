/*
 * Stand-in for com.dortevia.qbfc.jibx.txn.TxnCore, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.txn;

/**
 * The record data every transaction carries: its ID, number, when it was created and last
 * modified, and its edit sequence.
 */
public class TxnCore {

    private String txnID;
    private int txnNumber;
    private String timeCreated;
    private String timeModified;
    private String editSequence;

    public String getTxnID() {
        return txnID;
    }

    public int getTxnNumber() {
        return txnNumber;
    }

    public String getTimeCreated() {
        return timeCreated;
    }

    public String getTimeModified() {
        return timeModified;
    }

    public String getEditSequence() {
        return editSequence;
    }
}
