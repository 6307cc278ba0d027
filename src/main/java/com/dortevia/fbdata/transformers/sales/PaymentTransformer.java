/*
 * Holds one payment of a sales order, with amounts, currency rate, card details and timestamps, as
 * fifteen final fields filled by the constructor and read through plain getters. No value is
 * computed, checked or formatted here.
 */
package com.dortevia.fbdata.transformers.sales;

import com.peldatec.util.Money;

import java.io.Serializable;
import java.util.Date;

/**
 * A payment of a sales order with the name of its payment method.
 */
public class PaymentTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int soId;
    private final int userId;
    private final int paymentMethodId;
    private final String paymentMethodName;
    /**
     * amount and changeGiven are stored as separate Money values; nothing in the class subtracts
     * one from the other, so any net figure has to be worked out by the caller.
     */
    private final Money amount;
    private final Money changeGiven;
    /**
     * A binary double, so a rate such as 0.1 is held only approximately; it is stored and returned
     * without rounding.
     */
    private final double currencyRate;
    private final int depositToAccountId;
    private final String info;
    private final String confirmation;
    private final String transactionId;
    private final String authCode;
    private final String merchantActNum;
    /**
     * Both Date fields store the caller's object and the getters return it directly, so a change
     * made through that reference alters this payment too.
     */
    private final Date expDate;
    private final Date dateTime;

    /**
     * Fifteen positional arguments, many of them adjacent Strings (info, confirmation,
     * transactionId, authCode, merchantActNum), so a swap compiles and only shows up as misplaced
     * values.
     */
    public PaymentTransformer(int soId, int userId, int paymentMethodId, String paymentMethodName,
            Money amount, Money changeGiven, double currencyRate, int depositToAccountId, String info,
            String confirmation, String transactionId, String authCode, String merchantActNum, Date expDate,
            Date dateTime) {
        this.soId = soId;
        this.userId = userId;
        this.paymentMethodId = paymentMethodId;
        this.paymentMethodName = paymentMethodName;
        this.amount = amount;
        this.changeGiven = changeGiven;
        this.currencyRate = currencyRate;
        this.depositToAccountId = depositToAccountId;
        this.info = info;
        this.confirmation = confirmation;
        this.transactionId = transactionId;
        this.authCode = authCode;
        this.merchantActNum = merchantActNum;
        this.expDate = expDate;
        this.dateTime = dateTime;
    }

    public int getSoId() {
        return soId;
    }

    public int getUserId() {
        return userId;
    }

    public int getPaymentMethodId() {
        return paymentMethodId;
    }

    public String getPaymentMethodName() {
        return paymentMethodName;
    }

    public Money getAmount() {
        return amount;
    }

    public Money getChangeGiven() {
        return changeGiven;
    }

    public double getCurrencyRate() {
        return currencyRate;
    }

    public int getDepositToAccountId() {
        return depositToAccountId;
    }

    public String getInfo() {
        return info;
    }

    public String getConfirmation() {
        return confirmation;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getMerchantActNum() {
        return merchantActNum;
    }

    public Date getExpDate() {
        return expDate;
    }

    public Date getDateTime() {
        return dateTime;
    }
}
