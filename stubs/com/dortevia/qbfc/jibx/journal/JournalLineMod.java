/*
 * Stand-in for com.dortevia.qbfc.jibx.journal.JournalLineMod, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.journal;

/**
 * A line of a modified journal entry.
 */
public class JournalLineMod {

    private String txnLineID;
    private JournalLineTypeConst journalLineType;
    private String amount;

    public String getTxnLineID() {
        return txnLineID;
    }

    public void setTxnLineID(String txnLineID) {
        this.txnLineID = txnLineID;
    }

    public void setJournalLineType(JournalLineTypeConst journalLineType) {
        this.journalLineType = journalLineType;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
