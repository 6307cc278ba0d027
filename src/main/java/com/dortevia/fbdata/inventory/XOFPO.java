/*
 * Holds the mapped columns a transfer order stores: its number, type and status codes, the two
 * location groups it moves stock between, its carrier choice, two address blocks and its milestone
 * dates. As a mapped superclass it has no table of its own, and its columns and callbacks go into
 * the table of the entity that extends it, which CustomFieldEntity is typed to as XoFpo.
 * setDefaultValues puts the workflow fields back to a new order's state. A JPA callback stamps
 * dateLastModified on every insert and update, so that field is never left as a caller set it.
 */
package com.dortevia.fbdata.inventory;

import com.dortevia.fbdata.FbShipToAddress;
import com.dortevia.fbdata.system.CustomFieldEntity;
import com.dortevia.sdk.constants.to.TOStatusConst;

import jakarta.persistence.Column;
import jakarta.persistence.Lob;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;

import java.util.Date;

/**
 * The stored fields of a transfer order (the xo table); XoFpo is the entity.
 */
@MappedSuperclass
public class XOFPO extends CustomFieldEntity<XoFpo> implements FbShipToAddress {

    private static final long serialVersionUID = 1L;

    /**
     * At most 25 characters and nullable; setDefaultValues leaves it untouched.
     */
    @Column(length = 25)
    private String num;

    @Column(nullable = false)
    private int typeId;

    /**
     * Holds the int id of a TOStatusConst value, not the enum itself, so the column stores a plain
     * number.
     */
    @Column(nullable = false)
    private int statusId;

    /**
     * fromLGId and shipToLGId are the two location group ids the order moves between;
     * setDefaultValues touches neither.
     */
    @Column(nullable = false)
    private int fromLGId;

    @Column(nullable = false)
    private int shipToLGId;

    /**
     * A non-null primitive, so a fresh instance starts as false until set.
     */
    @Column(nullable = false)
    private boolean ownerIsFrom;

    /**
     * Both carrier ids use 0, not null, for none, because the columns are non-null primitives.
     */
    @Column(nullable = false)
    private int carrierId;

    @Column(nullable = false)
    private int carrierServiceId;

    /**
     * A long, unlike the int ids around it; 0 is the value it is cleared to.
     */
    @Column(nullable = false)
    private long mainLocationTagId;

    @Lob
    private String note;

    /**
     * A bare instance holds 0 until setDefaultValues or setRevisionNum sets it.
     */
    @Column(nullable = false)
    private int revisionNum;

    @Column(nullable = false)
    private int userId;

    /**
     * The from block matches the ship-to block field for field with the same widths: 60 for name
     * and attention, 90 for address, 30 for city and 10 for zip, with state and country kept as
     * int ids.
     */
    @Column(length = 60)
    private String fromName;

    @Column(length = 60)
    private String fromAttn;

    @Column(length = 90)
    private String fromAddress;

    @Column(length = 30)
    private String fromCity;

    @Column(nullable = false)
    private int fromStateId;

    @Column(length = 10)
    private String fromZip;

    @Column(nullable = false)
    private int fromCountryId;

    @Column(length = 60)
    private String shipToName;

    @Column(length = 60)
    private String shipToAttn;

    @Column(length = 90)
    private String shipToAddress;

    @Column(length = 30)
    private String shipToCity;

    @Column(nullable = false)
    private int shipToStateId;

    @Column(length = 10)
    private String shipToZip;

    @Column(nullable = false)
    private int shipToCountryId;

    /**
     * A non-null primitive, so an order starts non-residential unless this is set.
     */
    @Column(nullable = false)
    private boolean shipToResidential;

    /**
     * setDefaultValues never resets dateCreated, and stampLastModified overwrites
     * dateLastModified, so of the seven dates only the five milestone dates get cleared there.
     */
    private Date dateCreated;

    private Date dateIssued;

    private Date dateConfirmed;

    private Date dateScheduled;

    private Date dateFirstShip;

    private Date dateCompleted;

