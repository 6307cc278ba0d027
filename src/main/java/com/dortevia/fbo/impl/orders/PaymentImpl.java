/*
 * Holds one payment's details for clients. It is filled either field by field through the setters
 * or all at once from a stored POS transaction, and it does no arithmetic or lookups of its own.
 */
package com.dortevia.fbo.impl.orders;

import com.dortevia.fbdata.sales.PosTransactionFpo;
import com.dortevia.fbo.orders.Payment;
import com.peldatec.util.Money;

import java.util.Date;

/**
 * The {@link Payment} held in plain fields; it travels to clients by serialization.
 */
public class PaymentImpl implements Payment {

    private static final long serialVersionUID = 1L;

    private String salesOrderNumber;
    /**
     * After the no-argument constructor, amount, both dates and every string are null, so code
     * reading such a payment must allow for unset values.
     */
    private Money amount;
    private String paymentMethod;
    private Date paymentDate;
    private String reference;
    private String confirmation;
    private String depositAccountName;
    private String transactionID;
    private String authorizationCode;
    private String merchantAccount;
    private Date expirationDate;
    private String info;
    /**
     * currencyRate is a primitive double, so a missing rate cannot be told apart from a rate of
     * 0.0.
     */
    private double currencyRate;

    /**
     * Leaves every field unset so the setters can fill them one at a time.
     */
    public PaymentImpl() {
    }

    /**
     * The payment as it was stored: the transaction's amount, dates, reference (info),
     * confirmation, gateway ids and exchange rate, with the payment method and order given by
     * name and number.
     */
    public PaymentImpl(PosTransactionFpo posTransactionFpo, String paymentMethod, String salesOrderNumber) {
        // A null transaction makes the first getter call below throw NullPointerException.
        this.salesOrderNumber = salesOrderNumber;
        this.paymentMethod = paymentMethod;
        this.amount = posTransactionFpo.getAmount();
        this.paymentDate = posTransactionFpo.getDateTime();
        this.expirationDate = posTransactionFpo.getExpDate();
        // reference and info both take the transaction's info text, so they start equal; their
        // setters change them independently afterwards.
        this.reference = posTransactionFpo.getInfo();
        this.info = posTransactionFpo.getInfo();
        this.confirmation = posTransactionFpo.getConfirmation();
        this.transactionID = posTransactionFpo.getTransactionId();
        this.authorizationCode = posTransactionFpo.getAuthCode();
        // depositAccountName is not set from the transaction and stays null unless
        // setDepositAccountName is called.
        this.merchantAccount = posTransactionFpo.getMerchantActNum();
        this.currencyRate = posTransactionFpo.getCurrencyRate();
    }

    @Override
    public String getSalesOrderNumber() {
        return salesOrderNumber;
    }

    @Override
    public void setSalesOrderNumber(String salesOrderNumber) {
        this.salesOrderNumber = salesOrderNumber;
    }

    @Override
    public Money getAmount() {
        return amount;
    }

    @Override
    public void setAmount(Money amount) {
        this.amount = amount;
    }

    @Override
    public String getPaymentMethod() {
        return paymentMethod;
    }

    @Override
    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    @Override
    public Date getPaymentDate() {
        return paymentDate;
    }

    @Override
    public void setPaymentDate(Date paymentDate) {
        this.paymentDate = paymentDate;
    }

    @Override
    public String getReference() {
        return reference;
    }

    @Override
    public void setReference(String reference) {
        this.reference = reference;
    }

    @Override
    public String getConfirmation() {
        return confirmation;
    }

    @Override
    public void setConfirmation(String confirmation) {
        this.confirmation = confirmation;
    }

    @Override
    public String getDepositAccountName() {
        return depositAccountName;
    }

    @Override
    public void setDepositAccountName(String depositAccountName) {
        this.depositAccountName = depositAccountName;
    }

    @Override
    public String getTransactionID() {
        return transactionID;
    }

    @Override
    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    @Override
    public String getAuthorizationCode() {
        return authorizationCode;
    }

    @Override
    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    @Override
    public String getMerchantAccount() {
        return merchantAccount;
    }

    @Override
    public void setMerchantAccount(String merchantAccount) {
        this.merchantAccount = merchantAccount;
    }

    @Override
    public Date getExpirationDate() {
        return expirationDate;
    }

    @Override
    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    @Override
    public String getInfo() {
        return info;
    }

    @Override
    public void setInfo(String info) {
        this.info = info;
    }

    @Override
    public double getCurrencyRate() {
        return currencyRate;
    }

    @Override
    public void setCurrencyRate(double currencyRate) {
        this.currencyRate = currencyRate;
    }
}
