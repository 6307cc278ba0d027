/*
 * Stand-in for com.peldatec.qbmscastor.IndicatorWithoutIsRecurringChoice, one of the qbmsXML
 * message objects of the QuickBooks Merchant Service payment library, which no registry serves.
 */
package com.peldatec.qbmscastor;

/**
 * How the card of a refund was given: present at the point of sale or over the internet. Only one
 * of them is sent.
 */
public class IndicatorWithoutIsRecurringChoice {

    private String isCardPresent;
    private String isECommerce;

    public void setIsCardPresent(String isCardPresent) {
        this.isCardPresent = isCardPresent;
    }

    public void setIsECommerce(String isECommerce) {
        this.isECommerce = isECommerce;
    }

    void writeTo(QbmsXmlWriter writer) {
        writer.element("IsCardPresent", isCardPresent);
        writer.element("IsECommerce", isECommerce);
    }
}
