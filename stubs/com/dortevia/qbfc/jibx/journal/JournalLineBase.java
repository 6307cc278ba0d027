/*
 * Stand-in for com.dortevia.qbfc.jibx.journal.JournalLineBase, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.journal;

import com.dortevia.qbfc.jibx.BillableStatusConst;
import com.dortevia.qbfc.jibx.GenericListRef;

/**
 * The common part of the debit and credit lines of a journal entry.
 */
public abstract class JournalLineBase {

    private String txnLineID;
    private GenericListRef accountRef;
    private String amount;
    private String memo;
    private GenericListRef entityRef;
    private GenericListRef classRef;
    private BillableStatusConst billableStatus;

    public String getTxnLineID() {
        return txnLineID;
    }

    public GenericListRef getAccountRef() {
        return accountRef;
    }

    public void setAccountRef(GenericListRef accountRef) {
        this.accountRef = accountRef;
    }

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

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setEntityRefFullName(String fullName) {
        if (entityRef == null) {
            entityRef = new GenericListRef();
        }
        entityRef.setFullName(fullName);
    }

    public void setEntityRefListID(String listID) {
        if (entityRef == null) {
            entityRef = new GenericListRef();
        }
        entityRef.setListID(listID);
    }

    public GenericListRef getClassRef() {
        return classRef;
    }

    public void setClassRefFullName(String fullName) {
        if (classRef == null) {
            classRef = new GenericListRef();
        }
        classRef.setFullName(fullName);
    }

    public void setBillableStatus(BillableStatusConst billableStatus) {
        this.billableStatus = billableStatus;
    }
}
