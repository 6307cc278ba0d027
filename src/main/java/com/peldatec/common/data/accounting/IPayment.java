/*
 * Declares the accessors of a payment, extending IPosted: customer and address, receivable and
 * deposit accounts, date, amount and order total, payment method, memo, check and confirmation
 * numbers, getQbClass, and exchange rate. Only the order total, external transaction id, exchange
 * rate and payment type can be set through it.
 */
package com.peldatec.common.data.accounting;

import com.peldatec.util.Money;
import com.dortevia.fbdata.accounting.AsAccountFpo;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.sdk.constants.PaymentTypeConst;

import java.util.Date;

public interface IPayment extends IPosted
{
    public AddressFpo getCustomerAddress();

    public CustomerFpo getCustomerFpo();

    /**
     * Get the accounts receivable account
     *
     * @return the account
     */
    public AsAccountFpo getAccountsReceivable();

    public AsAccountFpo getDepositToAccount();

    public Date getDate();

    public Money getAmount();

    public Money getOrderTotal();

    public void setOrderTotal(Money orderTotal);

    /**
     * The payment method is exposed both as an int id and as a String.
     */
    public int getPaymentMethodID();

    public String getPaymentMethod();

    public String getMemo();

    public String getCheckNumber();

    public String getConfirmationNumber();

    public String getQbClass();

    public String getExtTxnID();

    public void setExtTxnID(String extTxnId);

    public double getExchangeRate();

    public void setExchangeRate(double exchangeRate);

    public PaymentTypeConst getPaymentType();

    public void setPaymentType(PaymentTypeConst paymentTypeConst);
}
