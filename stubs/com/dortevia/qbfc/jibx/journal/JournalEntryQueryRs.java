/*
 * Stand-in for com.dortevia.qbfc.jibx.journal.JournalEntryQueryRs, one of the qbXML message objects
 * of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.journal;

import com.dortevia.qbfc.jibx.base.ResponseRetCountBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to a journal entry query.
 */
public class JournalEntryQueryRs extends ResponseRetCountBase {

    private final List<JournalEntryRet> journalEntryRetList = new ArrayList<>();

    public List<JournalEntryRet> getJournalEntryRetList() {
        return journalEntryRetList;
    }
}
