/*
 * Stand-in for com.peldatec.qbmscastor.CustomerCreditCardAuthRs, one of the qbmsXML message objects
 * of the QuickBooks Merchant Service payment library, which no registry serves.
 */
package com.peldatec.qbmscastor;

import org.exolab.castor.xml.ValidationException;
import org.w3c.dom.Element;

/**
 * The answer to a card authorization.
 */
public class CustomerCreditCardAuthRs extends QbmsResponse {

    private String creditCardTransID;
    private String authorizationCode;

    public String getCreditCardTransID() {
        return creditCardTransID;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    static CustomerCreditCardAuthRs read(Element element) throws ValidationException {
        CustomerCreditCardAuthRs response = new CustomerCreditCardAuthRs();
        response.readStatus(element);
        response.creditCardTransID = QbmsXmlReader.text(element, "CreditCardTransID");
        response.authorizationCode = QbmsXmlReader.text(element, "AuthorizationCode");
        return response;
    }
}
