/*
 * Stand-in for com.dortevia.qbfc.jibx.SalesOrderLineRet, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx;

/**
 * A line of a returned sales order.
 */
public class SalesOrderLineRet extends OrderLineRet {
}
