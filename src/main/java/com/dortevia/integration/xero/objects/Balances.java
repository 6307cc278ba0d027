/*
 * Groups two Balance objects for a contact, one receivable and one payable, so Contact.getBalances
 * gives both sides at once; either may be null until it is set.
 */
package com.dortevia.integration.xero.objects;

/**
 * What a contact owes (accounts receivable) and is owed (accounts payable).
 */
public class Balances {

    private Balance accountsReceivable;
    private Balance accountsPayable;

    public Balance getAccountsReceivable() {
        return accountsReceivable;
    }

    public void setAccountsReceivable(Balance accountsReceivable) {
        this.accountsReceivable = accountsReceivable;
    }

    public Balance getAccountsPayable() {
        return accountsPayable;
    }

    public void setAccountsPayable(Balance accountsPayable) {
        this.accountsPayable = accountsPayable;
    }
}
