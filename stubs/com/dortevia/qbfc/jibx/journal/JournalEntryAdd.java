/*
 * Stand-in for com.dortevia.qbfc.jibx.journal.JournalEntryAdd, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.journal;

import java.util.ArrayList;
import java.util.List;

/**
 * A new journal entry.
 */
public class JournalEntryAdd {

    private String txnDate;
    private final List<Choice> choiceList = new ArrayList<>();

    public void setTxnDate(String txnDate) {
        this.txnDate = txnDate;
    }

    public List<Choice> getChoiceList() {
        return choiceList;
    }

    public void addChoice(Choice choice) {
        choiceList.add(choice);
    }

    /**
     * A line of the journal entry: a debit line or a credit line.
     */
    public static class Choice {

        private JournalDebitLine journalDebitLine;
        private JournalCreditLine journalCreditLine;

        public JournalDebitLine getJournalDebitLine() {
            return journalDebitLine;
        }

        public void setJournalDebitLine(JournalDebitLine journalDebitLine) {
            this.journalDebitLine = journalDebitLine;
        }

        public JournalCreditLine getJournalCreditLine() {
            return journalCreditLine;
        }

        public void setJournalCreditLine(JournalCreditLine journalCreditLine) {
            this.journalCreditLine = journalCreditLine;
        }
    }
}
