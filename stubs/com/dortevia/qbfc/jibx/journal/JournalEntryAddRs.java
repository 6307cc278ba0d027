/*
 * Stand-in for com.dortevia.qbfc.jibx.journal.JournalEntryAddRs, one of the qbXML message objects
 * of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.journal;

import com.dortevia.qbfc.jibx.base.ResponseBase;

/**
 * The answer to a journal entry add.
 */
public class JournalEntryAddRs extends ResponseBase {

    private JournalEntryRet journalEntryRet;

    public JournalEntryRet getJournalEntryRet() {
        return journalEntryRet;
    }
}
