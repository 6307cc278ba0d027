/*
 * Holds one shipping carton: its ids and number, tracking and SSCC codes, freight, insured value,
 * size, carrier options and the items packed in it. Money and size fields start at zero and the
 * item list starts empty, so a new carton reads without nulls, and setShippingItems turns null
 * into an empty list, so the item list is never null. isNew and getGirth are derived from stored
 * fields on each call, and no field is kept in step with another.
 */
package com.dortevia.fbo.impl.shipping;

import com.dortevia.fbdata.integration.ShipUpsCartonDetailsFpo;
import com.dortevia.fbo.shipping.Carton;
import com.dortevia.fbo.shipping.ShippingItem;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * The {@link Carton} held in plain fields; it travels to clients by serialization.
 */
public class CartonImpl implements Carton {

    private static final long serialVersionUID = 1L;

    private int id;
    /**
     * The shipment this carton belongs to; the field is spelled shipId while its accessors use
     * ShipID.
     */
    private int shipId;
    private int cartonNumber;
    private String trackingNum;
    private String sscc;
    private Date dateCreated;
    private Money freightAmount = Money.ZERO;
    /**
     * Weight and its unit are stored separately and never converted here, and the same holds for
     * the size fields and sizeUOM.
     */
    private Quantity freightWeight = Quantity.ZERO;
    private String freightWeightUOM;
    private Money insuredValue = Money.ZERO;
    private Quantity len = Quantity.ZERO;
    private Quantity width = Quantity.ZERO;
    private Quantity height = Quantity.ZERO;
    private String sizeUOM;
    private int packageTypeId;
    private int deliveryConfirmationId;
    private boolean shipperRelease;
    private boolean additionalHandling;
    /**
     * Carrier-specific details, null until set.
     */
    private ShipUpsCartonDetailsFpo shipUPSCartonDetails;
    private ArrayList<ShippingItem> shippingItems = new ArrayList<>();

    @Override
    public int getID() {
        return id;
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    @Override
    public boolean isNew() {
        // An id of 0 or below means not yet saved: a freshly built carton with id 0 is new, while
        // one with id 17 is not.
        return id <= 0;
    }

    @Override
    public int getShipID() {
        return shipId;
    }

    @Override
    public void setShipID(int shipID) {
        this.shipId = shipID;
    }

    @Override
    public int getCartonNumber() {
        return cartonNumber;
    }

    @Override
    public void setCartonNumber(int cartonNumber) {
        this.cartonNumber = cartonNumber;
    }

    @Override
    public String getTrackingNum() {
        return trackingNum;
    }

    @Override
    public void setTrackingNum(String trackingNum) {
        this.trackingNum = trackingNum;
    }

    @Override
    public String getSSCC() {
        return sscc;
    }

    @Override
    public void setSSCC(String sscc) {
        this.sscc = sscc;
    }

    @Override
    public Date getDateCreated() {
        return dateCreated;
    }

    @Override
    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    @Override
    public Money getFreightAmount() {
        return freightAmount;
    }

    @Override
    public void setFreightAmount(Money freightAmount) {
        this.freightAmount = freightAmount;
    }

    @Override
    public Quantity getFreightWeight() {
        return freightWeight;
    }

    @Override
    public void setFreightWeight(Quantity freightWeight) {
        this.freightWeight = freightWeight;
    }

    @Override
    public String getFreightWeightUOM() {
        return freightWeightUOM;
    }

    @Override
    public void setFreightWeightUOM(String freightWeightUOM) {
        this.freightWeightUOM = freightWeightUOM;
    }

    @Override
    public Money getInsuredValue() {
        return insuredValue;
    }

    @Override
    public void setInsuredValue(Money insuredValue) {
        this.insuredValue = insuredValue;
    }

    @Override
    public Quantity getLen() {
        return len;
    }

    @Override
    public void setLen(Quantity len) {
        this.len = len;
    }

    @Override
    public Quantity getWidth() {
        return width;
    }

    @Override
    public void setWidth(Quantity width) {
        this.width = width;
    }

    @Override
    public Quantity getHeight() {
        return height;
    }

    @Override
    public void setHeight(Quantity height) {
        this.height = height;
    }

    @Override
    public String getSizeUOM() {
        return sizeUOM;
    }

    @Override
    public void setSizeUOM(String sizeUOM) {
        this.sizeUOM = sizeUOM;
    }

    /**
     * The longest side is the carton's length; the girth goes around the other two, e.g. 2 × (10 +
     * 6) = 32 for a 20 × 10 × 6 carton. A missing side counts as 0.
     */
    @Override
    public Quantity getGirth() {
        // Nulls are replaced before sorting, so a null side cannot break the sort; with len null,
        // width 10 and height 6 the sides become 0, 6, 10 and the girth 2 × (0 + 6) = 12.
        Quantity[] sides = {orZero(len), orZero(width), orZero(height)};
        // Sorts ascending by Quantity's natural order, so the first two entries are the two
        // shortest sides whichever field holds the longest: 4, 12, 8 becomes 4, 8, 12, giving a
        // girth of 2 × (4 + 8) = 24.
        Arrays.sort(sides);
        // No unit conversion happens, so the result is in whatever unit sizeUOM names.
        return sides[0].add(sides[1]).multiply(2);
    }

    /**
     * Used only by getGirth; it never changes the stored fields.
     */
    private static Quantity orZero(Quantity quantity) {
        return quantity == null ? Quantity.ZERO : quantity;
    }

    @Override
    public int getPackageTypeID() {
        return packageTypeId;
    }

    @Override
    public void setPackageTypeID(int packageTypeID) {
        this.packageTypeId = packageTypeID;
    }

    @Override
    public int getDeliveryConfirmationID() {
        return deliveryConfirmationId;
    }

    @Override
    public void setDeliveryConfirmationID(int deliveryConfirmationID) {
        this.deliveryConfirmationId = deliveryConfirmationID;
    }

    @Override
    public boolean isShipperRelease() {
        return shipperRelease;
    }

    @Override
    public void setShipperRelease(boolean shipperRelease) {
        this.shipperRelease = shipperRelease;
    }

    @Override
    public boolean isAdditionalHandling() {
        return additionalHandling;
    }

    @Override
    public void setAdditionalHandling(boolean additionalHandling) {
        this.additionalHandling = additionalHandling;
    }

    @Override
    public ShipUpsCartonDetailsFpo getShipUPSCartonDetails() {
        return shipUPSCartonDetails;
    }

    @Override
    public void setShipUPSCartonDetails(ShipUpsCartonDetailsFpo shipUPSCartonDetails) {
        this.shipUPSCartonDetails = shipUPSCartonDetails;
    }

    @Override
    public ArrayList<ShippingItem> getShippingItems() {
        return shippingItems;
    }

    @Override
    public void setShippingItems(ArrayList<ShippingItem> shippingItems) {
        // Keeps the item list non-null; a list that is given is stored by reference, not copied.
        this.shippingItems = shippingItems == null ? new ArrayList<>() : shippingItems;
    }
}
