/*
 * Maps accounting account types to stored ids and display names, and turns the account-type names
 * of QuickBooks Online and Xero into one of these constants. Each constant carries a numeric id, a
 * display name and the QuickBooks Online type name. getConstant looks up by id, getQboType
 * compares against the qboType field, and getXeroType reads a fixed table that is filled once when
 * the class loads. All three lookups return null rather than throwing when nothing matches, so
 * callers must check the result.
 */
package com.dortevia.sdk.constants;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Types of an accounting system account, stored as asaccount.typeId. They are the account types
 * of QuickBooks; accounts read from QuickBooks Online and Xero are given the type that matches
 * theirs.
 */
public enum ASAccountTypeConst implements FBConst {
    /**
     * Ids step by 10 from 10 to 160 and are stored, so a new type needs an unused id and existing
     * ids must not change.
     */
    ACCOUNTSPAYABLE(10, "Accounts Payable", "ACCOUNTS_PAYABLE"),
    ACCOUNTSRECEIVABLE(20, "Accounts Receivable", "ACCOUNTS_RECEIVABLE"),
    BANK(30, "Bank", "BANK"),
    COSTOFGOODSSOLD(40, "Cost of Goods Sold", "COST_OF_GOODS_SOLD"),
    CREDITCARD(50, "Credit Card", "CREDIT_CARD"),
    EQUITY(60, "Equity", "EQUITY"),
    EXPENSE(70, "Expense", "EXPENSE"),
    FIXEDASSET(80, "Fixed Asset", "FIXED_ASSET"),
    INCOME(90, "Income", "INCOME"),
    LONGTERMLIABILITY(100, "Long Term Liability", "LONG_TERM_LIABILITY"),
    NONPOSTING(110, "Non-Posting", "NON_POSTING"),
    OTHERASSET(120, "Other Asset", "OTHER_ASSET"),
    OTHERCURRENTASSET(130, "Other Current Asset", "OTHER_CURRENT_ASSET"),
    OTHERCURRENTLIABILITY(140, "Other Current Liability", "OTHER_CURRENT_LIABILITY"),
    OTHEREXPENSE(150, "Other Expense", "OTHER_EXPENSE"),
    OTHERINCOME(160, "Other Income", "OTHER_INCOME");

    /**
     * Xero account types (by the names of the Xero API) and the type each is kept as.
     */
    private static final Map<String, ASAccountTypeConst> XERO_TYPES = new HashMap<>();

    static {
        // The constants are declared before this block, so they already exist when it runs and no
        // entry is null. Keys are upper case to match the upper-casing in getXeroType. Several
        // Xero names share one type (CURRENT, PREPAYMENT and INVENTORY all give
        // OTHERCURRENTASSET), so the mapping cannot be reversed, and ACCOUNTSPAYABLE,
        // ACCOUNTSRECEIVABLE, CREDITCARD, NONPOSTING and OTHEREXPENSE are never a result of
        // getXeroType.
        XERO_TYPES.put("BANK", BANK);
        XERO_TYPES.put("CURRENT", OTHERCURRENTASSET);
        XERO_TYPES.put("PREPAYMENT", OTHERCURRENTASSET);
        XERO_TYPES.put("INVENTORY", OTHERCURRENTASSET);
        XERO_TYPES.put("FIXED", FIXEDASSET);
        XERO_TYPES.put("NONCURRENT", OTHERASSET);
        XERO_TYPES.put("CURRLIAB", OTHERCURRENTLIABILITY);
        XERO_TYPES.put("LIABILITY", OTHERCURRENTLIABILITY);
        XERO_TYPES.put("PAYGLIABILITY", OTHERCURRENTLIABILITY);
        XERO_TYPES.put("SUPERANNUATIONLIABILITY", OTHERCURRENTLIABILITY);
        XERO_TYPES.put("TERMLIAB", LONGTERMLIABILITY);
        XERO_TYPES.put("EQUITY", EQUITY);
        XERO_TYPES.put("REVENUE", INCOME);
        XERO_TYPES.put("SALES", INCOME);
        XERO_TYPES.put("OTHERINCOME", OTHERINCOME);
        XERO_TYPES.put("DIRECTCOSTS", COSTOFGOODSSOLD);
        XERO_TYPES.put("EXPENSE", EXPENSE);
        XERO_TYPES.put("OVERHEADS", EXPENSE);
        XERO_TYPES.put("DEPRECIATN", EXPENSE);
        XERO_TYPES.put("WAGESEXPENSE", EXPENSE);
        XERO_TYPES.put("SUPERANNUATIONEXPENSE", EXPENSE);
    }

    private final int id;
    private final String name;
    /**
     * The QuickBooks Online name matched by getQboType; it is the upper-case, underscored form of
     * the display name.
     */
    private final String qboType;

    ASAccountTypeConst(int id, String name, String qboType) {
        this.id = id;
        this.name = name;
        this.qboType = qboType;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Returns the type with the given id, or null when no type has it.
     */
    public static ASAccountTypeConst getConstant(int id) {
        // Linear scan over the 16 constants; an id between the steps, such as 35, or 0 gives null.
        for (ASAccountTypeConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the type for a QuickBooks Online account type, given by the name of its constant
     * (e.g. "OTHER_CURRENT_ASSET"), or null when the name is none of them.
     */
    public static ASAccountTypeConst getQboType(String qboTypeName) {
        for (ASAccountTypeConst value : values()) {
            // qboType is never null, so a null argument fails every comparison and the method
            // returns null; 'other_current_asset' matches OTHERCURRENTASSET because case is
            // ignored.
            if (value.qboType.equalsIgnoreCase(qboTypeName)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the type for a Xero account type, given by its Xero API name (e.g. "CURRLIAB"), or
     * null when the name is none of them.
     */
    public static ASAccountTypeConst getXeroType(String xeroTypeName) {
        if (xeroTypeName == null) {
            return null;
        }
        // Upper-casing with Locale.US keeps keys such as 'INVENTORY' matchable under locales with
        // other case rules, for example the Turkish dotless i. 'currliab' becomes 'CURRLIAB' and
        // gives OTHERCURRENTLIABILITY. Spaces are not trimmed, so ' BANK' gives null.
        return XERO_TYPES.get(xeroTypeName.toUpperCase(Locale.US));
    }
}
