/*
 * Stand-in for com.dortevia.qbfc.jibx.paymentmethod.PaymentMethodAddRs, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.paymentmethod;

import com.dortevia.qbfc.jibx.base.ResponseBase;

/**
 * The answer to a payment method add.
 */
public class PaymentMethodAddRs extends ResponseBase {

    private PaymentMethodRet paymentMethodRet;

    public PaymentMethodRet getPaymentMethodRet() {
        return paymentMethodRet;
    }
}
