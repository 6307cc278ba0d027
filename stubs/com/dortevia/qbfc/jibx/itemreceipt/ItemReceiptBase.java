/*
 * Stand-in for com.dortevia.qbfc.jibx.itemreceipt.ItemReceiptBase, one of the qbXML message objects
 * of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.itemreceipt;

import com.dortevia.qbfc.jibx.GenericListRef;

/**
 * The common part of new item receipts.
 */
public abstract class ItemReceiptBase {

    private GenericListRef APAccountRef;

    public void setAPAccountRef(GenericListRef APAccountRef) {
        this.APAccountRef = APAccountRef;
    }

    public void setAPAccountRefListID(String listID) {
        if (APAccountRef == null) {
            APAccountRef = new GenericListRef();
        }
        APAccountRef.setListID(listID);
    }
}
