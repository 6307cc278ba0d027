/*
 * Wraps an inner Enumeration of tax treatments, each holding the text Xero uses, with lookups in
 * both directions; the outer class adds only a nullable holder field.
 */
package com.dortevia.integration.xero.objects;

/**
 * How the line amounts of a transaction treat tax: tax exclusive, tax inclusive or no tax.
 */
public class LineAmountType {

    /**
     * Null until set, so a LineAmountType may carry no treatment at all.
     */
    private Enumeration enumeration;

    public Enumeration getEnumeration() {
        return enumeration;
    }

    public void setEnumeration(Enumeration enumeration) {
        this.enumeration = enumeration;
    }

    /**
     * The values, with the text the Xero API writes for each.
     */
    public enum Enumeration {
        EXCLUSIVE("Exclusive"),
        INCLUSIVE("Inclusive"),
        NO_TAX("NoTax");

        private final String xmlValue;

        Enumeration(String xmlValue) {
            this.xmlValue = xmlValue;
        }

        /**
         * @return the value as the Xero API writes it
         */
        public String xmlValue() {
            return xmlValue;
        }

        /**
         * @return the value the Xero API writes as the text, or null when it is none of these
         */
        public static Enumeration fromXmlValue(String text) {
            // Case-sensitive match on the stored text, e.g. "NoTax" gives NO_TAX, but "NOTAX" or
            // null gives null.
            for (Enumeration value : values()) {
                if (value.xmlValue.equals(text)) {
                    return value;
                }
            }
            return null;
        }
    }
}
