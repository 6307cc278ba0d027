/*
 * Stand-in for com.dortevia.qbfc.jibx.expenseline.ExpenseLineAdd, one of the qbXML message objects
 * of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.expenseline;

import com.dortevia.qbfc.jibx.GenericListRef;

/**
 * An expense line of a new bill, item receipt or vendor credit.
 */
public class ExpenseLineAdd {

    private GenericListRef accountRef;
    private String amount;
    private String memo;
    private GenericListRef classRef;

    public void setAccountRefListID(String listID) {
        if (accountRef == null) {
            accountRef = new GenericListRef();
        }
        accountRef.setListID(listID);
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setClassRefFullName(String fullName) {
        if (classRef == null) {
            classRef = new GenericListRef();
        }
        classRef.setFullName(fullName);
    }
}
