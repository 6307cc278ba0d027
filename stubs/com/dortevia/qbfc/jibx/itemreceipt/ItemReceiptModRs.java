/*
 * Stand-in for com.dortevia.qbfc.jibx.itemreceipt.ItemReceiptModRs, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.itemreceipt;

import com.dortevia.qbfc.jibx.base.ResponseBase;

/**
 * The answer to an item receipt modify.
 */
public class ItemReceiptModRs extends ResponseBase {

    private ItemReceiptRet itemReceiptRet;

    public ItemReceiptRet getItemReceiptRet() {
        return itemReceiptRet;
    }
}
