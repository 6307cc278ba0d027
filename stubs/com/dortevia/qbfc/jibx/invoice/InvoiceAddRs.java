/*
 * Stand-in for com.dortevia.qbfc.jibx.invoice.InvoiceAddRs, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.invoice;

import com.dortevia.qbfc.jibx.base.ResponseBase;

/**
 * The answer to an invoice add.
 */
public class InvoiceAddRs extends ResponseBase {

    private InvoiceRet invoiceRet;

    public InvoiceRet getInvoiceRet() {
        return invoiceRet;
    }
}
