/*
 * Stand-in for com.dortevia.qbfc.jibx.journal.JournalEntryAddRq, one of the qbXML message objects
 * of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.journal;

import com.dortevia.qbfc.jibx.base.RequestBase;

/**
 * The request to add a journal entry.
 */
public class JournalEntryAddRq extends RequestBase {

    private JournalEntryAdd journalEntryAdd;

    public void setJournalEntryAdd(JournalEntryAdd journalEntryAdd) {
        this.journalEntryAdd = journalEntryAdd;
    }
}
