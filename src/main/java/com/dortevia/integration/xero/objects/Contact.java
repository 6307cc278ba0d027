/*
 * Mutable bean for a Xero contact, combining its identifiers and name with its addresses through
 * ArrayOfAddress and the amounts it owes or is owed through Balances; Invoice, CreditNote and
 * BankTransaction each point at one.
 */
package com.dortevia.integration.xero.objects;

/**
 * A Xero contact: a customer or supplier.
 */
public class Contact {

    private String contactID;
    private String accountNumber;
    /**
     * Plain text rather than an enum like AccountStatus, so no value is checked or limited to a
     * fixed set.
     */
    private String contactStatus;
    private String name;
    /**
     * Two levels of null are possible here: the wrapper itself and the list inside it.
     */
    private ArrayOfAddress addresses;
    private Balances balances;

    public String getContactID() {
        return contactID;
    }

    public void setContactID(String contactID) {
        this.contactID = contactID;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getContactStatus() {
        return contactStatus;
    }

    public void setContactStatus(String contactStatus) {
        this.contactStatus = contactStatus;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayOfAddress getAddresses() {
        return addresses;
    }

    public void setAddresses(ArrayOfAddress addresses) {
        this.addresses = addresses;
    }

    public Balances getBalances() {
        return balances;
    }

    public void setBalances(Balances balances) {
        this.balances = balances;
    }
}
