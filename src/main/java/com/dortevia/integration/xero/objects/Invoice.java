/*
 * Mutable bean for a Xero invoice with its number, contact, issue and due dates, status, lines and
 * currency; InvoiceType says whether it is a sales invoice or a bill. Apart from field names and
 * the type enum, it matches CreditNote field for field, and no field is checked.
 */
package com.dortevia.integration.xero.objects;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A Xero invoice: a sales invoice or a bill.
 */
public class Invoice {

    /**
     * invoiceID is Xero's identifier, while invoiceNumber is the invoice's own number; the two are
     * kept separate.
     */
    private String invoiceID;
    private String invoiceNumber;
    private InvoiceType type;
    private Contact contact;
    /**
     * Dates are java.util.Date objects kept by reference, so a caller that changes its Date
     * afterwards changes the invoice too; nothing checks that dueDate is not before date.
     */
    private Date date;
    private Date dueDate;
    private InvoiceStatus status;
    /**
     * Lines are wrapped in ArrayOfLineItem, so reaching them needs a null check on both the
     * wrapper and its list.
     */
    private ArrayOfLineItem lineItems;
    private String currencyCode;
    private BigDecimal currencyRate;
    private String reference;

    public String getInvoiceID() {
        return invoiceID;
    }

    public void setInvoiceID(String invoiceID) {
        this.invoiceID = invoiceID;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public InvoiceType getType() {
        return type;
    }

    public void setType(InvoiceType type) {
        this.type = type;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public InvoiceStatus getStatus() {
        return status;
    }

    public void setStatus(InvoiceStatus status) {
        this.status = status;
    }

    public ArrayOfLineItem getLineItems() {
        return lineItems;
    }

    public void setLineItems(ArrayOfLineItem lineItems) {
        this.lineItems = lineItems;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public BigDecimal getCurrencyRate() {
        return currencyRate;
    }

    public void setCurrencyRate(BigDecimal currencyRate) {
        this.currencyRate = currencyRate;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }
}
