/*
 * Holds one manual journal as read from or sent to Xero: its id, date, status, narration and
 * lines. The lines sit inside an ArrayOfManualJournalLine wrapper. getJournalLinesAsList creates
 * the wrapper and its inner list on first call, so callers can add lines without null checks, and
 * the list it returns is the one the wrapper holds.
 */
package com.dortevia.integration.xero.objects;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A Xero manual journal.
 */
public class ManualJournal {

    private String manualJournalID;
    private Date date;
    private ManualJournalStatus status;
    private String narration;
    private ArrayOfManualJournalLine journalLines;

    public String getManualJournalID() {
        return manualJournalID;
    }

    public void setManualJournalID(String manualJournalID) {
        this.manualJournalID = manualJournalID;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public ManualJournalStatus getStatus() {
        return status;
    }

    public void setStatus(ManualJournalStatus status) {
        this.status = status;
    }

    public String getNarration() {
        return narration;
    }

    public void setNarration(String narration) {
        this.narration = narration;
    }

    public ArrayOfManualJournalLine getJournalLines() {
        return journalLines;
    }

    public void setJournalLines(ArrayOfManualJournalLine journalLines) {
        this.journalLines = journalLines;
    }

    /**
     * @return the lines themselves (removing one removes it from the journal); an empty list when
     *         the journal has no lines
     */
    public List<ManualJournalLine> getJournalLinesAsList() {
        // After a later setJournalLines call, this method reads the new wrapper, not the list an
        // earlier call handed out.
        if (journalLines == null) {
            journalLines = new ArrayOfManualJournalLine();
        }
        if (journalLines.getJournalLineList() == null) {
            journalLines.setJournalLineList(new ArrayList<>());
        }
        return journalLines.getJournalLineList();
    }
}
