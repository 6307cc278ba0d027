/*
 * Stand-in for com.peldatec.qbmscastor.CustomerCreditCardRefundRqTypeChoice, one of the qbmsXML
 * message objects of the QuickBooks Merchant Service payment library, which no registry serves.
 */
package com.peldatec.qbmscastor;

/**
 * The card of a refund: keyed card data or the track 2 data of a swiped card.
 */
public class CustomerCreditCardRefundRqTypeChoice {

    private CreditCardDataWithoutIsRecurring creditCardDataWithoutIsRecurring;
    private String track2Data;

    public void setCreditCardDataWithoutIsRecurring(CreditCardDataWithoutIsRecurring creditCardDataWithoutIsRecurring) {
        this.creditCardDataWithoutIsRecurring = creditCardDataWithoutIsRecurring;
    }

    public void setTrack2Data(String track2Data) {
        this.track2Data = track2Data;
    }

    void writeTo(QbmsXmlWriter writer) {
        if (creditCardDataWithoutIsRecurring != null) {
            creditCardDataWithoutIsRecurring.writeTo(writer);
        }
        writer.element("Track2Data", track2Data);
    }
}
