/*
 * Stand-in for com.peldatec.qbmscastor.QBMSXMLMsgsRsItem, one of the qbmsXML message objects of the
 * QuickBooks Merchant Service payment library, which no registry serves.
 */
package com.peldatec.qbmscastor;

import org.exolab.castor.xml.ValidationException;
import org.w3c.dom.Element;

/**
 * One answer of the payment messages of a qbmsXML response; only the getter of the kind of request
 * it answers returns a value.
 */
public class QBMSXMLMsgsRsItem {

    private CustomerCreditCardChargeRs customerCreditCardChargeRs;
    private CustomerCreditCardAuthRs customerCreditCardAuthRs;
    private CustomerCreditCardCaptureRs customerCreditCardCaptureRs;
    private CustomerCreditCardRefundRs customerCreditCardRefundRs;
    private CustomerCreditCardTxnVoidRs customerCreditCardTxnVoidRs;

    public CustomerCreditCardChargeRs getCustomerCreditCardChargeRs() {
        return customerCreditCardChargeRs;
    }

    public CustomerCreditCardAuthRs getCustomerCreditCardAuthRs() {
        return customerCreditCardAuthRs;
    }

    public CustomerCreditCardCaptureRs getCustomerCreditCardCaptureRs() {
        return customerCreditCardCaptureRs;
    }

    public CustomerCreditCardRefundRs getCustomerCreditCardRefundRs() {
        return customerCreditCardRefundRs;
    }

    public CustomerCreditCardTxnVoidRs getCustomerCreditCardTxnVoidRs() {
        return customerCreditCardTxnVoidRs;
    }

    /**
     * Reads one answer element, or returns null for an element that answers none of the requests
     * above.
     */
    static QBMSXMLMsgsRsItem read(Element element) throws ValidationException {
        QBMSXMLMsgsRsItem item = new QBMSXMLMsgsRsItem();
        switch (element.getNodeName()) {
            case "CustomerCreditCardChargeRs":
                item.customerCreditCardChargeRs = CustomerCreditCardChargeRs.read(element);
                break;
            case "CustomerCreditCardAuthRs":
                item.customerCreditCardAuthRs = CustomerCreditCardAuthRs.read(element);
                break;
            case "CustomerCreditCardCaptureRs":
                item.customerCreditCardCaptureRs = CustomerCreditCardCaptureRs.read(element);
                break;
            case "CustomerCreditCardRefundRs":
                item.customerCreditCardRefundRs = CustomerCreditCardRefundRs.read(element);
                break;
            case "CustomerCreditCardTxnVoidRs":
                item.customerCreditCardTxnVoidRs = CustomerCreditCardTxnVoidRs.read(element);
                break;
            default:
                return null;
        }
        return item;
    }
}
