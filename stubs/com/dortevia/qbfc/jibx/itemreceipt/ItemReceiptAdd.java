/*
 * Stand-in for com.dortevia.qbfc.jibx.itemreceipt.ItemReceiptAdd, one of the qbXML message objects
 * of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.itemreceipt;

import com.dortevia.qbfc.jibx.GenericListRef;
import com.dortevia.qbfc.jibx.ItemLineAdd;
import com.dortevia.qbfc.jibx.expenseline.ExpenseLineAdd;

import java.util.ArrayList;
import java.util.List;

/**
 * A new item receipt.
 */
public class ItemReceiptAdd extends ItemReceiptBase {

    private GenericListRef vendorRef;
    private String txnDate;
    private String refNumber;
    private String memo;
    private double exchangeRate;
    private final List<ExpenseLineAdd> expenseLineAddList = new ArrayList<>();
    private final List<ItemLineAdd> itemLineAddList = new ArrayList<>();

    public void setVendorRefFullName(String fullName) {
        if (vendorRef == null) {
            vendorRef = new GenericListRef();
        }
        vendorRef.setFullName(fullName);
    }

    public void setTxnDate(String txnDate) {
        this.txnDate = txnDate;
    }

    public void setRefNumber(String refNumber) {
        this.refNumber = refNumber;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setExchangeRate(double exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public void addExpenseLineAdd(ExpenseLineAdd expenseLineAdd) {
        expenseLineAddList.add(expenseLineAdd);
    }

    public void addItemLineAdd(ItemLineAdd itemLineAdd) {
        itemLineAddList.add(itemLineAdd);
    }
}
