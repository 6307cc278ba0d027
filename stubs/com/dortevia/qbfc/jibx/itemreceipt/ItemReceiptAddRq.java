/*
 * Stand-in for com.dortevia.qbfc.jibx.itemreceipt.ItemReceiptAddRq, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.itemreceipt;

import com.dortevia.qbfc.jibx.base.RequestBase;

/**
 * The request to add an item receipt.
 */
public class ItemReceiptAddRq extends RequestBase {

    private ItemReceiptAdd itemReceiptAdd;

    public void setItemReceiptAdd(ItemReceiptAdd itemReceiptAdd) {
        this.itemReceiptAdd = itemReceiptAdd;
    }
}
