/*
 * Stand-in for com.peldatec.qbmscastor.CustomerCreditCardRefundRq, one of the qbmsXML message
 * objects of the QuickBooks Merchant Service payment library, which no registry serves.
 */
package com.peldatec.qbmscastor;

/**
 * A refund to a card.
 */
public class CustomerCreditCardRefundRq {

    private String transRequestID;
    private CustomerCreditCardRefundRqTypeChoice customerCreditCardRefundRqTypeChoice;
    private String amount;
    private String nameOnCard;
    private String commercialCardCode;
    private String salesTaxAmount;

    public void setTransRequestID(String transRequestID) {
        this.transRequestID = transRequestID;
    }

    public void setCustomerCreditCardRefundRqTypeChoice(CustomerCreditCardRefundRqTypeChoice customerCreditCardRefundRqTypeChoice) {
        this.customerCreditCardRefundRqTypeChoice = customerCreditCardRefundRqTypeChoice;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setNameOnCard(String nameOnCard) {
        this.nameOnCard = nameOnCard;
    }

    public void setCommercialCardCode(String commercialCardCode) {
        this.commercialCardCode = commercialCardCode;
    }

    public void setSalesTaxAmount(String salesTaxAmount) {
        this.salesTaxAmount = salesTaxAmount;
    }

    void writeTo(QbmsXmlWriter writer) {
        writer.start("CustomerCreditCardRefundRq");
        writer.element("TransRequestID", transRequestID);
        if (customerCreditCardRefundRqTypeChoice != null) {
            customerCreditCardRefundRqTypeChoice.writeTo(writer);
        }
        writer.element("Amount", amount);
        writer.element("NameOnCard", nameOnCard);
        writer.element("CommercialCardCode", commercialCardCode);
        writer.element("SalesTaxAmount", salesTaxAmount);
        writer.end("CustomerCreditCardRefundRq");
    }
}
