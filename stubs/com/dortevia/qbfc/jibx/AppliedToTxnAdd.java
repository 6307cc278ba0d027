/*
 * Stand-in for com.dortevia.qbfc.jibx.AppliedToTxnAdd, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx;

/**
 * The part of a new payment applied to one transaction.
 */
public class AppliedToTxnAdd {

    private String txnID;
    private String paymentAmount;

    public void setPaymentAmount(String paymentAmount) {
        this.paymentAmount = paymentAmount;
    }

    public void setTxnIDString(String txnID) {
        this.txnID = txnID;
    }
}
