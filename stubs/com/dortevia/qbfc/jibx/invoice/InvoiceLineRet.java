/*
 * Stand-in for com.dortevia.qbfc.jibx.invoice.InvoiceLineRet, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.invoice;

import com.dortevia.qbfc.jibx.OrderLineRet;

/**
 * A line of a returned invoice.
 */
public class InvoiceLineRet extends OrderLineRet {
}
