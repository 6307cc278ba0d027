/*
 * Stand-in for com.dortevia.qbfc.jibx.paymentmethod.PaymentMethodQueryRs, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.paymentmethod;

import com.dortevia.qbfc.jibx.base.ResponseRetCountBase;

/**
 * The answer to a payment method query.
 */
public class PaymentMethodQueryRs extends ResponseRetCountBase {
}
