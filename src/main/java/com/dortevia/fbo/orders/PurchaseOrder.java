/*
 * Declares a purchase order header as pairs of accessors, its lines as a list of
 * PurchaseOrderItem, and addPurchaseOrderItem to append a line. Most references are plain strings
 * that nothing here turns into records. Status and shipping terms are int ids. The remit-to and
 * ship-to addresses each have a name, address, city, state, zip and country, while deliver-to has
 * only a name. Each stage from creation to completion has its own nullable Date.
 */
package com.dortevia.fbo.orders;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A purchase order as imported and handed to clients, with its lines. Vendor, carrier, terms,
 * class and location group are held by name; addresses as plain text.
 */
public interface PurchaseOrder extends Serializable {

    int getID();

    void setID(int id);

    String getNumber();

    void setNumber(String number);

    /** The order status id ({@code POStatusConst}). */
    int getStatus();

    void setStatus(int status);

    String getVendorName();

    void setVendorName(String vendorName);

    String getVendorContact();

    void setVendorContact(String vendorContact);

    String getVendorSONum();

    void setVendorSONum(String vendorSONum);

    String getBuyer();

    void setBuyer(String buyer);

    String getCarrier();

    void setCarrier(String carrier);

    String getFOB();

    void setFOB(String fOB);

    /** The shipping terms id. */
    int getShippingTerms();

    void setShippingTerms(int shippingTerms);

    String getPaymentTerms();

    void setPaymentTerms(String paymentTerms);

    /**
     * Kept under this name as it stands; like the other names here, it is a plain string.
     */
    String getQBClass();

    void setQBClass(String qBClass);

    String getLocationGroup();

    void setLocationGroup(String locationGroup);

    String getNote();

    void setNote(String note);

    String getRemitToName();

    void setRemitToName(String remitToName);

    String getRemitToAddress();

    void setRemitToAddress(String remitToAddress);

    String getRemitToCity();

    void setRemitToCity(String remitToCity);

    String getRemitToState();

    void setRemitToState(String remitToState);

    String getRemitToZip();

    void setRemitToZip(String remitToZip);

    String getRemitToCountry();

    void setRemitToCountry(String remitToCountry);

    String getDeliverToName();

    void setDeliverToName(String deliverToName);

    String getShipToName();

    void setShipToName(String shipToName);

    String getShipToAddress();

    void setShipToAddress(String shipToAddress);

    String getShipToCity();

    void setShipToCity(String shipToCity);

    String getShipToState();

    void setShipToState(String shipToState);

    String getShipToZip();

    void setShipToZip(String shipToZip);

    String getShipToCountry();

    void setShipToCountry(String shipToCountry);

    String getCurrencyName();

    void setCurrencyName(String currencyName);

    /** The exchange rate of the order's currency; null when none was given. */
    Double getCurrencyRate();

    /**
     * Boxed so the rate can be null; unboxing a null rate into double throws NullPointerException.
     */
    void setCurrencyRate(Double currencyRate);

    /** True when the line costs are in home currency rather than in the order's currency. */
    boolean isCostIsHomeCurrency();

    /**
     * Tells whether line costs are read in home currency or in the order's currency; nothing here
     * converts between them.
     */
    void setCostIsHomeCurrency(boolean costIsHomeCurrency);

    Date getDateCreated();

    void setDateCreated(Date dateCreated);

    Date getDateIssued();

    void setDateIssued(Date dateIssued);

    Date getDateConfirmed();

    void setDateConfirmed(Date dateConfirmed);

    Date getDateFirstShip();

    void setDateFirstShip(Date dateFirstShip);

    Date getDateCompleted();

    void setDateCompleted(Date dateCompleted);

    /**
     * Whether the returned list is the order's own is left to each implementation;
     * addPurchaseOrderItem is the declared way to append a line.
     */
    List<PurchaseOrderItem> getPurchaseOrderItems();

    void setPurchaseOrderItems(List<PurchaseOrderItem> purchaseOrderItems);

    /** Appends a line to the order. */
    void addPurchaseOrderItem(PurchaseOrderItem purchaseOrderItem);
}
