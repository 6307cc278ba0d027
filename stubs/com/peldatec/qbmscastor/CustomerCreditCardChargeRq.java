/*
 * Stand-in for com.peldatec.qbmscastor.CustomerCreditCardChargeRq, one of the qbmsXML message
 * objects of the QuickBooks Merchant Service payment library, which no registry serves.
 */
package com.peldatec.qbmscastor;

/**
 * A charge of a card: the amount is authorized and captured at once.
 */
public class CustomerCreditCardChargeRq {

    private String transRequestID;
    private CustomerCreditCardChargeRqTypeChoice customerCreditCardChargeRqTypeChoice;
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

    public void setCustomerCreditCardChargeRqTypeChoice(CustomerCreditCardChargeRqTypeChoice customerCreditCardChargeRqTypeChoice) {
        this.customerCreditCardChargeRqTypeChoice = customerCreditCardChargeRqTypeChoice;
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
        writer.start("CustomerCreditCardChargeRq");
        writer.element("TransRequestID", transRequestID);
        if (customerCreditCardChargeRqTypeChoice != null) {
            customerCreditCardChargeRqTypeChoice.writeTo(writer);
        }
        writer.element("Amount", amount);
        writer.element("NameOnCard", nameOnCard);
        writer.element("CreditCardAddress", creditCardAddress);
        writer.element("CreditCardPostalCode", creditCardPostalCode);
        writer.element("CommercialCardCode", commercialCardCode);
        writer.element("SalesTaxAmount", salesTaxAmount);
        writer.element("CardSecurityCode", cardSecurityCode);
        writer.end("CustomerCreditCardChargeRq");
    }
}
