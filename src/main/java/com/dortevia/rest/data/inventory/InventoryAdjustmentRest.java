/*
 * Holds the input of one inventory adjustment as a serializable bean: the part by id, target and
 * source location, quantity with its unit, a unit cost, customer and class references, date, note
 * and the tracking values of the stock. It has only the implicit no-argument constructor and plain
 * accessors, so every reference field stays null until a setter fills it and partId stays 0.
 */
package com.dortevia.rest.data.inventory;

import com.dortevia.rest.data.common.ReferenceObjectAbbreviationRest;
import com.dortevia.rest.data.common.ReferenceObjectRest;
import com.dortevia.rest.data.tracking.TrackingItemRest;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * An inventory add, scrap, cycle count or move of one part. The quantity is in the given unit of
 * measure (the part's own when none is given); a move takes the stock from the source location to
 * the location. A unit cost is read for additions only (the part's current cost when none is
 * given); the date is now when none is given.
 */
public class InventoryAdjustmentRest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Plain int, so a part id that is never set reads 0 rather than null.
     */
    private int partId;
    private ReferenceObjectRest location;
    private ReferenceObjectRest sourceLocation;
    private Quantity quantity;
    private ReferenceObjectAbbreviationRest uom;
    /**
     * Typed as Money while quantity is a Quantity; this class never multiplies or combines the
     * two.
     */
    private Money unitCost;
    private ReferenceObjectRest customer;
    /**
     * customer and qbClass are references by id and name; nothing here checks that either one
     * exists.
     */
    private ReferenceObjectRest qbClass;
    private Date date;
    private String note;
    /**
     * Null unless set; the setter stores and the getter returns the same list instance, so a
     * caller's later changes to that list show in this object.
     */
    private List<TrackingItemRest> trackingItemList;

    public int getPartId() {
        return partId;
    }

    public void setPartId(int partId) {
        this.partId = partId;
    }

    public ReferenceObjectRest getLocation() {
        return location;
    }

    public void setLocation(ReferenceObjectRest location) {
        this.location = location;
    }

    public ReferenceObjectRest getSourceLocation() {
        return sourceLocation;
    }

    public void setSourceLocation(ReferenceObjectRest sourceLocation) {
        this.sourceLocation = sourceLocation;
    }

    public Quantity getQuantity() {
        return quantity;
    }

    public void setQuantity(Quantity quantity) {
        this.quantity = quantity;
    }

    public ReferenceObjectAbbreviationRest getUom() {
        return uom;
    }

    public void setUom(ReferenceObjectAbbreviationRest uom) {
        this.uom = uom;
    }

    public Money getUnitCost() {
        return unitCost;
    }

    public void setUnitCost(Money unitCost) {
        this.unitCost = unitCost;
    }

    public ReferenceObjectRest getCustomer() {
        return customer;
    }

    public void setCustomer(ReferenceObjectRest customer) {
        this.customer = customer;
    }

    public ReferenceObjectRest getQbClass() {
        return qbClass;
    }

    public void setQbClass(ReferenceObjectRest qbClass) {
        this.qbClass = qbClass;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public List<TrackingItemRest> getTrackingItemList() {
        return trackingItemList;
    }

    public void setTrackingItemList(List<TrackingItemRest> trackingItemList) {
        this.trackingItemList = trackingItemList;
    }
}
