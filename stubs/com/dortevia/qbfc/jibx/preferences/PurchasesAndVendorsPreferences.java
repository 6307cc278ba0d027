/*
 * Stand-in for com.dortevia.qbfc.jibx.preferences.PurchasesAndVendorsPreferences, one of the qbXML
 * message objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.preferences;

/**
 * The purchase and vendor preferences of the company file.
 */
public class PurchasesAndVendorsPreferences {

    private boolean usingInventory;

    public boolean isUsingInventory() {
        return usingInventory;
    }
}
