/*
 * Stand-in for com.peldatec.qbmscastor.QBMSXMLSequence2, one of the qbmsXML message objects of the
 * QuickBooks Merchant Service payment library, which no registry serves.
 */
package com.peldatec.qbmscastor;

import org.exolab.castor.xml.ValidationException;
import org.w3c.dom.Element;

/**
 * The content of a qbmsXML response: the sign-on answers, then the payment answers.
 */
public class QBMSXMLSequence2 {

    private SignonMsgsRs signonMsgsRs;
    private QBMSXMLMsgsRs qbmsxmlMsgsRs;

    public SignonMsgsRs getSignonMsgsRs() {
        return signonMsgsRs;
    }

    public QBMSXMLMsgsRs getQBMSXMLMsgsRs() {
        return qbmsxmlMsgsRs;
    }

    static QBMSXMLSequence2 read(Element root) throws ValidationException {
        Element signon = QbmsXmlReader.child(root, "SignonMsgsRs");
        if (signon == null) {
            throw new ValidationException("The response has no SignonMsgsRs");
        }
        QBMSXMLSequence2 sequence = new QBMSXMLSequence2();
        sequence.signonMsgsRs = SignonMsgsRs.read(signon);
        Element msgs = QbmsXmlReader.child(root, "QBMSXMLMsgsRs");
        if (msgs != null) {
            sequence.qbmsxmlMsgsRs = QBMSXMLMsgsRs.read(msgs);
        }
        return sequence;
    }
}
