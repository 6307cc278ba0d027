/*
 * Stand-in for com.peldatec.qbmscastor.CustomerCreditCardTxnVoidRs, one of the qbmsXML message
 * objects of the QuickBooks Merchant Service payment library, which no registry serves.
 */
package com.peldatec.qbmscastor;

import org.exolab.castor.xml.ValidationException;
import org.w3c.dom.Element;

/**
 * The answer to the void of a card transaction.
 */
public class CustomerCreditCardTxnVoidRs extends QbmsResponse {

    private String creditCardTransID;

    public String getCreditCardTransID() {
        return creditCardTransID;
    }

    static CustomerCreditCardTxnVoidRs read(Element element) throws ValidationException {
        CustomerCreditCardTxnVoidRs response = new CustomerCreditCardTxnVoidRs();
        response.readStatus(element);
        response.creditCardTransID = QbmsXmlReader.text(element, "CreditCardTransID");
        return response;
    }
}
