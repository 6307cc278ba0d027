/*
 * Holds one row of a shipment search result as a serializable bean: the shipment's id and number,
 * its order, carrier and service, scheduled and shipped dates, ship-to name and number, and
 * status. Apart from the id and the dates every value is text, so rows can be shown as they
 * arrive, and setters overwrite fields without checks.
 */
package com.dortevia.fbo.impl.shipping;

import com.dortevia.fbo.shipping.ShipSearchItem;

import java.util.Date;

/**
 * The {@link ShipSearchItem} held in plain fields; it travels to clients by serialization.
 */
public class ShipSearchItemImpl implements ShipSearchItem {

    private static final long serialVersionUID = 1L;

    /**
     * The only numeric key, 0 until set.
     */
    private int id;
    private String shipNum;
    private String orderNum;
    private String orderType;
    private String carrier;
    private String carrierService;
    /**
     * Both dates start null and are stored by reference, so a caller who changes a Date later
     * changes the row too.
     */
    private Date dateScheduled;
    private Date dateShipped;
    /**
     * shipTo and shipToNum are separate text fields, and neither is derived from the other.
     */
    private String shipTo;
    private String shipToNum;
    /**
     * Status is the text form, unlike the numeric status id in ShipNowOrder.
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
    public String getStatus() {
        return status;
    }

    @Override
    public void setStatus(String status) {
        this.status = status;
    }
}
