/*
 * Stand-in for com.dortevia.qbfc.jibx.preferences.PreferencesRet, one of the qbXML message objects
 * of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.preferences;

/**
 * The preferences of the company file.
 */
public class PreferencesRet {

    private AccountingPreferences accountingPreferences;
    private MultiCurrencyPreferences multiCurrencyPreferences;
    private PurchasesAndVendorsPreferences purchasesAndVendorsPreferences;
    private SalesTaxPreferences salesTaxPreferences;

    public AccountingPreferences getAccountingPreferences() {
        return accountingPreferences;
    }

    public MultiCurrencyPreferences getMultiCurrencyPreferences() {
        return multiCurrencyPreferences;
    }

    public PurchasesAndVendorsPreferences getPurchasesAndVendorsPreferences() {
        return purchasesAndVendorsPreferences;
    }

    public SalesTaxPreferences getSalesTaxPreferences() {
        return salesTaxPreferences;
    }

    /**
     * The multicurrency preferences of the company file.
     */
    public static class MultiCurrencyPreferences {

        private boolean multiCurrencyOn;

        public boolean isMultiCurrencyOn() {
            return multiCurrencyOn;
        }
    }
}
