/*
 * Stand-in for com.dortevia.qbfc.jibx.journal.JournalEntryModRq, one of the qbXML message objects
 * of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.journal;

import com.dortevia.qbfc.jibx.base.RequestBase;

/**
 * The request to modify a journal entry.
 */
public class JournalEntryModRq extends RequestBase {

    private JournalEntryMod journalEntryMod;

    public void setJournalEntryMod(JournalEntryMod journalEntryMod) {
        this.journalEntryMod = journalEntryMod;
    }
}
