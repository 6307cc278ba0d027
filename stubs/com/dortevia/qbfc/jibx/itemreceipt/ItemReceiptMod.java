/*
 * Stand-in for com.dortevia.qbfc.jibx.itemreceipt.ItemReceiptMod, one of the qbXML message objects
 * of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.itemreceipt;

import com.dortevia.qbfc.jibx.ItemLineMod;
import com.dortevia.qbfc.jibx.expenseline.ExpenseLineMod;
import com.dortevia.qbfc.jibx.txn.TxnCoreMod;

import java.util.ArrayList;
import java.util.List;

/**
 * Changes to an item receipt.
 */
public class ItemReceiptMod {

    private TxnCoreMod txnCoreMod;
    private final List<ExpenseLineMod> expenseLineModList = new ArrayList<>();
    private final List<Choice> choiceList = new ArrayList<>();

    public TxnCoreMod getTxnCoreMod() {
        return txnCoreMod;
    }

    public void setTxnCoreMod(TxnCoreMod txnCoreMod) {
        this.txnCoreMod = txnCoreMod;
    }

    public void addExpenseLineMod(ExpenseLineMod expenseLineMod) {
        expenseLineModList.add(expenseLineMod);
    }

    public void addChoice(Choice choice) {
        choiceList.add(choice);
    }

    /**
     * An item line or group line of the modified receipt.
     */
    public static class Choice {

        private ItemLineMod itemLineMod;

        public void setItemLineMod(ItemLineMod itemLineMod) {
            this.itemLineMod = itemLineMod;
        }
    }
}
