/*
 * Stand-in for com.peldatec.qbmscastor.CustomerCreditCardCaptureRq, one of the qbmsXML message
 * objects of the QuickBooks Merchant Service payment library, which no registry serves.
 */
package com.peldatec.qbmscastor;

/**
 * The capture of an earlier authorization, named by its transaction ID.
 */
public class CustomerCreditCardCaptureRq {

    private String transRequestID;
    private String creditCardTransID;
    private String amount;

    public void setTransRequestID(String transRequestID) {
        this.transRequestID = transRequestID;
    }

    public void setCreditCardTransID(String creditCardTransID) {
        this.creditCardTransID = creditCardTransID;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    void writeTo(QbmsXmlWriter writer) {
        writer.start("CustomerCreditCardCaptureRq");
        writer.element("TransRequestID", transRequestID);
        writer.element("CreditCardTransID", creditCardTransID);
        writer.element("Amount", amount);
        writer.end("CustomerCreditCardCaptureRq");
    }
}
