/*
 * Stand-in for com.peldatec.qbmscastor.QbmsResponse, one of the qbmsXML message objects of the
 * QuickBooks Merchant Service payment library, which no registry serves.
 */
package com.peldatec.qbmscastor;

import org.exolab.castor.xml.ValidationException;
import org.w3c.dom.Element;

/**
 * The status every qbmsXML response carries in its statusCode and statusMessage attributes: code 0
 * is success; any other code means the request was declined or failed.
 */
public abstract class QbmsResponse {

    private int statusCode;
    private String statusMessage;

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * Reads the status attributes of the response element.
     *
     * @throws ValidationException when the element has no numeric status code
     */
    void readStatus(Element element) throws ValidationException {
        String code = QbmsXmlReader.attribute(element, "statusCode");
        if (code == null) {
            throw new ValidationException(element.getNodeName() + " has no statusCode");
        }
        try {
            statusCode = Integer.parseInt(code.trim());
        } catch (NumberFormatException e) {
            throw new ValidationException(element.getNodeName() + " has a statusCode that is not a number: " + code, e);
        }
        statusMessage = QbmsXmlReader.attribute(element, "statusMessage");
    }
}
