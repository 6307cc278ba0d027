/*
 * Holds every stored field of one shipment for its entity subclass, on top of the custom fields
 * inherited from CustomFieldEntity. The shipment refers to its order, status, location group,
 * carrier, carrier service and FOB point by plain int ids with no mapped relationships. It keeps
 * its own copy of the ship-to name and address in its columns. The class implements
 * FbShipToAddress, and all accessors are plain reads and writes with no checks.
 */
package com.dortevia.fbdata.shipping;

import com.dortevia.fbdata.FbShipToAddress;
import com.dortevia.fbdata.system.CustomFieldEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Lob;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

/**
 * The stored fields of a shipment (table ship); ShipFpo is the entity. This class also serves the
 * callers that still name the record ShipFPO.
 */
@MappedSuperclass
public class ShipFPO extends CustomFieldEntity<ShipFpo> implements FbShipToAddress {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty string rather than null, like billOfLading, so a new shipment's number
     * can be used without a null check; at most 25 characters.
     */
    @Column(name = "num", length = 25)
    private String num = "";

    @Column(name = "orderTypeId")
    private int orderTypeId;

    /**
     * soId, poId and xoId are separate columns, each 0 when unset.
     */
    @Column(name = "soId")
    private int soId;

    @Column(name = "poId")
    private int poId;

    @Column(name = "xoId")
    private int xoId;

    /**
     * Plain status id with no mapping to a status table in this class.
     */
    @Column(name = "statusId")
    private int statusId;

    /**
     * Plain int location group id, 0 until set.
     */
    @Column(name = "locationGroupId")
    private int locationGroupId;

    @Column(name = "carrierId")
    private int carrierId;

    /**
     * Refers to a CarrierServiceFpo row, which records its own carrierId.
     */
    @Column(name = "carrierServiceId")
    private int carrierServiceId;

    /**
     * Read and written through getFOBPointId and setFOBPointId. By JavaBeans naming that property
     * is FOBPointId, not fobPointId.
     */
    @Column(name = "fobPointId")
    private int fobPointId;

    /**
     * Stored as given; this class does not count the shipment's ShipCartonFpo rows.
     */
    @Column(name = "cartonCount")
    private int cartonCount;

    /**
     * Up to 250 characters.
     */
    @Column(name = "contact", length = 250)
    private String contact;

    /**
     * A large object, so the note is not held to an ordinary column length.
     */
    @Lob
    @Column(name = "note")
    private String note;

    /**
     * At most 50 characters and null until set.
     */
    @Column(name = "shipmentIdentificationNumber", length = 50)
    private String shipmentIdentificationNumber;

    /** Empty until the shipment gets its bill of lading number when it is created. */
    @Column(name = "billOfLading", length = 20)
    private String billOfLading = "";

    /** The user who shipped the shipment. */
    @Column(name = "shippedBy")
    private int shippedBy;

    /** True when the goods belong to the sending side until delivered (purchase order returns), false for sales. */
    @Column(name = "ownerIsFrom")
    private boolean ownerIsFrom;

    /** The customer, vendor or location group the shipment goes to. */
    @Column(name = "shipToId")
    private int shipToId;

    /**
     * The ship-to columns are copies with fixed limits: name 60, address 90, city 30 and zip 10
     * characters. State and country are stored as int ids, 0 until set.
     */
    @Column(name = "shipToName", length = 60)
    private String shipToName;

    @Column(name = "shipToAddress", length = 90)
    private String shipToAddress;

    @Column(name = "shipToCity", length = 30)
    private String shipToCity;

    @Column(name = "shipToStateId")
    private int shipToStateId;

    @Column(name = "shipToZip", length = 10)
    private String shipToZip;

    @Column(name = "shipToCountryId")
    private int shipToCountryId;

    /**
     * Starts false until the address is marked residential.
     */
    @Column(name = "shipToResidential")
    private boolean shipToResidential;

    /**
     * The three dates are TIMESTAMP columns that keep the time of day, and each is null until set;
     * this class never fills them itself.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "dateCreated")
    private Date dateCreated;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "dateShipped")
    private Date dateShipped;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "dateLastModified")
    private Date dateLastModified;

    public String getNum() {
        return num;
    }

    /**
     * Accepts null, which replaces the empty-string default.
     */
    public void setNum(String num) {
        this.num = num;
    }

