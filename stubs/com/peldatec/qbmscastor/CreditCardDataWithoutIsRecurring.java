/*
 * Stand-in for com.peldatec.qbmscastor.CreditCardDataWithoutIsRecurring, one of the qbmsXML message
 * objects of the QuickBooks Merchant Service payment library, which no registry serves.
 */
package com.peldatec.qbmscastor;

/**
 * A keyed card of a refund: its number, expiry and how it was given (never as a recurring
 * charge).
 */
public class CreditCardDataWithoutIsRecurring {

    private String creditCardNumber;
    private Integer expirationMonth;
    private Integer expirationYear;
    private IndicatorWithoutIsRecurring indicatorWithoutIsRecurring;

    public void setCreditCardNumber(String creditCardNumber) {
        this.creditCardNumber = creditCardNumber;
    }

    public void setExpirationMonth(int expirationMonth) {
        this.expirationMonth = expirationMonth;
    }

    public void setExpirationYear(int expirationYear) {
        this.expirationYear = expirationYear;
    }

    public void setIndicatorWithoutIsRecurring(IndicatorWithoutIsRecurring indicatorWithoutIsRecurring) {
        this.indicatorWithoutIsRecurring = indicatorWithoutIsRecurring;
    }

    void writeTo(QbmsXmlWriter writer) {
        writer.element("CreditCardNumber", creditCardNumber);
        writer.element("ExpirationMonth", expirationMonth);
        writer.element("ExpirationYear", expirationYear);
        if (indicatorWithoutIsRecurring != null) {
            indicatorWithoutIsRecurring.writeTo(writer);
        }
    }
}
