/*
 * Stand-in for com.dortevia.qbfc.jibx.paymentterms.StandardTermsQueryRq, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.paymentterms;

/**
 * The query of standard terms.
 */
public class StandardTermsQueryRq extends TermsQueryBaseRq {
}
