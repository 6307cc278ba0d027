/*
 * Holds one purchase order as a mutable value object: a header of vendor, remit-to and ship-to
 * text, terms, currency and lifecycle dates, plus a list of line items. Every accessor reads or
 * writes one private field directly, with no checks, conversion or derived values, so whatever a
 * caller stores comes back unchanged, nulls included. The only logic is in addPurchaseOrderItem,
 * which still works after setPurchaseOrderItems has set the list to null. Instances carry no
 * synchronization, so concurrent writers need outside locking.
 */
package com.dortevia.fbo.impl.orders;

import com.dortevia.fbo.orders.PurchaseOrder;
import com.dortevia.fbo.orders.PurchaseOrderItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The {@link PurchaseOrder} held in plain fields; it travels to clients by serialization.
 */
public class PurchaseOrderImpl implements PurchaseOrder {

    /**
     * Java serialization compares this number between the writing and the reading side. If the two
     * sides' classes carry different numbers, reading fails with InvalidClassException, so change
     * it only together with every peer that exchanges these objects.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Default serialization matches fields by name and type, so renaming or retyping any field
     * below breaks exchange with a peer whose class still has the previous one. Primitive fields
     * start at 0 or false, so an unset id reads as 0 and cannot be told apart from an id set to 0.
     */
    private int id;
    private String number;
    private int status;
    private String vendorName;
    private String vendorContact;
    private String vendorSONum;
    private String buyer;
    private String carrier;
    private String fOB;
    /**
     * Held as an int code, unlike the text terms beside it; any int is stored as given, without a
     * range check.
     */
    private int shippingTerms;
    private String paymentTerms;
    private String qBClass;
    private String locationGroup;
    private String note;
    private String remitToName;
    private String remitToAddress;
    private String remitToCity;
    private String remitToState;
    private String remitToZip;
    private String remitToCountry;
    private String deliverToName;
    private String shipToName;
    private String shipToAddress;
    private String shipToCity;
    private String shipToState;
    private String shipToZip;
    private String shipToCountry;
    private String currencyName;
    /**
     * A boxed Double, so null is a possible value here, unlike the primitive fields. Unboxing the
     * getter's result into a double throws NullPointerException when no rate was set.
     */
    private Double currencyRate;
    private boolean costIsHomeCurrency;
    /**
     * The setters keep the caller's Date object and the getters hand back that same object, so
     * calling setTime on either side changes this order's date. Nothing here checks that the dates
     * run in any order, for example created before issued.
     */
    private Date dateCreated;
    private Date dateIssued;
    private Date dateConfirmed;
    private Date dateFirstShip;
    private Date dateCompleted;
    /**
     * Starts as an empty ArrayList so a new order can take items at once; it can still become null
     * through setPurchaseOrderItems.
     */
    private List<PurchaseOrderItem> purchaseOrderItems = new ArrayList<>();

    @Override
    public int getID() {
        return id;
    }

