/*
 * Holds the details of one payment as a mutable bean behind the IPayment interface: the accounts,
 * amounts, customer, method, posting state and external identifiers. Every getter returns its
 * field as stored, and every setter overwrites the field without checking or copying it. Callers
 * fill an instance field by field and then read it back through IPayment. String fields start
 * empty and both Money fields start at Money.ZERO, so they read as blank or zero rather than null
 * until a setter passes null. The account, customer, address, payment type and post references
 * start null.
 */
package com.peldatec.common.data.accounting;

import com.peldatec.util.Money;
import com.dortevia.fbdata.accounting.AsAccountFpo;
import com.dortevia.fbdata.accounting.PostFpo;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.sdk.constants.PaymentTypeConst;

import java.util.Date;

public class Payment implements IPayment {
    private AsAccountFpo      accountsReceivable;
    private AsAccountFpo      depositToAccount;
    /**
     * Starts at Money.ZERO so getAmount has a value before setAmount is called, but setAmount can
     * still replace it with null.
     */
    private Money             amount = Money.ZERO;
    private Money             orderTotal = Money.ZERO;

    private AddressFpo        address;                        // customer address
    private CustomerFpo       customerFpo;
    private String            memo = "";
    /**
     * Defaults to the time the object was built, and getDate hands out this same Date object, so
     * changing the returned Date changes the payment.
     */
    private Date              date   = new Date();
    /**
     * Stays at the Java default of 0 until setPaymentMethodID is called; it is set separately from
     * the paymentMethod text, so nothing here keeps the two consistent.
     */
    private int               paymentMethodID;
    private String            paymentMethod = "";
    private PaymentTypeConst  paymentType;
    private String            checkNumber = "";
    /**
     * False until setPosted(true) is called; postFpo is a separate field, and setting one does not
     * change the other.
     */
    private boolean           posted;
    private PostFpo          postFpo;
    private String            cardNumber = "";
    private Date              expDate;
    private String            confirmationNumber = "";
    private String            qbClass = "";
    private String extTxnID = "";
    /**
     * Zero by Java default until setExchangeRate is called, so a caller that multiplies by it
     * without setting it gets zero.
     */
    private double exchangeRate;

    /* (non-Javadoc)
     * @see com.peldatec.common.data.accounting.IPayment#getAccountsReceivable()
     */
    @Override
    public AsAccountFpo getAccountsReceivable() {
        return accountsReceivable;
    }

    public void setAccountsReceivable(AsAccountFpo accountsReceivable) {
        this.accountsReceivable = accountsReceivable;
    }

    /* (non-Javadoc)
     * @see com.peldatec.common.data.accounting.IPayment#getDepositToAccount()
     */
    @Override
    public AsAccountFpo getDepositToAccount() {
        return depositToAccount;
    }

    public void setDepositToAccount(AsAccountFpo depositToAccount) {
        this.depositToAccount = depositToAccount;
    }

    /* (non-Javadoc)
     * @see com.peldatec.common.data.accounting.IPayment#getAmount()
     */
    @Override
    public Money getAmount() {
        return amount;
    }

    /**
     * There is no null or sign check, so whatever Money is passed becomes the value getAmount
     * returns.
     */
    public void setAmount(Money amount) {
        this.amount = amount;
    }

    /* (non-Javadoc)
     * @see com.peldatec.common.data.accounting.IPayment#getOrderTotal()
     */
    @Override
    public Money getOrderTotal() {
        return orderTotal;
    }

    /* (non-Javadoc)
     * @see com.peldatec.common.data.accounting.IPayment#setOrderTotal(com.peldatec.util.Money)
     */
    @Override
    public void setOrderTotal(Money orderTotal) {
        this.orderTotal = orderTotal;
    }

    /* (non-Javadoc)
     * @see com.peldatec.common.data.accounting.IPayment#getCustomerAddress()
     */
    @Override
    public AddressFpo getCustomerAddress() {
        return address;
    }

    public void setCustomerAddress(AddressFpo address) {
        this.address = address;
    }

    /* (non-Javadoc)
     * @see com.peldatec.common.data.accounting.IPayment#getCustomerFpo()
     */
    @Override
    public CustomerFpo getCustomerFpo() {
        return customerFpo;
    }
    
    public void setCustomerFpo(CustomerFpo customerFpo) {
        this.customerFpo = customerFpo;
    }

    /* (non-Javadoc)
     * @see com.peldatec.common.data.accounting.IPayment#getDate()
     */
    @Override
    public Date getDate() {
        return date;
    }

    /**
     * Stores the caller's Date object itself, so later changes the caller makes to that object
     * show up in this payment.
     */
    public void setDate(Date date) {
        this.date = date;
    }

    /* (non-Javadoc)
     * @see com.peldatec.common.data.accounting.IPayment#getMemo()
     */
    @Override
    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    /* (non-Javadoc)
     * @see com.peldatec.common.data.accounting.IPayment#getPaymentMethodID()
     */
    @Override
    public int getPaymentMethodID() {
        return this.paymentMethodID;
    }

    public void setPaymentMethodID(int paymentMethodID) {
        this.paymentMethodID = paymentMethodID;
    }

    /* (non-Javadoc)
     * @see com.peldatec.common.data.accounting.IPayment#getPaymentMethod()
     */
    @Override
    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    /* (non-Javadoc)
     * @see com.peldatec.common.data.accounting.IPayment#getCheckNumber()
     */
    @Override
    public String getCheckNumber() {
        return checkNumber;
    }

    public void setCheckNumber(String checkNumber) {
        this.checkNumber = checkNumber;
    }

    /* (non-Javadoc)
     * @see com.peldatec.common.data.accounting.IPayment#isPosted()
     */
    @Override
    public boolean isPosted() {
        return posted;
    }

    /* (non-Javadoc)
     * @see com.peldatec.common.data.accounting.IPayment#setPosted(boolean)
     */
    @Override
    public void setPosted(boolean posted) {
        this.posted = posted;
    }

    public PostFpo getPostFpo() {
        return postFpo;
    }

    public void setPostFpo(PostFpo postFpo) {
        this.postFpo = postFpo;
    }

    /* (non-Javadoc)
     * @see com.peldatec.common.data.accounting.IPayment#getConfirmationNumber()
     */
    @Override
    public String getConfirmationNumber() {
        return confirmationNumber;
    }

    public void setConfirmationNumber(String confirmationNumber) {
        this.confirmationNumber = confirmationNumber;
    }

    /* (non-Javadoc)
     * @see com.peldatec.common.data.accounting.IPayment#getQbClass()
     */
    @Override
    public String getQbClass() {
        return qbClass;
    }

    public void setQbClass(String qbClass) {
        this.qbClass = qbClass;
    }

    @Override
    public String getExtTxnID() {
        return extTxnID;
    }

    @Override
    public void setExtTxnID( String setExtTxnID ) {
        this.extTxnID = setExtTxnID;
    }

    @Override
    public double getExchangeRate() {
        return exchangeRate;
    }

    @Override
    public void setExchangeRate( double exchangeRate ) {
        this.exchangeRate = exchangeRate;
    }

    @Override
    public PaymentTypeConst getPaymentType() {
        return paymentType;
    }

    @Override
    public void setPaymentType( PaymentTypeConst paymentType ) {
        this.paymentType = paymentType;
    }
}
