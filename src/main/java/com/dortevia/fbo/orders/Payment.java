package com.dortevia.fbo.orders;

import com.peldatec.util.Money;

import java.io.Serializable;
import java.util.Date;

/**
 * A payment taken on a sales order, as imported and listed for clients.
 */
public interface Payment extends Serializable {

    String getSalesOrderNumber();

    void setSalesOrderNumber(String salesOrderNumber);

    Money getAmount();

    void setAmount(Money amount);

    String getPaymentMethod();

    void setPaymentMethod(String paymentMethod);

    Date getPaymentDate();

    void setPaymentDate(Date paymentDate);

    String getReference();

    void setReference(String reference);

    String getConfirmation();

    void setConfirmation(String confirmation);

    String getDepositAccountName();

    void setDepositAccountName(String depositAccountName);

    String getTransactionID();

    void setTransactionID(String transactionID);

    String getAuthorizationCode();

    void setAuthorizationCode(String authorizationCode);

    String getMerchantAccount();

    void setMerchantAccount(String merchantAccount);

    Date getExpirationDate();

    void setExpirationDate(Date expirationDate);

    String getInfo();

    void setInfo(String info);

    /** The exchange rate the payment was taken at; 0 or less when not given. */
    double getCurrencyRate();

    void setCurrencyRate(double currencyRate);
}
