/*
 * Implements the row as plain mutable fields: each setter stores its argument unchanged and each
 * getter returns it, with no checks or conversions.
 */
package com.dortevia.fbdata.sales;

import com.peldatec.util.Quantity;

/**
 * A row of the list of open orders that still need a part.
 */
public class OrdersNeededOnSearchImpl implements OrdersNeededOnSearch {

    /**
     * Fixed serial version, so serialized rows stay readable while the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Only quantity has a starting value; every other field stays 0 or null until its setter runs,
     * so readers must allow for null strings.
     */
    private int id;
    private String orderNum;
    private String orderType;
    private Quantity quantity = Quantity.ZERO;
    private String uom;
    /**
     * Kept as text, so comparing two rows by this field compares strings and not points in time.
     */
    private String scheduledDate;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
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
    public String getOrderType() {
        return orderType;
    }

    @Override
    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    @Override
    public Quantity getQuantity() {
        return quantity;
    }

    @Override
    public void setQuantity(Quantity quantity) {
        this.quantity = quantity;
    }

    @Override
    public String getUom() {
        return uom;
    }

    @Override
    public void setUom(String uom) {
        this.uom = uom;
    }

    @Override
    public String getScheduledDate() {
        return scheduledDate;
    }

    @Override
    public void setScheduledDate(String scheduledDate) {
        this.scheduledDate = scheduledDate;
    }
}
