/*
 * Stand-in for com.dortevia.qbfc.jibx.payment.ReceivePaymentRet, one of the qbXML message objects
 * of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.payment;

/**
 * A customer payment returned by QuickBooks.
 */
public class ReceivePaymentRet {

    private String txnID;
    private String editSequence;

    public String getTxnID() {
        return txnID;
    }

    public String getEditSequence() {
        return editSequence;
    }
}
