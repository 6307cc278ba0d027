/*
 * Models the body Xero sends back, with one field for each kind of record. Each list getter
 * replaces a missing list with an empty one and keeps it, so callers can loop over any kind
 * without a null check, and items they add land in this answer. Tracking categories stay in their
 * ArrayOfTrackingCategory wrapper and come back as they are, null included, so callers must check
 * them.
 */
package com.dortevia.integration.xero.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of the Xero API to a request: the records it read or wrote, under the endpoint's
 * element (Accounts, Invoices ...).
 */
public class ResponseType {

    /**
     * Plain text rather than an enum, so any value the service sends is kept as it is.
     */
    private String status;
    private List<Account> accounts;
    private List<BankTransaction> bankTransactions;
    private List<Contact> contacts;
    private List<CreditNote> creditNotes;
    private List<Invoice> invoices;
    private List<ManualJournal> manualJournals;
    private List<Organisation> organisations;
    private List<TaxRate> taxRates;
    /**
     * Unlike the lists above, this wrapper has no AsList getter and is never replaced by an empty
     * value.
     */
    private ArrayOfTrackingCategory trackingCategories;

    /**
     * @return the status of the request, e.g. OK
     */
    public String getStatus() {
        return status;
    }

    /**
     * @return the accounts of the answer; an empty list when there are none
     */
    public List<Account> getAccountsAsList() {
        // For example, an answer to an invoices request may leave accounts unset; the first call
        // here stores a new empty list, and later calls return that same list.
        if (accounts == null) {
            accounts = new ArrayList<>();
        }
        return accounts;
    }

    /**
     * @return the bank transactions of the answer; an empty list when there are none
     */
    public List<BankTransaction> getBankTransactionsAsList() {
        if (bankTransactions == null) {
            bankTransactions = new ArrayList<>();
        }
        return bankTransactions;
    }

    /**
     * @return the contacts of the answer; an empty list when there are none
     */
    public List<Contact> getContactsAsList() {
        if (contacts == null) {
            contacts = new ArrayList<>();
        }
        return contacts;
    }

    /**
     * @return the credit notes of the answer; an empty list when there are none
     */
    public List<CreditNote> getCreditNotesAsList() {
        if (creditNotes == null) {
            creditNotes = new ArrayList<>();
        }
        return creditNotes;
    }

    /**
     * @return the invoices of the answer; an empty list when there are none
     */
    public List<Invoice> getInvoicesAsList() {
        if (invoices == null) {
            invoices = new ArrayList<>();
        }
        return invoices;
    }

    /**
     * @return the manual journals of the answer; an empty list when there are none
     */
    public List<ManualJournal> getManualJournalsAsList() {
        if (manualJournals == null) {
            manualJournals = new ArrayList<>();
        }
        return manualJournals;
    }

    /**
     * @return the organisations of the answer; an empty list when there are none
     */
    public List<Organisation> getOrganisationsAsList() {
        if (organisations == null) {
            organisations = new ArrayList<>();
        }
        return organisations;
    }

    /**
     * @return the tax rates of the answer; an empty list when there are none
     */
    public List<TaxRate> getTaxRatesAsList() {
        if (taxRates == null) {
            taxRates = new ArrayList<>();
        }
        return taxRates;
    }

    /**
     * @return the tracking categories of the answer, or null when there are none
     */
    public ArrayOfTrackingCategory getTrackingCategories() {
        return trackingCategories;
    }
}
