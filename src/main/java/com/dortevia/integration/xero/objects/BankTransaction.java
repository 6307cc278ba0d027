/*
 * Mutable bean for one Xero bank transaction linking a Contact, a bank Account and the LineItem
 * rows under one date and reference. The type says which way the money moves, and lineAmountTypes
 * says how the line amounts treat tax. No field is checked, so any of them may be null.
 */
package com.dortevia.integration.xero.objects;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A Xero bank transaction, such as a prepayment received from a customer.
 */
public class BankTransaction {

    private String bankTransactionID;
    /**
     * Chosen from BankTransactionType, whose xmlValue, not name(), is the hyphenated text, e.g.
     * RECEIVE-PREPAYMENT.
     */
    private BankTransactionType type;
    private Contact contact;
    private ArrayOfLineItem lineItems;
    private Account bankAccount;
    private Date date;
    private String reference;
    /**
     * BigDecimal keeps the exchange rate exact; the field stays null until it is set.
     */
    private BigDecimal currencyRate;
    /**
     * Wrapped in LineAmountType rather than its inner Enumeration, so reading the tax treatment
     * needs two null checks: one on this field and one on getEnumeration().
     */
    private LineAmountType lineAmountTypes;

    public String getBankTransactionID() {
        return bankTransactionID;
    }

    public void setBankTransactionID(String bankTransactionID) {
        this.bankTransactionID = bankTransactionID;
    }

    public BankTransactionType getType() {
        return type;
    }

    public void setType(BankTransactionType type) {
        this.type = type;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public ArrayOfLineItem getLineItems() {
        return lineItems;
    }

    public void setLineItems(ArrayOfLineItem lineItems) {
        this.lineItems = lineItems;
    }

    public Account getBankAccount() {
        return bankAccount;
    }

    public void setBankAccount(Account bankAccount) {
        this.bankAccount = bankAccount;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public BigDecimal getCurrencyRate() {
        return currencyRate;
    }

    public void setCurrencyRate(BigDecimal currencyRate) {
        this.currencyRate = currencyRate;
    }

    public LineAmountType getLineAmountTypes() {
        return lineAmountTypes;
    }

    public void setLineAmountTypes(LineAmountType lineAmountTypes) {
        this.lineAmountTypes = lineAmountTypes;
    }
}
