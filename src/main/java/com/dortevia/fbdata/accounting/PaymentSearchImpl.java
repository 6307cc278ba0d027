/*
 * Plain holder for one payment search row: each getter returns exactly the object its setter
 * stored, with no checks or copies.
 */
package com.dortevia.fbdata.accounting;

import com.dortevia.sdk.constants.PostStatusConst;
import com.peldatec.util.Money;

import java.util.Date;

/**
 * Built empty by its no-argument constructor and filled through the setters.
 */
public class PaymentSearchImpl implements PaymentSearch {

    private static final long serialVersionUID = 1L;

    private int id;

    /**
     * Starts at Money.ZERO so an unfilled row reads as zero; setAmount(null) still replaces it
     * with null.
     */
    private Money amount = Money.ZERO;

    private String customerName;

    /**
     * The same Date object the caller passed is kept, so changing that Date later changes this row
     * too.
     */
    private Date date;

    private String soNum;

    /**
     * Null until set, as are the string fields, so readers must allow for rows without a status.
     */
    private PostStatusConst status;

    private String methodName;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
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
    public String getCustomerName() {
        return customerName;
    }

    @Override
    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    @Override
    public Date getDate() {
        return date;
    }

    @Override
    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public String getSoNum() {
        return soNum;
    }

    @Override
    public void setSoNum(String soNum) {
        this.soNum = soNum;
    }

    @Override
    public PostStatusConst getStatus() {
        return status;
    }

    @Override
    public void setStatus(PostStatusConst status) {
        this.status = status;
    }

    @Override
    public String getMethodName() {
        return methodName;
    }

    @Override
    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }
}
