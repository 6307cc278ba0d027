/*
 * Names the linked accounting system and converts between the stored text and the constant.
 * getConst parses the text, and isIntegrated compares a constant against the current value of the
 * system property.
 */
package com.dortevia.sdk.constants;

/**
 * The accounting system the company is linked to. It is stored by name (the text toString gives)
 * in the ACCOUNTING_TYPE system property; "None" means no link.
 */
public enum AccountingTypeConst {
    NONE("None"),
    QUICK_BOOKS("QuickBooks"),
    XERO("Xero"),
    QBO("QuickBooks Online");

    private final String name;

    AccountingTypeConst(String name) {
        this.name = name;
    }

    /**
     * True when this is the accounting system the ACCOUNTING_TYPE system property names.
     */
    public boolean isIntegrated() {
        // Reads the property on every call, so the answer follows later changes. When the property
        // text is null or unrecognized, getConst gives NONE, which makes NONE.isIntegrated() true.
        return this == getConst(SystemPropertyConst.ACCOUNTING_TYPE.getString());
    }

    /**
     * Returns the accounting system with the stored name, ignoring case; NONE when the name is
     * empty or no system's.
     */
    public static AccountingTypeConst getConst(String name) {
        if (name != null) {
            String trimmed = name.trim();
            for (AccountingTypeConst value : values()) {
                if (value.name.equalsIgnoreCase(trimmed)) {
                    return value;
                }
            }
        }
        return NONE;
    }

    /**
     * Returns the stored name, e.g. "None".
     */
    @Override
    public String toString() {
        return name;
    }
}
