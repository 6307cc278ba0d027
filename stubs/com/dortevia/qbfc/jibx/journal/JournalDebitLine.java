/*
 * Stand-in for com.dortevia.qbfc.jibx.journal.JournalDebitLine, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.journal;

/**
 * A debit line of a journal entry.
 */
public class JournalDebitLine extends JournalLineBase {
}
