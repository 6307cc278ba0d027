/*
 * Lists the four states a manual journal can report, from draft to posted, deleted or voided.
 */
package com.dortevia.integration.xero.objects;

/**
 * The status of a Xero manual journal.
 */
public enum ManualJournalStatus {
    DRAFT,
    POSTED,
    DELETED,
    VOIDED
}
