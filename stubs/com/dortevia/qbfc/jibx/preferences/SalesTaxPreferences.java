/*
 * Stand-in for com.dortevia.qbfc.jibx.preferences.SalesTaxPreferences, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.preferences;

import com.dortevia.qbfc.jibx.GenericListRef;

/**
 * The sales tax preferences of the company file.
 */
public class SalesTaxPreferences {

    private SalesTaxCodeRef defaultTaxableSalesTaxCodeRef;
    private SalesTaxCodeRef defaultNonTaxableSalesTaxCodeRef;

    public SalesTaxCodeRef getDefaultTaxableSalesTaxCodeRef() {
        return defaultTaxableSalesTaxCodeRef;
    }

    public SalesTaxCodeRef getDefaultNonTaxableSalesTaxCodeRef() {
        return defaultNonTaxableSalesTaxCodeRef;
    }

    /**
     * A default sales tax code.
     */
    public static class SalesTaxCodeRef {

        private GenericListRef salesTaxCodeListRef;

        public GenericListRef getSalesTaxCodeListRef() {
            return salesTaxCodeListRef;
        }
    }
}