    @Override
    public void setID(int id) {
        this.id = id;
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
    public int getStatus() {
        return status;
    }

    @Override
    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String getVendorName() {
        return vendorName;
    }

    @Override
    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    @Override
    public String getVendorContact() {
        return vendorContact;
    }

    @Override
    public void setVendorContact(String vendorContact) {
        this.vendorContact = vendorContact;
    }

    @Override
    public String getVendorSONum() {
        return vendorSONum;
    }

    @Override
    public void setVendorSONum(String vendorSONum) {
        this.vendorSONum = vendorSONum;
    }

    @Override
    public String getBuyer() {
        return buyer;
    }

    @Override
    public void setBuyer(String buyer) {
        this.buyer = buyer;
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
    public String getFOB() {
        return fOB;
    }

    @Override
    public void setFOB(String fOB) {
        this.fOB = fOB;
    }

    @Override
    public int getShippingTerms() {
        return shippingTerms;
    }

    @Override
    public void setShippingTerms(int shippingTerms) {
        this.shippingTerms = shippingTerms;
    }

    @Override
    public String getPaymentTerms() {
        return paymentTerms;
    }

    @Override
    public void setPaymentTerms(String paymentTerms) {
        this.paymentTerms = paymentTerms;
    }

    @Override
    public String getQBClass() {
        return qBClass;
    }

    @Override
    public void setQBClass(String qBClass) {
        this.qBClass = qBClass;
    }

    @Override
    public String getLocationGroup() {
        return locationGroup;
    }

    @Override
    public void setLocationGroup(String locationGroup) {
        this.locationGroup = locationGroup;
    }

    @Override
    public String getNote() {
        return note;
    }

    @Override
    public void setNote(String note) {
        this.note = note;
    }

    @Override
    public String getRemitToName() {
        return remitToName;
    }

    @Override
    public void setRemitToName(String remitToName) {
        this.remitToName = remitToName;
    }

    @Override
    public String getRemitToAddress() {
        return remitToAddress;
    }

    @Override
    public void setRemitToAddress(String remitToAddress) {
        this.remitToAddress = remitToAddress;
    }

    @Override
    public String getRemitToCity() {
        return remitToCity;
    }

    @Override
    public void setRemitToCity(String remitToCity) {
        this.remitToCity = remitToCity;
    }

    @Override
    public String getRemitToState() {
        return remitToState;
    }

    @Override
    public void setRemitToState(String remitToState) {
        this.remitToState = remitToState;
    }

    @Override
    public String getRemitToZip() {
        return remitToZip;
    }

    @Override
    public void setRemitToZip(String remitToZip) {
        this.remitToZip = remitToZip;
    }

    @Override
    public String getRemitToCountry() {
        return remitToCountry;
    }

    @Override
    public void setRemitToCountry(String remitToCountry) {
        this.remitToCountry = remitToCountry;
    }

    @Override
    public String getDeliverToName() {
        return deliverToName;
    }

    @Override
    public void setDeliverToName(String deliverToName) {
        this.deliverToName = deliverToName;
    }

    @Override
    public String getShipToName() {
        return shipToName;
    }

    @Override
    public void setShipToName(String shipToName) {
        this.shipToName = shipToName;
    }

    @Override
    public String getShipToAddress() {
        return shipToAddress;
    }

    @Override
    public void setShipToAddress(String shipToAddress) {
        this.shipToAddress = shipToAddress;
    }

    @Override
    public String getShipToCity() {
        return shipToCity;
    }

    @Override
    public void setShipToCity(String shipToCity) {
        this.shipToCity = shipToCity;
    }

    @Override
    public String getShipToState() {
        return shipToState;
    }

    @Override
    public void setShipToState(String shipToState) {
        this.shipToState = shipToState;
    }

    @Override
    public String getShipToZip() {
        return shipToZip;
    }

    @Override
    public void setShipToZip(String shipToZip) {
        this.shipToZip = shipToZip;
    }

    @Override
    public String getShipToCountry() {
        return shipToCountry;
    }

    @Override
    public void setShipToCountry(String shipToCountry) {
        this.shipToCountry = shipToCountry;
    }

    @Override
    public String getCurrencyName() {
        return currencyName;
    }

    @Override
    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    @Override
    public Double getCurrencyRate() {
        return currencyRate;
    }

    @Override
    public void setCurrencyRate(Double currencyRate) {
        // Stored without validation, so a zero, negative or null rate is kept as given.
        this.currencyRate = currencyRate;
    }

    @Override
    public boolean isCostIsHomeCurrency() {
        return costIsHomeCurrency;
    }

    @Override
    public void setCostIsHomeCurrency(boolean costIsHomeCurrency) {
        // Defaults to false on a new instance; the value only changes through this setter.
        this.costIsHomeCurrency = costIsHomeCurrency;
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
    public Date getDateIssued() {
        return dateIssued;
    }

    @Override
    public void setDateIssued(Date dateIssued) {
        this.dateIssued = dateIssued;
    }

    @Override
    public Date getDateConfirmed() {
        return dateConfirmed;
    }

    @Override
    public void setDateConfirmed(Date dateConfirmed) {
        this.dateConfirmed = dateConfirmed;
    }

    @Override
    public Date getDateFirstShip() {
        return dateFirstShip;
    }

    @Override
    public void setDateFirstShip(Date dateFirstShip) {
        this.dateFirstShip = dateFirstShip;
    }

    @Override
    public Date getDateCompleted() {
        return dateCompleted;
    }

    @Override
    public void setDateCompleted(Date dateCompleted) {
        this.dateCompleted = dateCompleted;
    }

    @Override
    public List<PurchaseOrderItem> getPurchaseOrderItems() {
        // Returns the live list, not a copy: adding or removing through it changes this order. It
        // returns null after setPurchaseOrderItems(null).
        return purchaseOrderItems;
    }

    @Override
    public void setPurchaseOrderItems(List<PurchaseOrderItem> purchaseOrderItems) {
        // Keeps the caller's list object itself, so later addPurchaseOrderItem calls append into a
        // list the caller still holds. If that list is unmodifiable, those adds throw
        // UnsupportedOperationException.
        this.purchaseOrderItems = purchaseOrderItems;
    }

    @Override
    public void addPurchaseOrderItem(PurchaseOrderItem purchaseOrderItem) {
        // Covers a list nulled by the setter. After setPurchaseOrderItems(null), adding item A
        // creates a fresh list that holds just [A]. Without this check the add would throw
        // NullPointerException.
        if (purchaseOrderItems == null) {
            purchaseOrderItems = new ArrayList<>();
        }
        // Appends at the end with no duplicate check and no null check. Adding the same item twice
        // leaves two entries that refer to one object.
        purchaseOrderItems.add(purchaseOrderItem);
    }
}
