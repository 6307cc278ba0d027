/*
 * Stand-in for com.peldatec.qbms.QBMSXMLRq of the QuickBooks Merchant Service payment library,
 * which no registry serves.
 */
package com.peldatec.qbms;

import com.peldatec.qbmscastor.CustomerCreditCardAuthRq;
import com.peldatec.qbmscastor.CustomerCreditCardCaptureRq;
import com.peldatec.qbmscastor.CustomerCreditCardChargeRq;
import com.peldatec.qbmscastor.CustomerCreditCardRefundRq;
import com.peldatec.qbmscastor.CustomerCreditCardTxnVoidRq;
import com.peldatec.qbmscastor.QBMSXMLMsgsRq;
import com.peldatec.qbmscastor.QBMSXMLMsgsRqItem;

/**
 * The payment messages of a request to the merchant service. Each append adds a new, empty request
 * after those already added and returns it for filling.
 */
public class QBMSXMLRq {

    /**
     * The payment messages, placed into the request document by the sender.
     */
    public QBMSXMLMsgsRq msgsRq = new QBMSXMLMsgsRq();

    public CustomerCreditCardChargeRq appendCustomerCreditCardChargeRq() {
        CustomerCreditCardChargeRq request = new CustomerCreditCardChargeRq();
        QBMSXMLMsgsRqItem item = new QBMSXMLMsgsRqItem();
        item.setCustomerCreditCardChargeRq(request);
        msgsRq.addQBMSXMLMsgsRqItem(item);
        return request;
    }

    public CustomerCreditCardAuthRq appendCustomerCreditCardAuthRq() {
        CustomerCreditCardAuthRq request = new CustomerCreditCardAuthRq();
        QBMSXMLMsgsRqItem item = new QBMSXMLMsgsRqItem();
        item.setCustomerCreditCardAuthRq(request);
        msgsRq.addQBMSXMLMsgsRqItem(item);
        return request;
    }

    public CustomerCreditCardCaptureRq appendCustomerCreditCardCaptureRq() {
        CustomerCreditCardCaptureRq request = new CustomerCreditCardCaptureRq();
        QBMSXMLMsgsRqItem item = new QBMSXMLMsgsRqItem();
        item.setCustomerCreditCardCaptureRq(request);
        msgsRq.addQBMSXMLMsgsRqItem(item);
        return request;
    }

    public CustomerCreditCardRefundRq appendCustomerCreditCardRefundRq() {
        CustomerCreditCardRefundRq request = new CustomerCreditCardRefundRq();
        QBMSXMLMsgsRqItem item = new QBMSXMLMsgsRqItem();
        item.setCustomerCreditCardRefundRq(request);
        msgsRq.addQBMSXMLMsgsRqItem(item);
        return request;
    }

    public CustomerCreditCardTxnVoidRq appendCustomerCreditCardTxnVoidRq() {
        CustomerCreditCardTxnVoidRq request = new CustomerCreditCardTxnVoidRq();
        QBMSXMLMsgsRqItem item = new QBMSXMLMsgsRqItem();
        item.setCustomerCreditCardTxnVoidRq(request);
        msgsRq.addQBMSXMLMsgsRqItem(item);
        return request;
    }

    /**
     * Removes every request, so the object can carry no charge into a later send.
     */
    public void clearRequests() {
        msgsRq.removeAllQBMSXMLMsgsRqItem();
    }
}
