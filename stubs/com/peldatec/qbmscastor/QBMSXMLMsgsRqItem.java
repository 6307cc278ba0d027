/*
 * Stand-in for com.peldatec.qbmscastor.QBMSXMLMsgsRqItem, one of the qbmsXML message objects of the
 * QuickBooks Merchant Service payment library, which no registry serves.
 */
package com.peldatec.qbmscastor;

/**
 * One request of the payment messages: a charge, an authorization, a capture, a refund or a void.
 */
public class QBMSXMLMsgsRqItem {

    private CustomerCreditCardChargeRq customerCreditCardChargeRq;
    private CustomerCreditCardAuthRq customerCreditCardAuthRq;
    private CustomerCreditCardCaptureRq customerCreditCardCaptureRq;
    private CustomerCreditCardRefundRq customerCreditCardRefundRq;
    private CustomerCreditCardTxnVoidRq customerCreditCardTxnVoidRq;

    public void setCustomerCreditCardChargeRq(CustomerCreditCardChargeRq customerCreditCardChargeRq) {
        this.customerCreditCardChargeRq = customerCreditCardChargeRq;
    }

    public void setCustomerCreditCardAuthRq(CustomerCreditCardAuthRq customerCreditCardAuthRq) {
        this.customerCreditCardAuthRq = customerCreditCardAuthRq;
    }

    public void setCustomerCreditCardCaptureRq(CustomerCreditCardCaptureRq customerCreditCardCaptureRq) {
        this.customerCreditCardCaptureRq = customerCreditCardCaptureRq;
    }

    public void setCustomerCreditCardRefundRq(CustomerCreditCardRefundRq customerCreditCardRefundRq) {
        this.customerCreditCardRefundRq = customerCreditCardRefundRq;
    }

    public void setCustomerCreditCardTxnVoidRq(CustomerCreditCardTxnVoidRq customerCreditCardTxnVoidRq) {
        this.customerCreditCardTxnVoidRq = customerCreditCardTxnVoidRq;
    }

    void writeTo(QbmsXmlWriter writer) {
        if (customerCreditCardChargeRq != null) {
            customerCreditCardChargeRq.writeTo(writer);
        }
        if (customerCreditCardAuthRq != null) {
            customerCreditCardAuthRq.writeTo(writer);
        }
        if (customerCreditCardCaptureRq != null) {
            customerCreditCardCaptureRq.writeTo(writer);
        }
        if (customerCreditCardRefundRq != null) {
            customerCreditCardRefundRq.writeTo(writer);
        }
        if (customerCreditCardTxnVoidRq != null) {
            customerCreditCardTxnVoidRq.writeTo(writer);
        }
    }
}
