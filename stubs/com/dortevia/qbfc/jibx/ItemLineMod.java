/*
 * Stand-in for com.dortevia.qbfc.jibx.ItemLineMod, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx;

/**
 * An item line of a modified transaction; a line sent with its ID alone keeps its values.
 */
public class ItemLineMod {

    private String txnLineID;

    public void setTxnLineID(String txnLineID) {
        this.txnLineID = txnLineID;
    }
}
