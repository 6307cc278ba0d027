/*
 * Holds every stored field of one shipping carton for its entity subclass. The carton points to
 * its shipment, order, carrier, package type and delivery confirmation by plain int ids with no
 * mapped relationships. Weights and sizes are Quantity values whose units sit in separate string
 * columns, and amounts are Money; all of these start at zero, so a new carton starts with zero
 * rather than null amounts. Accessors are plain field reads and writes with no checks.
 */
package com.dortevia.fbdata.shipping;

import com.dortevia.fbdata.FbEntity;
import com.dortevia.sdk.constants.integration.UPSPackageTypeConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

/**
 * The stored fields of a shipping carton (table shipcarton); ShipCartonFpo is the entity. This
 * class also serves the callers that still name the record ShipCartonFPO.
 */
@MappedSuperclass
public class ShipCartonFPO extends FbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * shipId and the other int ids default to 0 until set.
     */
    @Column(name = "shipId")
    private int shipId;

    @Column(name = "orderId")
    private int orderId;

    /**
     * Plain int, 0 until set; this class does not check it against orderId.
     */
    @Column(name = "orderTypeId")
    private int orderTypeId;

    /**
     * A carrier id of the carton's own, separate from the shipment's carrierId in ShipFPO; nothing
     * here keeps the two equal.
     */
    @Column(name = "carrierId")
    private int carrierId;

    /**
     * The carton's position within its shipment, set by the caller; nothing here assigns the next
     * number.
     */
    @Column(name = "cartonNum")
    private int cartonNum;

    /**
     * Up to 255 characters and null until set.
     */
    @Column(name = "trackingNum", length = 255)
    private String trackingNum;

    /**
     * Starts at Quantity.ZERO; its unit is kept in weightUOM.
     */
    @Column(name = "freightWeight")
    private Quantity freightWeight = Quantity.ZERO;

    /**
     * Free-text unit name, not checked against any unit table here.
     */
    @Column(name = "weightUOM", length = 30)
    private String weightUOM;

    /**
     * Both money fields start at Money.ZERO.
     */
    @Column(name = "freightAmount")
    private Money freightAmount = Money.ZERO;

    @Column(name = "insuredValue")
    private Money insuredValue = Money.ZERO;

    /**
     * The three dimensions start at Quantity.ZERO and share the unit in sizeUOM.
     */
    @Column(name = "len")
    private Quantity len = Quantity.ZERO;

    @Column(name = "width")
    private Quantity width = Quantity.ZERO;

    @Column(name = "height")
    private Quantity height = Quantity.ZERO;

    /**
     * Free-text unit for len, width and height.
     */
    @Column(name = "sizeUOM", length = 30)
    private String sizeUOM;

    /** A carton is a UPS package until another type is chosen, as LogicShipping saves it. */
    @Column(name = "packageTypeId")
    private int packageTypeId = UPSPackageTypeConst.PACKAGE.getId();

    /**
     * Defaults to 0 until a delivery confirmation is chosen.
     */
    @Column(name = "deliveryConfirmationId")
    private int deliveryConfirmationId;

    /**
     * Both handling flags start false.
     */
    @Column(name = "additionalHandling")
    private boolean additionalHandling;

    @Column(name = "shipperRelease")
    private boolean shipperRelease;

    /**
     * At most 20 characters and null until set.
     */
    @Column(name = "sscc", length = 20)
    private String sscc;

    /**
     * TIMESTAMP keeps the time of day, not just the date; null until set.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "dateCreated")
    private Date dateCreated;

    public int getShipId() {
        return shipId;
    }

    public void setShipId(int shipId) {
        this.shipId = shipId;
    }

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public int getOrderTypeId() {
        return orderTypeId;
    }

    public void setOrderTypeId(int orderTypeId) {
        this.orderTypeId = orderTypeId;
    }

    public int getCarrierId() {
        return carrierId;
    }

    public void setCarrierId(int carrierId) {
        this.carrierId = carrierId;
    }

    public int getCartonNum() {
        return cartonNum;
    }

    /**
     * Stores the number as given, with no range check.
     */
    public void setCartonNum(int cartonNum) {
        this.cartonNum = cartonNum;
    }

    public String getTrackingNum() {
        return trackingNum;
    }

    public void setTrackingNum(String trackingNum) {
        this.trackingNum = trackingNum;
    }

    public Quantity getFreightWeight() {
        return freightWeight;
    }

    /**
     * Accepts null, which replaces the zero default.
     */
    public void setFreightWeight(Quantity freightWeight) {
        this.freightWeight = freightWeight;
    }

    public String getWeightUOM() {
        return weightUOM;
    }

    public void setWeightUOM(String weightUOM) {
        this.weightUOM = weightUOM;
    }

    public Money getFreightAmount() {
        return freightAmount;
    }

    public void setFreightAmount(Money freightAmount) {
        this.freightAmount = freightAmount;
    }

    public Money getInsuredValue() {
        return insuredValue;
    }

    public void setInsuredValue(Money insuredValue) {
        this.insuredValue = insuredValue;
    }

    public Quantity getLen() {
        return len;
    }

    public void setLen(Quantity len) {
        this.len = len;
    }

    public Quantity getWidth() {
        return width;
    }

    public void setWidth(Quantity width) {
        this.width = width;
    }

    public Quantity getHeight() {
        return height;
    }

    public void setHeight(Quantity height) {
        this.height = height;
    }

    public String getSizeUOM() {
        return sizeUOM;
    }

    public void setSizeUOM(String sizeUOM) {
        this.sizeUOM = sizeUOM;
    }

    /**
     * On a new carton this returns the UPS package id until setPackageTypeId changes it.
     */
    public int getPackageTypeId() {
        return packageTypeId;
    }

    public void setPackageTypeId(int packageTypeId) {
        this.packageTypeId = packageTypeId;
    }

    public int getDeliveryConfirmationId() {
        return deliveryConfirmationId;
    }

    public void setDeliveryConfirmationId(int deliveryConfirmationId) {
        this.deliveryConfirmationId = deliveryConfirmationId;
    }

    public boolean isAdditionalHandling() {
        return additionalHandling;
    }

    public void setAdditionalHandling(boolean additionalHandling) {
        this.additionalHandling = additionalHandling;
    }

    public boolean isShipperRelease() {
        return shipperRelease;
    }

    public void setShipperRelease(boolean shipperRelease) {
        this.shipperRelease = shipperRelease;
    }

    public String getSscc() {
        return sscc;
    }

    public void setSscc(String sscc) {
        this.sscc = sscc;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }
}
