/*
 * The two directions a Xero credit note can take.
 */
package com.dortevia.integration.xero.objects;

/**
 * The kind of a Xero credit note: one from a supplier (ACCPAYCREDIT) or to a customer
 * (ACCRECCREDIT).
 */
public enum CreditNoteType {
    ACCPAYCREDIT,
    ACCRECCREDIT
}
