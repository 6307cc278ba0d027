/*
 * Maps each Xero bank transaction type to its hyphenated text and back; the mapping is needed
 * because hyphens cannot appear in Java constant names.
 */
package com.dortevia.integration.xero.objects;

/**
 * The kind of a Xero bank transaction.
 */
public enum BankTransactionType {
    RECEIVE("RECEIVE"),
    RECEIVE_OVERPAYMENT("RECEIVE-OVERPAYMENT"),
    RECEIVE_PREPAYMENT("RECEIVE-PREPAYMENT"),
    SPEND("SPEND"),
    SPEND_OVERPAYMENT("SPEND-OVERPAYMENT"),
    SPEND_PREPAYMENT("SPEND-PREPAYMENT"),
    RECEIVE_TRANSFER("RECEIVE-TRANSFER"),
    SPEND_TRANSFER("SPEND-TRANSFER");

    private final String xmlValue;

    BankTransactionType(String xmlValue) {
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
    public static BankTransactionType fromXmlValue(String text) {
        // A linear, case-sensitive search over values(); null text finds nothing because
        // equals(null) is false, e.g. "receive" returns null while "RECEIVE" returns RECEIVE.
        for (BankTransactionType value : values()) {
            if (value.xmlValue.equals(text)) {
                return value;
            }
        }
        return null;
    }
}
