/*
 * Stand-in for com.peldatec.qbmscastor.CustomerCreditCardAuthRq, one of the qbmsXML message objects
 * of the QuickBooks Merchant Service payment library, which no registry serves.
 */
package com.peldatec.qbmscastor;

/**
 * An authorization of a card: the amount is reserved, to be captured later.
 */
public class CustomerCreditCardAuthRq {

    private String transRequestID;
    private CustomerCreditCardAuthRqTypeChoice customerCreditCardAuthRqTypeChoice;
    private String amount;
    private String nameOnCard;
    private String creditCardAddress;
    private String creditCardPostalCode;
    private String commercialCardCode;
    private String salesTaxAmount;
    private String cardSecurityCode;

    public void setTransRequestID(String transRequestID) {
        this.transRequestID = transRequestID;
    }

    public void setCustomerCreditCardAuthRqTypeChoice(CustomerCreditCardAuthRqTypeChoice customerCreditCardAuthRqTypeChoice) {
        this.customerCreditCardAuthRqTypeChoice = customerCreditCardAuthRqTypeChoice;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setNameOnCard(String nameOnCard) {
        this.nameOnCard = nameOnCard;
    }

    public void setCreditCardAddress(String creditCardAddress) {
        this.creditCardAddress = creditCardAddress;
    }

    public void setCreditCardPostalCode(String creditCardPostalCode) {
        this.creditCardPostalCode = creditCardPostalCode;
    }

    public void setCommercialCardCode(String commercialCardCode) {
        this.commercialCardCode = commercialCardCode;
    }

    public void setSalesTaxAmount(String salesTaxAmount) {
        this.salesTaxAmount = salesTaxAmount;
    }

    public void setCardSecurityCode(String cardSecurityCode) {
        this.cardSecurityCode = cardSecurityCode;
    }

    void writeTo(QbmsXmlWriter writer) {
        writer.start("CustomerCreditCardAuthRq");
        writer.element("TransRequestID", transRequestID);
        if (customerCreditCardAuthRqTypeChoice != null) {
            customerCreditCardAuthRqTypeChoice.writeTo(writer);
        }
        writer.element("Amount", amount);
        writer.element("NameOnCard", nameOnCard);
        writer.element("CreditCardAddress", creditCardAddress);
        writer.element("CreditCardPostalCode", creditCardPostalCode);
        writer.element("CommercialCardCode", commercialCardCode);
        writer.element("SalesTaxAmount", salesTaxAmount);
        writer.element("CardSecurityCode", cardSecurityCode);
        writer.end("CustomerCreditCardAuthRq");
    }
}
