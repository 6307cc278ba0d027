/*
 * Stand-in for com.peldatec.qbmscastor.QBMSXMLSequenceChoice, one of the qbmsXML message objects of
 * the QuickBooks Merchant Service payment library, which no registry serves.
 */
package com.peldatec.qbmscastor;

/**
 * The messages that follow the sign-on of a qbmsXML request: the payment messages.
 */
public class QBMSXMLSequenceChoice {

    private QBMSXMLMsgsRq qbmsxmlMsgsRq;

    public void setQBMSXMLMsgsRq(QBMSXMLMsgsRq qbmsxmlMsgsRq) {
        this.qbmsxmlMsgsRq = qbmsxmlMsgsRq;
    }

    void writeTo(QbmsXmlWriter writer) {
        if (qbmsxmlMsgsRq != null) {
            qbmsxmlMsgsRq.writeTo(writer);
        }
    }
}
