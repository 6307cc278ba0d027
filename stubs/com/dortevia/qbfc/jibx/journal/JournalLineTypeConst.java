/*
 * Stand-in for com.dortevia.qbfc.jibx.journal.JournalLineTypeConst, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves. Its constants are
 * values of the qbXML JournalLineType element.
 */
package com.dortevia.qbfc.jibx.journal;

/**
 * Which side of a journal entry a modified line is on.
 */
public enum JournalLineTypeConst {
    DEBIT("Debit"),
    CREDIT("Credit");

    private final String value;

    JournalLineTypeConst(String value) {
        this.value = value;
    }

    /**
     * The value as qbXML writes it.
     */
    @Override
    public String toString() {
        return value;
    }
}
