/*
 * Stand-in for com.dortevia.qbfc.jibx.expenseline.ExpenseLineMod, one of the qbXML message objects
 * of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.expenseline;

/**
 * An expense line of a modified transaction; a line sent with its ID alone keeps its values.
 */
public class ExpenseLineMod {

    private String txnLineID;

    public void setTxnLineID(String txnLineID) {
        this.txnLineID = txnLineID;
    }
}
