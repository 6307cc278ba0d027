/*
 * Mutable bean for a Xero credit note, shaped like Invoice with a number, contact, dates, status,
 * line items and currency, but typed by CreditNoteType instead of InvoiceType. It shares
 * InvoiceStatus with invoices, so status handling can be the same for both. No field is checked.
 */
package com.dortevia.integration.xero.objects;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A Xero credit note.
 */
public class CreditNote {

    private String creditNoteID;
    private String creditNoteNumber;
    private CreditNoteType type;
    private Contact contact;
    /**
     * java.util.Date values are mutable and are stored as given, so a caller that later changes
     * its Date also changes the credit note.
     */
    private Date date;
    private Date dueDate;
    private InvoiceStatus status;
    /**
     * Lines sit inside ArrayOfLineItem, so a credit note without lines may have either a null
     * wrapper or a wrapper whose list is null or empty.
     */
    private ArrayOfLineItem lineItems;
    /**
     * currencyCode names the currency, and currencyRate, a BigDecimal, keeps the exchange rate
     * exact; both stay null until set.
     */
    private String currencyCode;
    private BigDecimal currencyRate;
    private String reference;

    public String getCreditNoteID() {
        return creditNoteID;
    }

    public void setCreditNoteID(String creditNoteID) {
        this.creditNoteID = creditNoteID;
    }

    public String getCreditNoteNumber() {
        return creditNoteNumber;
    }

    public void setCreditNoteNumber(String creditNoteNumber) {
        this.creditNoteNumber = creditNoteNumber;
    }

    public CreditNoteType getType() {
        return type;
    }

    public void setType(CreditNoteType type) {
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
