/*
 * Value key built from an account number, a class id and a customer id. Its equals and hashCode
 * compare all three fields, so keys with the same values match. Negative class ids are ignored.
 */
package com.peldatec.eve.modules.logic.integration.qbo;

/**
 * Simple Helper class in order to avoid nesting if sub-sections for grouping of Lines in JournalEntry creation
 */
public class JournalEntryKey {
    private String accountNum;
    private int qbClassId;
    private int customerId;

    public JournalEntryKey(String accountNum, int qbClassId, int customerId) {
        // The customer id is set after delegating, so the two-argument form leaves it at 0.
        this(accountNum, qbClassId);
        this.customerId = customerId;
    }

    //Assumes no customer ref
    public JournalEntryKey(String accountNum, int qbClassId) {
        this.accountNum = accountNum;
        // A negative id leaves the default 0, so -1 and 0 give equal keys.
        if (qbClassId > -1) {
            this.qbClassId = qbClassId;
        }
    }

    public String getAccountNum() {
        return accountNum;
    }

    public void setAccountNum(String accountNum) {
        this.accountNum = accountNum;
    }

    public int getQbClassId() {
        return qbClassId;
    }

    public void setQbClassId(int qbClassId) {
        // A negative value keeps the current id instead of resetting it.
        if (qbClassId > -1) {
            this.qbClassId = qbClassId;
        }
    }

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        JournalEntryKey that = (JournalEntryKey) o;

        if (qbClassId != that.qbClassId) return false;
        if (customerId != that.customerId) return false;
        // A null account number equals only another null.
        return accountNum != null ? accountNum.equals(that.accountNum) : that.accountNum == null;

    }

    @Override
    public int hashCode() {
        // A null account adds 0; with class 2 and customer 5 the result is (0*31+2)*31+5 = 67.
        int result = accountNum != null ? accountNum.hashCode() : 0;
        result = 31 * result + qbClassId;
        result = 31 * result + customerId;
        return result;
    }
}
