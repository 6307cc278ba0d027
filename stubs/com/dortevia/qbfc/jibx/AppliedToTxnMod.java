/*
 * Stand-in for com.dortevia.qbfc.jibx.AppliedToTxnMod, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx;

/**
 * The part of a modified payment applied to one transaction.
 */
public class AppliedToTxnMod {

    private String txnID;
    private String paymentAmount;

    public void setTxnID(String txnID) {
        this.txnID = txnID;
    }

    public void setPaymentAmount(String paymentAmount) {
        this.paymentAmount = paymentAmount;
    }
}
