/*
 * The six states shared by the status fields of Invoice and CreditNote.
 */
package com.dortevia.integration.xero.objects;

/**
 * The status of a Xero invoice or credit note.
 */
public enum InvoiceStatus {
    DRAFT,
    SUBMITTED,
    DELETED,
    AUTHORISED,
    PAID,
    VOIDED
}
