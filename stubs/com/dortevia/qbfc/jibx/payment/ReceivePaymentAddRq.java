/*
 * Stand-in for com.dortevia.qbfc.jibx.payment.ReceivePaymentAddRq, one of the qbXML message objects
 * of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.payment;

import com.dortevia.qbfc.jibx.base.RequestBase;

/**
 * The request to add a customer payment.
 */
public class ReceivePaymentAddRq extends RequestBase {

    private ReceivePaymentAdd receivePaymentAdd;

    public void setReceivePaymentAdd(ReceivePaymentAdd receivePaymentAdd) {
        this.receivePaymentAdd = receivePaymentAdd;
    }
}
