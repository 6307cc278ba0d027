/*
 * Stand-in for com.peldatec.qbmscastor.QBMSXMLMsgsRs, one of the qbmsXML message objects of the
 * QuickBooks Merchant Service payment library, which no registry serves.
 */
package com.peldatec.qbmscastor;

import org.exolab.castor.xml.ValidationException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * The payment messages of a qbmsXML response, one answer per request in request order.
 */
public class QBMSXMLMsgsRs {

    private final List<QBMSXMLMsgsRsItem> qbmsxmlMsgsRsItemList = new ArrayList<>();

    /**
     * The answer at the index.
     *
     * @throws IndexOutOfBoundsException when there is none at the index
     */
    public QBMSXMLMsgsRsItem getQBMSXMLMsgsRsItem(int index) {
        return qbmsxmlMsgsRsItemList.get(index);
    }

    static QBMSXMLMsgsRs read(Element element) throws ValidationException {
        QBMSXMLMsgsRs msgsRs = new QBMSXMLMsgsRs();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                QBMSXMLMsgsRsItem item = QBMSXMLMsgsRsItem.read((Element) node);
                if (item != null) {
                    msgsRs.qbmsxmlMsgsRsItemList.add(item);
                }
            }
        }
        return msgsRs;
    }
}
