/*
 * Stand-in for com.dortevia.qbfc.jibx.invoice.InvoiceQueryRs, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.invoice;

import com.dortevia.qbfc.jibx.base.ResponseRetCountBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to an invoice query.
 */
public class InvoiceQueryRs extends ResponseRetCountBase {

    private final List<InvoiceRet> invoiceRetList = new ArrayList<>();

    public List<InvoiceRet> getInvoiceRetList() {
        return invoiceRetList;
    }
}
