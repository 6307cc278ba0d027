/*
 * Implements ShipSearch as a mutable holder that is filled through its setters, with no validation
 * or derived values. Until set, the id is 0 and every other field is null, including dateShipped.
 * The Date fields are stored and returned by reference, so a caller that mutates either Date also
 * changes this row. The class does not override equals or hashCode, so equality is by identity.
 */
package com.dortevia.fbdata.warehouse;

import java.io.Serializable;
import java.util.Date;

/**
 * A shipment as listed in shipping searches.
 */
public class ShipSearchImpl implements ShipSearch, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The id is 0 until setId is called.
     */
    private int id;
    private String shipNum;
    private String orderType;
    private String orderNum;
    private String shipTo;
    private String shipToNum;
    /**
     * The Date is stored by reference, so a later change to the caller's Date object shows up
     * here.
     */
    private Date dateScheduled;
    /**
     * This stays null until set, so a reader must handle a row with no shipped date.
     */
    private Date dateShipped;
    private String carrier;
    private String carrierService;
    /**
     * The status is held as text rather than a constant, so comparisons against it are string
     * comparisons.
     */
    private String status;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getShipNum() {
        return shipNum;
    }

    @Override
    public void setShipNum(String shipNum) {
        this.shipNum = shipNum;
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
    public String getShipTo() {
        return shipTo;
    }

    @Override
    public void setShipTo(String shipTo) {
        this.shipTo = shipTo;
    }

    @Override
    public String getShipToNum() {
        return shipToNum;
    }

    @Override
    public void setShipToNum(String shipToNum) {
        this.shipToNum = shipToNum;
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
    public Date getDateShipped() {
        return dateShipped;
    }

    @Override
    public void setDateShipped(Date dateShipped) {
        this.dateShipped = dateShipped;
    }

    @Override
    public String getCarrier() {
        return carrier;
    }

    @Override
    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    @Override
    public String getCarrierService() {
        return carrierService;
    }

    @Override
    public void setCarrierService(String carrierService) {
        this.carrierService = carrierService;
    }

    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public void setStatus(String status) {
        this.status = status;
    }
}
