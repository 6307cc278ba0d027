/*
 * Stand-in for com.dortevia.qbfc.jibx.paymentmethod.PaymentMethodRet, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.paymentmethod;

/**
 * A payment method returned by QuickBooks.
 */
public class PaymentMethodRet {
}
