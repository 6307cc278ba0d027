/*
 * Stand-in for com.dortevia.qbfc.jibx.invoice.InvoiceAddRq, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.invoice;

import com.dortevia.qbfc.jibx.base.RequestBase;

/**
 * The request to add an invoice.
 */
public class InvoiceAddRq extends RequestBase {

    private InvoiceAdd invoiceAdd;

    public void setInvoiceAdd(InvoiceAdd invoiceAdd) {
        this.invoiceAdd = invoiceAdd;
    }
}