    /**
     * Any value set here is replaced by the current time at the next insert or update through
     * stampLastModified.
     */
    private Date dateLastModified;

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public int getStatusId() {
        return statusId;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

    public int getFromLGId() {
        return fromLGId;
    }

    public void setFromLGId(int fromLGId) {
        this.fromLGId = fromLGId;
    }

    public int getShipToLGId() {
        return shipToLGId;
    }

    public void setShipToLGId(int shipToLGId) {
        this.shipToLGId = shipToLGId;
    }

    public boolean isOwnerIsFrom() {
        return ownerIsFrom;
    }

    public void setOwnerIsFrom(boolean ownerIsFrom) {
        this.ownerIsFrom = ownerIsFrom;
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

    public long getMainLocationTagId() {
        return mainLocationTagId;
    }

    public void setMainLocationTagId(long mainLocationTagId) {
        this.mainLocationTagId = mainLocationTagId;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getRevisionNum() {
        return revisionNum;
    }

    public void setRevisionNum(int revisionNum) {
        this.revisionNum = revisionNum;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public String getFromAttn() {
        return fromAttn;
    }

    public void setFromAttn(String fromAttn) {
        this.fromAttn = fromAttn;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public String getFromCity() {
        return fromCity;
    }

    public void setFromCity(String fromCity) {
        this.fromCity = fromCity;
    }

    public int getFromStateId() {
        return fromStateId;
    }

    public void setFromStateId(int fromStateId) {
        this.fromStateId = fromStateId;
    }

    public String getFromZip() {
        return fromZip;
    }

    public void setFromZip(String fromZip) {
        this.fromZip = fromZip;
    }

    public int getFromCountryId() {
        return fromCountryId;
    }

    public void setFromCountryId(int fromCountryId) {
        this.fromCountryId = fromCountryId;
    }

    public String getShipToName() {
        return shipToName;
    }

    public void setShipToName(String shipToName) {
        this.shipToName = shipToName;
    }

    public String getShipToAttn() {
        return shipToAttn;
    }

    public void setShipToAttn(String shipToAttn) {
        this.shipToAttn = shipToAttn;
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

    public Date getDateIssued() {
        return dateIssued;
    }

    public void setDateIssued(Date dateIssued) {
        this.dateIssued = dateIssued;
    }

    public Date getDateConfirmed() {
        return dateConfirmed;
    }

    public void setDateConfirmed(Date dateConfirmed) {
        this.dateConfirmed = dateConfirmed;
    }

    public Date getDateScheduled() {
        return dateScheduled;
    }

    public void setDateScheduled(Date dateScheduled) {
        this.dateScheduled = dateScheduled;
    }

    public Date getDateFirstShip() {
        return dateFirstShip;
    }

    public void setDateFirstShip(Date dateFirstShip) {
        this.dateFirstShip = dateFirstShip;
    }

    public Date getDateCompleted() {
        return dateCompleted;
    }

    public void setDateCompleted(Date dateCompleted) {
        this.dateCompleted = dateCompleted;
    }

    public Date getDateLastModified() {
        return dateLastModified;
    }

    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }

    /**
     * Resets the order to the values of a new transfer order: entered, revision 1, with no
     * carrier, dates or main location tag.
     */
    public void setDefaultValues() {
        // Leaves num, type, location groups, owner flag, user, note and both addresses as they
        // are, so it can run on an order that already has those filled.
        statusId = TOStatusConst.ENTERED.getId();
        // Numbering starts at 1 here, while a bare instance holds 0.
        revisionNum = 1;
        carrierId = 0;
        carrierServiceId = 0;
        mainLocationTagId = 0;
        // Clearing to null is allowed because the date fields have no non-null constraint.
        dateIssued = null;
        dateConfirmed = null;
        dateScheduled = null;
        dateFirstShip = null;
        dateCompleted = null;
    }

    /**
     * JPA runs this before the first insert and before each update is written, so dateLastModified
     * always carries the time of the last save by this JVM's clock. A callback must stay a void
     * method with no arguments.
     */
    @PrePersist
    @PreUpdate
    private void stampLastModified() {
        dateLastModified = new Date();
    }
}
