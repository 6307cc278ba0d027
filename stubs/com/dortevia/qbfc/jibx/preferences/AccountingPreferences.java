/*
 * Stand-in for com.dortevia.qbfc.jibx.preferences.AccountingPreferences, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.preferences;

/**
 * The accounting preferences of the company file.
 */
public class AccountingPreferences {

    private boolean usingClassTracking;

    public boolean isUsingClassTracking() {
        return usingClassTracking;
    }
}
