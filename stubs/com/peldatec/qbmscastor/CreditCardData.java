/*
 * Stand-in for com.peldatec.qbmscastor.CreditCardData, one of the qbmsXML message objects of the
 * QuickBooks Merchant Service payment library, which no registry serves.
 */
package com.peldatec.qbmscastor;

/**
 * A keyed card of a charge or authorization: its number, expiry and how it was given.
 */
public class CreditCardData {

    private String creditCardNumber;
    private Integer expirationMonth;
    private Integer expirationYear;
    private Indicator indicator;

    public void setCreditCardNumber(String creditCardNumber) {
        this.creditCardNumber = creditCardNumber;
    }

    public void setExpirationMonth(int expirationMonth) {
        this.expirationMonth = expirationMonth;
    }

    public void setExpirationYear(int expirationYear) {
        this.expirationYear = expirationYear;
    }

    public void setIndicator(Indicator indicator) {
        this.indicator = indicator;
    }

    void writeTo(QbmsXmlWriter writer) {
        writer.element("CreditCardNumber", creditCardNumber);
        writer.element("ExpirationMonth", expirationMonth);
        writer.element("ExpirationYear", expirationYear);
        if (indicator != null) {
            indicator.writeTo(writer);
        }
    }
}
