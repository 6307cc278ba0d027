/*
 * Wrapper for ManualJournalLine objects in journalLineList; the setter keeps the caller's list,
 * and the getter returns null until it is set.
 */
package com.dortevia.integration.xero.objects;

import java.util.List;

/**
 * The lines of a manual journal.
 */
public class ArrayOfManualJournalLine {

    private List<ManualJournalLine> journalLineList;

    public List<ManualJournalLine> getJournalLineList() {
        return journalLineList;
    }

    public void setJournalLineList(List<ManualJournalLine> journalLineList) {
        this.journalLineList = journalLineList;
    }
}
