/*
 * Stand-in for com.dortevia.qbfc.jibx.paymentmethod.PaymentMethodAddRq, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.paymentmethod;

import com.dortevia.qbfc.jibx.base.RequestBase;

/**
 * The request to add a payment method.
 */
public class PaymentMethodAddRq extends RequestBase {

    private PaymentMethodAdd paymentMethodAdd;

    public void setPaymentMethodAdd(PaymentMethodAdd paymentMethodAdd) {
        this.paymentMethodAdd = paymentMethodAdd;
    }
}
