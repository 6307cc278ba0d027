/*
 * Static helpers that read the country and accounting settings from the JVM's system properties
 * and from SystemPropertyConst. The three country tests all go through getCountryCode, which trims
 * and upper-cases the stored code and falls back to "US", so a missing setting counts as the
 * United States.
 */
package com.dortevia.util;

import com.dortevia.sdk.constants.AccountingTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;

import java.util.Locale;

/**
 * The company settings that decide which rules apply: its country and its accounting link. They
 * are read from the JVM's system properties, where the server puts the company's stored settings
 * (and its country from the settings file) and the client those the server sends at login.
 * <p>
 * The countries fall in three groups with rules of their own: the United States, Australia, and
 * Canada together with every other country.
 */
public final class PropertyUtil {

    private static final String US = "US";
    private static final String AU = "AU";

    private PropertyUtil() {
    }

    /**
     * The company's country code, e.g. "US"; "US" while none is set.
     */
    public static String getCountryCode() {
        // The property's key is DB_COUNTRY's file key, "country".
        String country = System.getProperty(PropertyConst.DB_COUNTRY.getName());
        if (country == null || country.trim().isEmpty()) {
            return PropertyConst.DB_COUNTRY.getDefaultValue();
        }
        // " au" becomes "AU", so isAu is true. Locale.ROOT keeps the case mapping independent of
        // the machine's language, for example Turkish dotted and dotless i.
        return country.trim().toUpperCase(Locale.ROOT);
    }

    public static boolean isUs() {
        return US.equals(getCountryCode());
    }

    public static boolean isAu() {
        return AU.equals(getCountryCode());
    }

    /**
     * True for every company outside the United States and Australia.
     */
    public static boolean isCaOrInternational() {
        // Any code other than "US" or "AU", such as "CA", "NZ" or an unrecognised one, gives true.
        return !isUs() && !isAu();
    }

    public static boolean isMultiCurrency() {
        return SystemPropertyConst.MULTI_CURRENCY.getBoolean();
    }

    /**
     * The stored accounting type (the name of its AccountingTypeConst).
     */
    public static String getAccountingType() {
        return SystemPropertyConst.ACCOUNTING_TYPE.getString();
    }

    /**
     * The name of the accounting system the company is linked to, for messages such as "Shipment
     * already posted to Xero.". QuickBooks desktop is sold in Australia as Reckon Accounts.
     */
    public static String getAccountingDisplayName() {
        // The order decides when more than one type reports itself integrated: Xero first, then
        // QuickBooks Online, then QuickBooks desktop.
        if (AccountingTypeConst.XERO.isIntegrated()) {
            return "Xero";
        }
        if (AccountingTypeConst.QBO.isIntegrated()) {
            return "QuickBooks Online";
        }
        if (AccountingTypeConst.QUICK_BOOKS.isIntegrated()) {
            return isAu() ? "Reckon Accounts" : "QuickBooks";
        }
        // The name used when no accounting system is integrated.
        return "Accounting";
    }
}
