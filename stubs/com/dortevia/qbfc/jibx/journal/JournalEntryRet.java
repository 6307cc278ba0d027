/*
 * Stand-in for com.dortevia.qbfc.jibx.journal.JournalEntryRet, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.journal;

import com.dortevia.qbfc.jibx.txn.TxnCore;

import java.util.ArrayList;
import java.util.List;

/**
 * A journal entry returned by QuickBooks.
 */
public class JournalEntryRet {

    private TxnCore txnCore;
    private String txnDate;
    private String refNumber;
    private final List<Choice> choiceList = new ArrayList<>();

    public TxnCore getTxnCore() {
        return txnCore;
    }

    public String getTxnDate() {
        return txnDate;
    }

    public String getRefNumber() {
        return refNumber;
    }

    public List<Choice> getChoiceList() {
        return choiceList;
    }

    /**
     * The element at the index, or null past the end of the list.
     */
    public Choice getChoice(int index) {
        return index < choiceList.size() ? choiceList.get(index) : null;
    }

    public int sizeChoiceList() {
        return choiceList.size();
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

        public JournalCreditLine getJournalCreditLine() {
            return journalCreditLine;
        }

        /**
         * True when the line is a debit line.
         */
        public boolean ifJournalDebitLine() {
            return journalDebitLine != null;
        }
    }
}
