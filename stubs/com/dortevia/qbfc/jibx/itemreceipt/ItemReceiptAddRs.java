/*
 * Stand-in for com.dortevia.qbfc.jibx.itemreceipt.ItemReceiptAddRs, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.itemreceipt;

import com.dortevia.qbfc.jibx.base.ResponseBase;

/**
 * The answer to an item receipt add.
 */
public class ItemReceiptAddRs extends ResponseBase {

    private ItemReceiptRet itemReceiptRet;

    public ItemReceiptRet getItemReceiptRet() {
        return itemReceiptRet;
    }
}