    public int getOrderTypeId() {
        return orderTypeId;
    }

    public void setOrderTypeId(int orderTypeId) {
        this.orderTypeId = orderTypeId;
    }

    public int getSoId() {
        return soId;
    }

    public void setSoId(int soId) {
        this.soId = soId;
    }

    public int getPoId() {
        return poId;
    }

    public void setPoId(int poId) {
        this.poId = poId;
    }

    public int getXoId() {
        return xoId;
    }

    public void setXoId(int xoId) {
        this.xoId = xoId;
    }

    public int getStatusId() {
        return statusId;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

    public int getLocationGroupId() {
        return locationGroupId;
    }

    public void setLocationGroupId(int locationGroupId) {
        this.locationGroupId = locationGroupId;
    }

    public int getCarrierId() {
        return carrierId;
    }

    public void setCarrierId(int carrierId) {
        this.carrierId = carrierId;
    }

    public int getCarrierServiceId() {
        return carrierServiceId;
    }

    public void setCarrierServiceId(int carrierServiceId) {
        this.carrierServiceId = carrierServiceId;
    }

    public int getFOBPointId() {
        return fobPointId;
    }

    public void setFOBPointId(int fobPointId) {
        this.fobPointId = fobPointId;
    }

    public int getCartonCount() {
        return cartonCount;
    }

    public void setCartonCount(int cartonCount) {
        this.cartonCount = cartonCount;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getShipmentIdentificationNumber() {
        return shipmentIdentificationNumber;
    }

    public void setShipmentIdentificationNumber(String shipmentIdentificationNumber) {
        this.shipmentIdentificationNumber = shipmentIdentificationNumber;
    }

    /**
     * By JavaBeans naming, this getter and its setter expose a property called billofLading, while
     * the field and column are billOfLading.
     */
    public String getBillofLading() {
        return billOfLading;
    }

    /**
     * Accepts null, which replaces the empty-string default.
     */
    public void setBillofLading(String billOfLading) {
        this.billOfLading = billOfLading;
    }

    public int getShippedBy() {
        return shippedBy;
    }

    public void setShippedBy(int shippedBy) {
        this.shippedBy = shippedBy;
    }

    public boolean isOwnerIsFrom() {
        return ownerIsFrom;
    }

    /**
     * Stored as given; the flag is not derived from orderTypeId here.
     */
    public void setOwnerIsFrom(boolean ownerIsFrom) {
        this.ownerIsFrom = ownerIsFrom;
    }

    public int getShipToId() {
        return shipToId;
    }

    public void setShipToId(int shipToId) {
        this.shipToId = shipToId;
    }

    public String getShipToName() {
        return shipToName;
    }

    public void setShipToName(String shipToName) {
        this.shipToName = shipToName;
    }

    public String getShipToAddress() {
        return shipToAddress;
    }

    public void setShipToAddress(String shipToAddress) {
        this.shipToAddress = shipToAddress;
    }

    public String getShipToCity() {
        return shipToCity;
    }

    public void setShipToCity(String shipToCity) {
        this.shipToCity = shipToCity;
    }

    public int getShipToStateId() {
        return shipToStateId;
    }

    public void setShipToStateId(int shipToStateId) {
        this.shipToStateId = shipToStateId;
    }

    public String getShipToZip() {
        return shipToZip;
    }

    public void setShipToZip(String shipToZip) {
        this.shipToZip = shipToZip;
    }

    public int getShipToCountryId() {
        return shipToCountryId;
    }

    public void setShipToCountryId(int shipToCountryId) {
        this.shipToCountryId = shipToCountryId;
    }

    public boolean isShipToResidential() {
        return shipToResidential;
    }

    public void setShipToResidential(boolean shipToResidential) {
        this.shipToResidential = shipToResidential;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Date getDateShipped() {
        return dateShipped;
    }

    /**
     * Set independently of statusId; this class keeps no link between being shipped and this date.
     */
    public void setDateShipped(Date dateShipped) {
        this.dateShipped = dateShipped;
    }

    public Date getDateLastModified() {
        return dateLastModified;
    }

    /**
     * Stored as given; nothing in this class updates it when other fields change.
     */
    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }
}
