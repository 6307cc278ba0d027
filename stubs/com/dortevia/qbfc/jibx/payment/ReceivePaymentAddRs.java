/*
 * Stand-in for com.dortevia.qbfc.jibx.payment.ReceivePaymentAddRs, one of the qbXML message objects
 * of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.payment;

import com.dortevia.qbfc.jibx.base.ResponseBase;

/**
 * The answer to a customer payment add.
 */
public class ReceivePaymentAddRs extends ResponseBase {

    private ReceivePaymentRet receivePaymentRet;

    public ReceivePaymentRet getReceivePaymentRet() {
        return receivePaymentRet;
    }
}
