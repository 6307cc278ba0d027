/*
 * Stand-in for com.peldatec.qbmscastor.IndicatorChoice, one of the qbmsXML message objects of the
 * QuickBooks Merchant Service payment library, which no registry serves.
 */
package com.peldatec.qbmscastor;

/**
 * How the card was given: present at the point of sale, over the internet, or as a recurring
 * charge. Only one of them is sent.
 */
public class IndicatorChoice {

    private String isCardPresent;
    private String isECommerce;
    private String isRecurring;

    public void setIsCardPresent(String isCardPresent) {
        this.isCardPresent = isCardPresent;
    }

    public void setIsECommerce(String isECommerce) {
        this.isECommerce = isECommerce;
    }

    public void setIsRecurring(String isRecurring) {
        this.isRecurring = isRecurring;
    }

    void writeTo(QbmsXmlWriter writer) {
        writer.element("IsCardPresent", isCardPresent);
        writer.element("IsECommerce", isECommerce);
        writer.element("IsRecurring", isRecurring);
    }
}
