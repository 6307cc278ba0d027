/*
 * Stand-in for com.dortevia.qbfc.jibx.salesrep.SalesRepAddRs, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.salesrep;

import com.dortevia.qbfc.jibx.base.ResponseBase;

/**
 * The answer to a sales rep add.
 */
public class SalesRepAddRs extends ResponseBase {
}
