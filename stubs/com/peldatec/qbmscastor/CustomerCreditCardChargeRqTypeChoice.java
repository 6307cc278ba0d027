/*
 * Stand-in for com.peldatec.qbmscastor.CustomerCreditCardChargeRqTypeChoice, one of the qbmsXML
 * message objects of the QuickBooks Merchant Service payment library, which no registry serves.
 */
package com.peldatec.qbmscastor;

/**
 * The card of a charge: keyed card data or the track 2 data of a swiped card.
 */
public class CustomerCreditCardChargeRqTypeChoice {

    private CreditCardData creditCardData;
    private String track2Data;

    public void setCreditCardData(CreditCardData creditCardData) {
        this.creditCardData = creditCardData;
    }

    public void setTrack2Data(String track2Data) {
        this.track2Data = track2Data;
    }

    void writeTo(QbmsXmlWriter writer) {
        if (creditCardData != null) {
            creditCardData.writeTo(writer);
        }
        writer.element("Track2Data", track2Data);
    }
}
