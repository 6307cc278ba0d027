/*
 * Stand-in for com.dortevia.qbfc.jibx.journal.JournalEntryMod, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.journal;

import com.dortevia.qbfc.jibx.txn.TxnCoreMod;

import java.util.ArrayList;
import java.util.List;

/**
 * Changes to a journal entry.
 */
public class JournalEntryMod {

    private TxnCoreMod txnCoreMod = new TxnCoreMod();
    private boolean adjustment;
    private final List<JournalLineMod> journalLineModList = new ArrayList<>();

    public void setAdjustment(boolean adjustment) {
        this.adjustment = adjustment;
    }

    public void addJournalLineMod(JournalLineMod journalLineMod) {
        journalLineModList.add(journalLineMod);
    }

    public void setTxnCoreModTxnID(String txnID) {
        txnCoreMod.setTxnID(txnID);
    }

    public void setTxnCoreModEditSequence(String editSequence) {
        txnCoreMod.setEditSequence(editSequence);
    }
}
