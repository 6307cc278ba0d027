/*
 * Stand-in for com.dortevia.qbfc.jibx.payment.ReceivePaymentModRq, one of the qbXML message objects
 * of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.payment;

import com.dortevia.qbfc.jibx.base.RequestBase;

/**
 * The request to modify a customer payment.
 */
public class ReceivePaymentModRq extends RequestBase {

    private ReceivePaymentMod receivePaymentMod;

    public void setReceivePaymentMod(ReceivePaymentMod receivePaymentMod) {
        this.receivePaymentMod = receivePaymentMod;
    }
}
