/*
 * Stand-in for com.peldatec.qbmscastor.CustomerCreditCardRefundRs, one of the qbmsXML message
 * objects of the QuickBooks Merchant Service payment library, which no registry serves.
 */
package com.peldatec.qbmscastor;

import org.exolab.castor.xml.ValidationException;
import org.w3c.dom.Element;

/**
 * The answer to a card refund.
 */
public class CustomerCreditCardRefundRs extends QbmsResponse {

    private String creditCardTransID;
    private String merchantAccountNumber;
    private String reconBatchID;
    private String paymentGroupingCode;
    private String paymentStatus;
    private String txnAuthorizationTime;
    private String txnAuthorizationStamp;

    public String getCreditCardTransID() {
        return creditCardTransID;
    }

    public String getMerchantAccountNumber() {
        return merchantAccountNumber;
    }

    public String getReconBatchID() {
        return reconBatchID;
    }

    public String getPaymentGroupingCode() {
        return paymentGroupingCode;
    }

    public String getPaymentStatus() {
        return paymentStatus;
    }

    public String getTxnAuthorizationTime() {
        return txnAuthorizationTime;
    }

    public String getTxnAuthorizationStamp() {
        return txnAuthorizationStamp;
    }

    static CustomerCreditCardRefundRs read(Element element) throws ValidationException {
        CustomerCreditCardRefundRs response = new CustomerCreditCardRefundRs();
        response.readStatus(element);
        response.creditCardTransID = QbmsXmlReader.text(element, "CreditCardTransID");
        response.merchantAccountNumber = QbmsXmlReader.text(element, "MerchantAccountNumber");
        response.reconBatchID = QbmsXmlReader.text(element, "ReconBatchID");
        response.paymentGroupingCode = QbmsXmlReader.text(element, "PaymentGroupingCode");
        response.paymentStatus = QbmsXmlReader.text(element, "PaymentStatus");
        response.txnAuthorizationTime = QbmsXmlReader.text(element, "TxnAuthorizationTime");
        response.txnAuthorizationStamp = QbmsXmlReader.text(element, "TxnAuthorizationStamp");
        return response;
    }
}
