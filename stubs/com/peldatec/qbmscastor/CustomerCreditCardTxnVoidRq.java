/*
 * Stand-in for com.peldatec.qbmscastor.CustomerCreditCardTxnVoidRq, one of the qbmsXML message
 * objects of the QuickBooks Merchant Service payment library, which no registry serves.
 */
package com.peldatec.qbmscastor;

/**
 * The void of an earlier card transaction, named by its transaction ID.
 */
public class CustomerCreditCardTxnVoidRq {

    private String transRequestID;
    private String creditCardTransID;

    public void setTransRequestID(String transRequestID) {
        this.transRequestID = transRequestID;
    }

    public void setCreditCardTransID(String creditCardTransID) {
        this.creditCardTransID = creditCardTransID;
    }

    void writeTo(QbmsXmlWriter writer) {
        writer.start("CustomerCreditCardTxnVoidRq");
        writer.element("TransRequestID", transRequestID);
        writer.element("CreditCardTransID", creditCardTransID);
        writer.end("CustomerCreditCardTxnVoidRq");
    }
}
