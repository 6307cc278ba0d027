/*
 * Carries the bank account details for an electronic check payment as plain strings; only the
 * default constructor exists, so every field is null until its setter is called.
 */
package com.dortevia.fbo.impl.payment;

import java.io.Serializable;

/**
 * The bank account an electronic check is drawn on.
 */
public class ECheck implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Account, routing and phone numbers are strings, so leading zeros are kept exactly as
     * entered.
     */
    private String nameOnAccount;
    private String routingNumber;
    private String accountNumber;
    /**
     * Kept as a free string; nothing here checks it against a fixed set of account types.
     */
    private String accountType;
    private String phoneNumber;

    public String getNameOnAccount() {
        return nameOnAccount;
    }

    public void setNameOnAccount(String nameOnAccount) {
        this.nameOnAccount = nameOnAccount;
    }

    public String getRoutingNumber() {
        return routingNumber;
    }

    public void setRoutingNumber(String routingNumber) {
        this.routingNumber = routingNumber;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    /** The account type by name (e.g. checking or savings). */
    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
