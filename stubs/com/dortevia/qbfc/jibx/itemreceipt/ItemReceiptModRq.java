/*
 * Stand-in for com.dortevia.qbfc.jibx.itemreceipt.ItemReceiptModRq, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.itemreceipt;

import com.dortevia.qbfc.jibx.base.RequestBase;

/**
 * The request to modify an item receipt.
 */
public class ItemReceiptModRq extends RequestBase {

    private ItemReceiptMod itemReceiptMod;

    public ItemReceiptMod getItemReceiptMod() {
        return itemReceiptMod;
    }

    public void setItemReceiptMod(ItemReceiptMod itemReceiptMod) {
        this.itemReceiptMod = itemReceiptMod;
    }
}
