/*
 * Stand-in for com.dortevia.qbfc.jibx.itemreceipt.ItemReceiptRet, one of the qbXML message objects
 * of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.itemreceipt;

import com.dortevia.qbfc.jibx.ItemLineRet;
import com.dortevia.qbfc.jibx.txn.TxnCore;

import java.util.ArrayList;
import java.util.List;

/**
 * An item receipt returned by QuickBooks.
 */
public class ItemReceiptRet {

    private TxnCore txnCore;
    private String memo;
    private final List<Choice> choiceList = new ArrayList<>();

    public TxnCore getTxnCore() {
        return txnCore;
    }

    public void setTxnCore(TxnCore txnCore) {
        this.txnCore = txnCore;
    }

    public String getMemo() {
        return memo;
    }

    /**
     * The element at the index, or null past the end of the list.
     */
    public Choice getChoice(int index) {
        return index < choiceList.size() ? choiceList.get(index) : null;
    }

    /**
     * An item line of the receipt.
     */
    public static class Choice {

        private ItemLineRet itemLineRet;

        public ItemLineRet getItemLineRet() {
            return itemLineRet;
        }
    }
}
