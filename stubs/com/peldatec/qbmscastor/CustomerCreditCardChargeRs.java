/*
 * Stand-in for com.peldatec.qbmscastor.CustomerCreditCardChargeRs, one of the qbmsXML message
 * objects of the QuickBooks Merchant Service payment library, which no registry serves.
 */
package com.peldatec.qbmscastor;

import org.exolab.castor.xml.ValidationException;
import org.w3c.dom.Element;

/**
 * The answer to a card charge.
 */
public class CustomerCreditCardChargeRs extends QbmsResponse {

    private String creditCardTransID;
    private String authorizationCode;
    private String merchantAccountNumber;
    private String reconBatchID;
    private String paymentGroupingCode;
    private String paymentStatus;
    private String txnAuthorizationTime;
    private String txnAuthorizationStamp;

    public String getCreditCardTransID() {
        return creditCardTransID;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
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

    static CustomerCreditCardChargeRs read(Element element) throws ValidationException {
        CustomerCreditCardChargeRs response = new CustomerCreditCardChargeRs();
        response.readStatus(element);
        response.creditCardTransID = QbmsXmlReader.text(element, "CreditCardTransID");
        response.authorizationCode = QbmsXmlReader.text(element, "AuthorizationCode");
        response.merchantAccountNumber = QbmsXmlReader.text(element, "MerchantAccountNumber");
        response.reconBatchID = QbmsXmlReader.text(element, "ReconBatchID");
        response.paymentGroupingCode = QbmsXmlReader.text(element, "PaymentGroupingCode");
        response.paymentStatus = QbmsXmlReader.text(element, "PaymentStatus");
        response.txnAuthorizationTime = QbmsXmlReader.text(element, "TxnAuthorizationTime");
        response.txnAuthorizationStamp = QbmsXmlReader.text(element, "TxnAuthorizationStamp");
        return response;
    }
}
