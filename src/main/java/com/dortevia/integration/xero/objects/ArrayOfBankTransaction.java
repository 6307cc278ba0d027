/*
 * Wrapper around a BankTransaction list; the setter keeps the caller's list rather than a copy,
 * and getBankTransactionList returns null until it is set.
 */
package com.dortevia.integration.xero.objects;

import java.util.List;

/**
 * Bank transactions sent to Xero together.
 */
public class ArrayOfBankTransaction {

    private List<BankTransaction> bankTransactionList;

    public List<BankTransaction> getBankTransactionList() {
        return bankTransactionList;
    }

    public void setBankTransactionList(List<BankTransaction> bankTransactionList) {
        this.bankTransactionList = bankTransactionList;
    }
}
