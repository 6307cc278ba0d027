/*
 * Stand-in for com.dortevia.qbfc.jibx.ItemLineRet, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx;

/**
 * An item line of a returned bill or item receipt.
 */
public class ItemLineRet {

    private String txnLineID;

    public String getTxnLineID() {
        return txnLineID;
    }
}
