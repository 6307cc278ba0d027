/*
 * Stand-in for com.peldatec.qbmscastor.QBMSXMLMsgsRq, one of the qbmsXML message objects of the
 * QuickBooks Merchant Service payment library, which no registry serves.
 */
package com.peldatec.qbmscastor;

import java.util.ArrayList;
import java.util.List;

/**
 * The payment messages of a qbmsXML request, in the order the merchant service processes them.
 */
public class QBMSXMLMsgsRq {

    private final List<QBMSXMLMsgsRqItem> qbmsxmlMsgsRqItemList = new ArrayList<>();

    public void addQBMSXMLMsgsRqItem(QBMSXMLMsgsRqItem item) {
        qbmsxmlMsgsRqItemList.add(item);
    }

    public void removeAllQBMSXMLMsgsRqItem() {
        qbmsxmlMsgsRqItemList.clear();
    }

    void writeTo(QbmsXmlWriter writer) {
        writer.start("QBMSXMLMsgsRq");
        for (QBMSXMLMsgsRqItem item : qbmsxmlMsgsRqItemList) {
            item.writeTo(writer);
        }
        writer.end("QBMSXMLMsgsRq");
    }
}
