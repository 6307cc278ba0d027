/*
 * Stand-in for com.peldatec.qbms.QBMSXMLRs of the QuickBooks Merchant Service payment library,
 * which no registry serves.
 */
package com.peldatec.qbms;

import com.peldatec.qbmscastor.QBMSXML;
import com.peldatec.qbmscastor.QBMSXMLMsgsRs;
import com.peldatec.qbmscastor.QBMSXMLMsgsRsItem;

/**
 * The answers of the merchant service to the payment messages of a request, one per request in
 * request order.
 */
public class QBMSXMLRs {

    private final QBMSXML qbmsxml;

    /**
     * The answers of a response document read from the merchant service.
     */
    public QBMSXMLRs(QBMSXML qbmsxml) {
        this.qbmsxml = qbmsxml;
    }

    /**
     * The answer to the request at the index.
     *
     * @throws IndexOutOfBoundsException when the response holds no answer there, as when the
     *                                   sign-on failed and no payment message was processed
     */
    public QBMSXMLMsgsRsItem getRsItem(int index) {
        QBMSXMLMsgsRs msgsRs = qbmsxml.getQBMSXMLSequence2() == null ? null
                : qbmsxml.getQBMSXMLSequence2().getQBMSXMLMsgsRs();
        if (msgsRs == null) {
            throw new IndexOutOfBoundsException("The response holds no payment messages");
        }
        return msgsRs.getQBMSXMLMsgsRsItem(index);
    }

    /**
     * The response document as qbmsXML text.
     */
    @Override
    public String toString() {
        return qbmsxml.toString();
    }
}
