/*
 * Holds one row of a pick search result: the pick id, a scheduled date, and display strings for
 * number, priority, order type and number, and order value. Every value other than the id and the
 * date is a plain string, so nothing here parses or checks it.
 */
package com.dortevia.fbo.impl.picking;

import com.dortevia.fbo.picking.PickSearchItem;

import java.util.Date;

/**
 * The {@link PickSearchItem} held in plain fields; it travels to clients by serialization.
 */
public class PickSearchItemImpl implements PickSearchItem {

    /**
     * Fixed value, so serialized rows stay readable; changing it breaks deserialization of older
     * streams.
     */
    private static final long serialVersionUID = 1L;

    private int pickId;
    private String number;
    /**
     * Priority is a string here, unlike the numeric priority id on PickImpl.
     */
    private String priority;
    private Date dateScheduled;
    private String orderTypeNumber;
    /**
     * Held as a string, so a caller must parse it before sorting or summing.
     */
    private String orderValue;

    @Override
    public int getPickId() {
        return pickId;
    }

    @Override
    public void setPickId(int pickId) {
        this.pickId = pickId;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String getPriority() {
        return priority;
    }

    @Override
    public void setPriority(String priority) {
        this.priority = priority;
    }

    @Override
    public Date getDateScheduled() {
        return dateScheduled;
    }

    @Override
    public void setDateScheduled(Date dateScheduled) {
        this.dateScheduled = dateScheduled;
    }

    @Override
    public String getOrderTypeNumber() {
        return orderTypeNumber;
    }

    @Override
    public void setOrderTypeNumber(String orderTypeNumber) {
        this.orderTypeNumber = orderTypeNumber;
    }

    @Override
    public String getOrderValue() {
        return orderValue;
    }

    @Override
    public void setOrderValue(String orderValue) {
        this.orderValue = orderValue;
    }
}
