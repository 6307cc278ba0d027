/*
 * Implements ReceivingSearch as a mutable holder that is filled through its setters and read back
 * through its getters, with no checks. Until set, the id is 0 and the texts are null. The class
 * does not override equals or hashCode, so equality is by identity.
 */
package com.dortevia.fbdata.warehouse;

import java.io.Serializable;

/**
 * A receipt as listed in receiving searches.
 */
public class ReceivingSearchImpl implements ReceivingSearch, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The id is 0 until setId is called.
     */
    private int id;
    /**
     * The order type is held as text, so a filter on it compares strings rather than ids.
     */
    private String orderType;
    private String orderNum;
    private String receiptStatus;
    private String vendorName;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getOrderType() {
        return orderType;
    }

    @Override
    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    @Override
    public String getOrderNum() {
        return orderNum;
    }

    @Override
    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }

    @Override
    public String getReceiptStatus() {
        return receiptStatus;
    }

    @Override
    public void setReceiptStatus(String receiptStatus) {
        this.receiptStatus = receiptStatus;
    }

    @Override
    public String getVendorName() {
        return vendorName;
    }

    @Override
    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }
}
