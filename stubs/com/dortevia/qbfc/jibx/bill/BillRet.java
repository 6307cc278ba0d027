/*
 * Stand-in for com.dortevia.qbfc.jibx.bill.BillRet, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.bill;

import com.dortevia.qbfc.jibx.ItemLineRet;
import com.dortevia.qbfc.jibx.txn.TxnCore;

import java.util.ArrayList;
import java.util.List;

/**
 * A bill returned by QuickBooks.
 */
public class BillRet {

    private TxnCore txnCore;
    private final List<Choice> choiceList = new ArrayList<>();

    public TxnCore getTxnCore() {
        return txnCore;
    }

    public List<Choice> getChoiceList() {
        return choiceList;
    }

    /**
     * The element at the index, or null past the end of the list.
     */
    public Choice getChoice(int index) {
        return index < choiceList.size() ? choiceList.get(index) : null;
    }

    /**
     * An item line of the bill.
     */
    public static class Choice {

        private ItemLineRet itemLineRet;

        public ItemLineRet getItemLineRet() {
            return itemLineRet;
        }
    }
}
