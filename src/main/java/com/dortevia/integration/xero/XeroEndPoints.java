/*
 * Enum mapping each Xero resource the program uses to its path segment, exposed through toString.
 */
package com.dortevia.integration.xero;

/**
 * The endpoints of the Xero accounting API that the program reads and writes; each gives the
 * path of its endpoint below the API's address.
 */
public enum XeroEndPoints {
    ACCOUNTS("Accounts"),
    BANK_TRANSACTION("BankTransactions"),
    CONTACTS("Contacts"),
    CREDIT_NOTE("CreditNotes"),
    INVOICES("Invoices"),
    MANUAL_JOURNALS("ManualJournals"),
    ORGANISATION("Organisation"),
    TAX_RATES("TaxRates"),
    TRACKING_CATEGORIES("TrackingCategories");

    private final String path;

    XeroEndPoints(String path) {
        this.path = path;
    }

    /**
     * @return the endpoint's path, e.g. "Invoices"
     */
    @Override
    public String toString() {
        // Concatenating a constant into a URL gives this path, so BANK_TRANSACTION yields
        // BankTransactions; name() still returns the constant name.
        return path;
    }
}
