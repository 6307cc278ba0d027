/*
 * Stand-in for com.peldatec.qbmscastor.SignonMsgsRs, one of the qbmsXML message objects of the
 * QuickBooks Merchant Service payment library, which no registry serves.
 */
package com.peldatec.qbmscastor;

import org.exolab.castor.xml.ValidationException;
import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * The sign-on messages of a qbmsXML response.
 */
public class SignonMsgsRs {

    private final List<SignonMsgsRsItem> signonMsgsRsItemList = new ArrayList<>();

    /**
     * The sign-on answer at the index.
     *
     * @throws IndexOutOfBoundsException when there is none at the index
     */
    public SignonMsgsRsItem getSignonMsgsRsItem(int index) {
        return signonMsgsRsItemList.get(index);
    }

    static SignonMsgsRs read(Element element) throws ValidationException {
        SignonMsgsRs signonMsgsRs = new SignonMsgsRs();
        for (Element desktop : QbmsXmlReader.children(element, "SignonDesktopRs")) {
            signonMsgsRs.signonMsgsRsItemList.add(new SignonMsgsRsItem(SignonDesktopRs.read(desktop)));
        }
        return signonMsgsRs;
    }
}
