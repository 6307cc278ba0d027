/*
 * Holds the stored columns of a sales order payment as a JPA mapped superclass, whose fields go
 * into the table of the subclass entity. The sales order, user, payment method and deposit account
 * are int ids and not JPA relations. setDefaultValues is the only method with logic: it stamps the
 * current time and resets the rate and both money fields. Calling it on a payment that already has
 * an amount therefore wipes that amount. The text fields start as empty strings and not as null.
 */
package com.dortevia.fbdata.sales;

import com.dortevia.fbdata.FbEntity;
import com.peldatec.util.Money;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

/**
 * The stored fields of a sales order payment (table postransaction); PosTransactionFpo is the
 * entity. This class also serves the callers that still name the record POSTransactionFPO.
 */
@MappedSuperclass
public class POSTransactionFPO extends FbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Id of the sales order the payment belongs to; a plain int, so it is 0 until set and is never
     * checked here.
     */
    @Column(name = "soId")
    private int soId;

    @Column(name = "userId")
    private int userId;

    @Column(name = "paymentMethodId")
    private int paymentMethodId;

    @Column(name = "amount")
    private Money amount = Money.ZERO;

    /**
     * Kept as its own column beside amount, and nothing here subtracts one from the other.
     */
    @Column(name = "changeGiven")
    private Money changeGiven = Money.ZERO;

    /**
     * Starts at 1, the same rate setDefaultValues restores. As a double it holds binary
     * floating-point values, not Money.
     */
    @Column(name = "currencyRate")
    private double currencyRate = 1;

    @Column(name = "depositToAccountId")
    private int depositToAccountId;

    /** What the user sees of the payment (check number, card type and last four digits ...). */
    @Column(name = "info", length = 255)
    private String info = "";

    /**
     * Like info, these text columns start as empty strings and are declared 255 characters long;
     * the setters store whatever they are given, null included.
     */
    @Column(name = "confirmation", length = 255)
    private String confirmation = "";

    @Column(name = "transactionId", length = 255)
    private String transactionId = "";

    @Column(name = "authCode", length = 255)
    private String authCode = "";

    @Column(name = "merchantActNum", length = 255)
    private String merchantActNum = "";

    /**
     * Stored as a full timestamp and null until set; setDefaultValues leaves it untouched.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "expDate")
    private Date expDate;

    /**
     * Stays null until setDefaultValues or setDateTime fills it.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "dateTime")
    private Date dateTime;

    /**
     * Sets the values of a new payment: taken now, in the home currency.
     */
    public void setDefaultValues() {
        // Takes the JVM clock at the moment of the call, not at the moment the row is saved.
        dateTime = new Date();
        // Resetting the rate to 1 discards any rate set earlier, so setDefaultValues has to run
        // before the rate, amount and change are filled in.
        currencyRate = 1;
        amount = Money.ZERO;
        changeGiven = Money.ZERO;
    }

    public int getSoId() {
        return soId;
    }

    public void setSoId(int soId) {
        this.soId = soId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getPaymentMethodId() {
        return paymentMethodId;
    }

    public void setPaymentMethodId(int paymentMethodId) {
        this.paymentMethodId = paymentMethodId;
    }

    public Money getAmount() {
        return amount;
    }

    public void setAmount(Money amount) {
        this.amount = amount;
    }

    public Money getChangeGiven() {
        return changeGiven;
    }

    public void setChangeGiven(Money changeGiven) {
        this.changeGiven = changeGiven;
    }

    public double getCurrencyRate() {
        return currencyRate;
    }

    public void setCurrencyRate(double currencyRate) {
        this.currencyRate = currencyRate;
    }

    public int getDepositToAccountId() {
        return depositToAccountId;
    }

    public void setDepositToAccountId(int depositToAccountId) {
        this.depositToAccountId = depositToAccountId;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getConfirmation() {
        return confirmation;
    }

    public void setConfirmation(String confirmation) {
        this.confirmation = confirmation;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getMerchantActNum() {
        return merchantActNum;
    }

    public void setMerchantActNum(String merchantActNum) {
        this.merchantActNum = merchantActNum;
    }

    public Date getExpDate() {
        return expDate;
    }

    public void setExpDate(Date expDate) {
        this.expDate = expDate;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }
}
