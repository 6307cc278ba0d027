/*
 * Stand-in for com.dortevia.qbfc.jibx.bill.BillAdd, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.bill;

import com.dortevia.qbfc.jibx.GenericListRef;
import com.dortevia.qbfc.jibx.ItemLineAdd;
import com.dortevia.qbfc.jibx.expenseline.ExpenseLineAdd;

import java.util.ArrayList;
import java.util.List;

/**
 * A new bill.
 */
public class BillAdd extends BillBase {

    private GenericListRef vendorRef;
    private String refNumber;
    private String txnDate;
    private String memo;
    private GenericListRef termsRef;
    private final List<ExpenseLineAdd> expenseLineAddList = new ArrayList<>();
    private final List<Choice> choiceList = new ArrayList<>();

    public GenericListRef getVendorRef() {
        return vendorRef;
    }

    public void setVendorRef(GenericListRef vendorRef) {
        this.vendorRef = vendorRef;
    }

    public void setRefNumber(String refNumber) {
        this.refNumber = refNumber;
    }

    public void setTxnDate(String txnDate) {
        this.txnDate = txnDate;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setTermsRef(GenericListRef termsRef) {
        this.termsRef = termsRef;
    }

    public List<ExpenseLineAdd> getExpenseLineAddList() {
        return expenseLineAddList;
    }

    public void addExpenseLineAdd(ExpenseLineAdd expenseLineAdd) {
        expenseLineAddList.add(expenseLineAdd);
    }

    public void addChoice(Choice choice) {
        choiceList.add(choice);
    }

    /**
     * An item line of the bill.
     */
    public static class Choice {

        private ItemLineAdd itemLineAdd;

        public void setItemLineAdd(ItemLineAdd itemLineAdd) {
            this.itemLineAdd = itemLineAdd;
        }
    }
}
