/*
 * Recognizes and removes the one-letter prefixes that mark a scanned number as a purchase order or
 * sales order number. strip removes one identifier's own prefix, stripPrefix tries each identifier
 * in declaration order, and getType turns a prefix into its order type id or 9999.
 */
package com.dortevia.sdk.constants;

/**
 * Prefixes that mark what a scanned number is, e.g. "P" before a purchase order number on a
 * printed barcode. The type of a prefix is the id of its order type.
 */
public enum DataIdentifierConst {
    PURCHASE_ORDER("P", 10),
    SALES_ORDER("S", 20);

    /**
     * The type given for a prefix that is no data identifier's.
     */
    private static final int UNKNOWN_TYPE = 9999;

    private final String prefix;
    private final int type;

    DataIdentifierConst(String prefix, int type) {
        this.prefix = prefix;
        this.type = type;
    }

    public String getPrefix() {
        return prefix;
    }

    /**
     * Returns the number without this identifier's prefix; a number that does not start with the
     * prefix is returned unchanged.
     */
    public String strip(String number) {
        // regionMatches with ignoreCase compares only the first prefix.length() characters. For
        // PURCHASE_ORDER, 'p1234' becomes '1234', 'S1234' is returned unchanged, and a null number
        // is returned as null.
        if (number != null && number.regionMatches(true, 0, prefix, 0, prefix.length())) {
            return number.substring(prefix.length());
        }
        return number;
    }

    /**
     * Returns the type of the identifier with the given prefix, ignoring case, or 9999 when the
     * text is no identifier's prefix.
     */
    public static int getType(String prefix) {
        for (DataIdentifierConst value : values()) {
            // equalsIgnoreCase needs the whole text to equal the prefix, so 'P' and 'p' give 10,
            // while 'P123' or null gives 9999.
            if (value.prefix.equalsIgnoreCase(prefix)) {
                return value.type;
            }
        }
        return UNKNOWN_TYPE;
    }

    /**
     * Returns the number without the prefix of whichever identifier it starts with; a number that
     * starts with none is returned unchanged.
     */
    public static String stripPrefix(String number) {
        if (number == null) {
            return null;
        }
        for (DataIdentifierConst value : values()) {
            if (number.regionMatches(true, 0, value.prefix, 0, value.prefix.length())) {
                return number.substring(value.prefix.length());
            }
        }
        return number;
    }
}
