/*
 * Holds one shipment as plain fields: the links to its order, the carrier and service, contact and
 * ship-to data, three dates, custom fields keyed by number, and the cartons it was packed in. The
 * shipped items are not stored on their own. They are gathered on demand from the cartons, so the
 * cartons list is the single source for both the item list and, once loaded, the carton count. The
 * setter for cartons turns null into an empty list, which keeps the two derived getters free of
 * null checks. A separately set carton count is only a fallback for when no cartons have been
 * loaded.
 */
package com.dortevia.fbo.impl.shipping;

import com.dortevia.fbdata.JsonCustomField;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbo.Location;
import com.dortevia.fbo.shipping.Carton;
import com.dortevia.fbo.shipping.Shipment;
import com.dortevia.fbo.shipping.ShippingItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The {@link Shipment} held in plain fields; it travels to clients by serialization.
 */
public class ShipmentImpl implements Shipment {

    /**
     * Java serialization compares this value on both ends of a transfer; a stream written with a
     * different value fails to deserialize with InvalidClassException, so it must change only
     * together with an incompatible change of the fields.
     */
    private static final long serialVersionUID = 1L;

    private int id;
    private String shipNumber;
    private int status;
    private String orderType;
    private String orderNumber;
    /**
     * These ids, like the other int fields, read as 0 until set.
     */
    private int soId;
    private int poId;
    private int xoId;
    private String locGroupName;
    private String carrier;
    private int carrierId;
    private String carrierService;
    private int carrierServiceId;
    private String shipmentIdentificationNumber;
    private String fob;
    private String note;
    private String contact;
    private String email;
    private String phone;
    private String shippedBy;
    private AddressFpo shipTo;
    private String shipToName;
    private boolean serviceItemFlag;
    private Date createDate;
    private Date dateShipped;
    private Date dateLastModified;
    /**
     * The default TreeMap iterates custom fields in ascending key order, but setCustomFieldMap
     * stores whatever map it is given, so that order holds only while the default map is kept.
     */
    private Map<Integer, JsonCustomField> customFieldMap = new TreeMap<>();
    /**
     * Never null: it starts empty and the setter replaces null with an empty list, which
     * getCartonCount and getShipItemList rely on.
     */
    private List<Carton> cartons = new ArrayList<>();
    /**
     * Consulted only while the cartons list is empty; once any carton is present, the list size
     * wins.
     */
    private int cartonCount;
    /**
     * Unlike cartons, the setter stores this as given, so it can become null.
     */
    private ArrayList<Location> itemLocations = new ArrayList<>();

    @Override
    public int getID() {
        return id;
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    @Override
    public String getShipNumber() {
        return shipNumber;
    }

    @Override
    public void setShipNumber(String shipNumber) {
        this.shipNumber = shipNumber;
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
    public String getOrderType() {
        return orderType;
    }

    @Override
    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    @Override
    public String getOrderNumber() {
        return orderNumber;
    }

    @Override
    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    @Override
    public int getSoId() {
        return soId;
    }

    @Override
    public void setSoId(int soId) {
        this.soId = soId;
    }

    @Override
    public int getPoId() {
        return poId;
    }

    @Override
    public void setPoId(int poId) {
        this.poId = poId;
    }

    @Override
    public int getXoId() {
        return xoId;
    }

    @Override
    public void setXoId(int xoId) {
        this.xoId = xoId;
    }

    @Override
    public String getLocGroupName() {
        return locGroupName;
    }

    @Override
    public void setLocGroupName(String locGroupName) {
        this.locGroupName = locGroupName;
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
    public int getCarrierID() {
        return carrierId;
    }

    @Override
    public void setCarrierID(int carrierID) {
        this.carrierId = carrierID;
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
    public int getCarrierServiceId() {
        return carrierServiceId;
    }

    @Override
    public void setCarrierServiceId(int carrierServiceId) {
        this.carrierServiceId = carrierServiceId;
    }

    @Override
    public String getShipmentIdentificationNumber() {
        return shipmentIdentificationNumber;
    }

    @Override
    public void setShipmentIdentificationNumber(String shipmentIdentificationNumber) {
        this.shipmentIdentificationNumber = shipmentIdentificationNumber;
    }

    @Override
    public String getFOB() {
        return fob;
    }

    @Override
    public void setFOB(String fob) {
        this.fob = fob;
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
    public String getContact() {
        return contact;
    }

    @Override
    public void setContact(String contact) {
        this.contact = contact;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public String getPhone() {
        return phone;
    }

    @Override
    public void setPhone(String phone) {
        this.phone = phone;
    }

    @Override
    public String getShippedBy() {
        return shippedBy;
    }

    @Override
    public void setShippedBy(String shippedBy) {
        this.shippedBy = shippedBy;
    }

    @Override
    public AddressFpo getShipTo() {
        return shipTo;
    }

    @Override
    public void setShipTo(AddressFpo shipTo) {
        this.shipTo = shipTo;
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
    public boolean isServiceItemFlag() {
        return serviceItemFlag;
    }

    @Override
    public void setServiceItemFlag(boolean serviceItemFlag) {
        this.serviceItemFlag = serviceItemFlag;
    }

    @Override
    public Date getCreateDate() {
        return createDate;
    }

    @Override
    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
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
    public Date getDateLastModified() {
        return dateLastModified;
    }

    @Override
    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }

    @Override
    public Map<Integer, JsonCustomField> getCustomFieldMap() {
        // Returns the held map itself, so a caller's puts and removes change this shipment.
        return customFieldMap;
    }

    @Override
    public void setCustomFieldMap(Map<Integer, JsonCustomField> customFieldMap) {
        this.customFieldMap = customFieldMap;
    }

    @Override
    public List<Carton> getCartons() {
        // The live list is returned; adding a carton here changes both getCartonCount and
        // getShipItemList.
        return cartons;
    }

    @Override
    public void setCartons(List<Carton> cartons) {
        // A null from the caller becomes a fresh empty list, keeping the never-null rule on
        // cartons.
        this.cartons = cartons == null ? new ArrayList<>() : cartons;
    }

    @Override
    public int getCartonCount() {
        // With no cartons loaded and a stored count of 3, this gives 3; with two cartons loaded it
        // gives 2, whatever count was stored.
        return cartons.isEmpty() ? cartonCount : cartons.size();
    }

    @Override
    public void setCartonCount(int cartonCount) {
        this.cartonCount = cartonCount;
    }

    @Override
    public List<ShippingItem> getShipItemList() {
        // A new list is built on every call, in carton order and then item order within each
        // carton, so adding to or removing from it leaves the cartons untouched, though the items
        // are the same objects.
        List<ShippingItem> shipItemList = new ArrayList<>();
        for (Carton carton : cartons) {
            shipItemList.addAll(carton.getShippingItems());
        }
        return shipItemList;
    }

    @Override
    public ArrayList<Location> getItemLocations() {
        return itemLocations;
    }

    @Override
    public void setItemLocations(ArrayList<Location> itemLocations) {
        // Stored without a null check or a copy, so the caller's list becomes this shipment's
        // list.
        this.itemLocations = itemLocations;
    }
}
