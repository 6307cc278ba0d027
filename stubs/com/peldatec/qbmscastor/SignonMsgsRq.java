/*
 * Stand-in for com.peldatec.qbmscastor.SignonMsgsRq, one of the qbmsXML message objects of the
 * QuickBooks Merchant Service payment library, which no registry serves.
 */
package com.peldatec.qbmscastor;

import java.util.ArrayList;
import java.util.List;

/**
 * The sign-on messages of a qbmsXML request.
 */
public class SignonMsgsRq {

    private final List<SignonMsgsRqItem> signonMsgsRqItemList = new ArrayList<>();

    public void addSignonMsgsRqItem(SignonMsgsRqItem signonMsgsRqItem) {
        signonMsgsRqItemList.add(signonMsgsRqItem);
    }

    void writeTo(QbmsXmlWriter writer) {
        writer.start("SignonMsgsRq");
        for (SignonMsgsRqItem item : signonMsgsRqItemList) {
            item.writeTo(writer);
        }
        writer.end("SignonMsgsRq");
    }
}
