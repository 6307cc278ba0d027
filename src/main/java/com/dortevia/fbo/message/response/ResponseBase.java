/*
 * Declares the status pair that every API response shares, and toXmlElement, the one method that
 * turns a response into XML. Subtypes such as LoginResponse add their own values.
 */
package com.dortevia.fbo.message.response;

import java.io.Serializable;

import org.jdom2.Element;

/**
 * One response of the XML/JSON API: its status code (an {@code FbiMessage} id, 1000 for success),
 * a status message, and the element it is written as inside the reply's FbiMsgsRs element.
 */
public interface ResponseBase extends Serializable {

    int getStatusCode();

    void setStatusCode(int statusCode);

    String getStatusMessage();

    void setStatusMessage(String statusMessage);

    /**
     * The response as an XML element named after it (e.g. LoginRs) that carries the status code
     * and, when set, the status message as attributes.
     */
    Element toXmlElement();
}
