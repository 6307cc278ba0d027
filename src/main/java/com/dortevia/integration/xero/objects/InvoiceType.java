/*
 * The two directions an Invoice can take.
 */
package com.dortevia.integration.xero.objects;

/**
 * The kind of a Xero invoice: a bill from a supplier (ACCPAY) or a sales invoice (ACCREC).
 */
public enum InvoiceType {
    ACCPAY,
    ACCREC
}
