/*
 * Stand-in for com.dortevia.qbfc.jibx.paymentterms.DateDrivenTermsQueryRq, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.paymentterms;

/**
 * The query of date-driven terms.
 */
public class DateDrivenTermsQueryRq extends TermsQueryBaseRq {
}
