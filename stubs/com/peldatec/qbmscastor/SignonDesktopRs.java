/*
 * Stand-in for com.peldatec.qbmscastor.SignonDesktopRs, one of the qbmsXML message objects of the
 * QuickBooks Merchant Service payment library, which no registry serves.
 */
package com.peldatec.qbmscastor;

import org.exolab.castor.xml.ValidationException;
import org.w3c.dom.Element;

/**
 * The answer to the sign-on of a desktop application. Status codes of 2000 and above mean the
 * sign-on was refused (for example an expired connection ticket).
 */
public class SignonDesktopRs extends QbmsResponse {

    static SignonDesktopRs read(Element element) throws ValidationException {
        SignonDesktopRs response = new SignonDesktopRs();
        response.readStatus(element);
        return response;
    }
}
