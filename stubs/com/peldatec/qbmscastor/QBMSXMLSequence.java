/*
 * Stand-in for com.peldatec.qbmscastor.QBMSXMLSequence, one of the qbmsXML message objects of the
 * QuickBooks Merchant Service payment library, which no registry serves.
 */
package com.peldatec.qbmscastor;

/**
 * The content of a qbmsXML request: the sign-on messages, then the payment messages.
 */
public class QBMSXMLSequence {

    private SignonMsgsRq signonMsgsRq;
    private QBMSXMLSequenceChoice qbmsxmlSequenceChoice;

    public void setSignonMsgsRq(SignonMsgsRq signonMsgsRq) {
        this.signonMsgsRq = signonMsgsRq;
    }

    public void setQBMSXMLSequenceChoice(QBMSXMLSequenceChoice qbmsxmlSequenceChoice) {
        this.qbmsxmlSequenceChoice = qbmsxmlSequenceChoice;
    }

    void writeTo(QbmsXmlWriter writer) {
        if (signonMsgsRq != null) {
            signonMsgsRq.writeTo(writer);
        }
        if (qbmsxmlSequenceChoice != null) {
            qbmsxmlSequenceChoice.writeTo(writer);
        }
    }
}
