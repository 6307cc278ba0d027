/*
 * Describes one shipment of an order as a bean: its number, numeric status, the order it ships by
 * type name and number plus separate so, po and xo ids, carrier and service by name and id,
 * contact and ship-to details, dates and custom fields. Its cartons each hold ShippingItem lines.
 * getShipItemList flattens them carton by carton, and getCartonCount can answer from a stored
 * count when the cartons are not loaded.
 */
package com.dortevia.fbo.shipping;

import com.dortevia.fbdata.JsonCustomField;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbo.Location;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A shipment of an order, with its cartons and the items packed in them.
 */
public interface Shipment extends Serializable {

    int getID();
    void setID(int id);

    String getShipNumber();
    void setShipNumber(String shipNumber);

    /** The id of the ship status. */
    int getStatus();
    /**
     * A numeric status id, where a ShipSearchItem row carries the status name.
     */
    void setStatus(int status);

    /** The name of the order type, e.g. "SO". */
    String getOrderType();
    void setOrderType(String orderType);

    String getOrderNumber();
    void setOrderNumber(String orderNumber);

    int getSoId();
    /**
     * The so, po and xo ids sit side by side; read them together with the order type name to know
     * which order the shipment belongs to.
     */
    void setSoId(int soId);

    int getPoId();
    void setPoId(int poId);

    int getXoId();
    void setXoId(int xoId);

    String getLocGroupName();
    void setLocGroupName(String locGroupName);

    /** The name of the carrier. */
    String getCarrier();
    /**
     * The carrier and its service are each kept twice, as a display name and as an id.
     */
    void setCarrier(String carrier);

    int getCarrierID();
    void setCarrierID(int carrierID);

    /** The name of the carrier service. */
    String getCarrierService();
    void setCarrierService(String carrierService);

    int getCarrierServiceId();
    void setCarrierServiceId(int carrierServiceId);

    String getShipmentIdentificationNumber();
    void setShipmentIdentificationNumber(String shipmentIdentificationNumber);

    String getFOB();
    void setFOB(String fob);

    String getNote();
    void setNote(String note);

    String getContact();
    void setContact(String contact);

    String getEmail();
    void setEmail(String email);

    String getPhone();
    void setPhone(String phone);

    String getShippedBy();
    void setShippedBy(String shippedBy);

    AddressFpo getShipTo();
    /**
     * A structured AddressFpo, with the ship-to name kept separately below.
     */
    void setShipTo(AddressFpo shipTo);

    String getShipToName();
    void setShipToName(String shipToName);

    /** True when the order has service (miscellaneous) items. */
    boolean isServiceItemFlag();
    void setServiceItemFlag(boolean serviceItemFlag);

    Date getCreateDate();
    void setCreateDate(Date createDate);

    Date getDateShipped();
    void setDateShipped(Date dateShipped);

    Date getDateLastModified();
    void setDateLastModified(Date dateLastModified);

    Map<Integer, JsonCustomField> getCustomFieldMap();
    void setCustomFieldMap(Map<Integer, JsonCustomField> customFieldMap);

    List<Carton> getCartons();
    /**
     * The cartons of the shipment; while they are not loaded, the count set below stands in for
     * their number.
     */
    void setCartons(List<Carton> cartons);

    /** The number of cartons: those held, or the count set when the cartons are not loaded. */
    int getCartonCount();
    /**
     * getShipItemList below has no setter. With two cartons holding 2 and 3 items, it returns 5
     * items: the first carton's two, then the second carton's three.
     */
    void setCartonCount(int cartonCount);

    /** The items of all cartons, carton by carton. */
    List<ShippingItem> getShipItemList();

    /** The locations the shipment's items were taken from. */
    ArrayList<Location> getItemLocations();
    /**
     * The locations the items were taken from, kept as a list of Location objects.
     */
    void setItemLocations(ArrayList<Location> itemLocations);
}
