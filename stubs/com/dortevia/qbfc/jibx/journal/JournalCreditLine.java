/*
 * Stand-in for com.dortevia.qbfc.jibx.journal.JournalCreditLine, one of the qbXML message objects
 * of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.journal;

/**
 * A credit line of a journal entry.
 */
public class JournalCreditLine extends JournalLineBase {
}
