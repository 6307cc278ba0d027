/*
 * Plain mutable carrier of one checked inventory change: each field has a getter and setter that
 * store and return the value as given, with no checks and no defaults beyond Java's own. Unset int
 * ids read as 0 and unset references as null. Setters keep the caller's references, so a Date or
 * other mutable object changed by the caller after being set also changes here.
 */
package com.peldatec.eve.modules.validators;

import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.fbo.tracking.Tracking;

import java.util.Date;

/**
 * An inventory change as ValidatorInventory checked it: the part, the location (and for a move the
 * source location), the quantity in the part's unit of measure, the unit cost (additions only,
 * null otherwise), the tracking values, the note, the customer and class it is booked to (0 for
 * none) and its date.
 */
public class InventoryAdjustment {

    private int partId;
    private int locationId;
    /**
     * Stays 0 unless set, which is what a change that is not a move carries.
     */
    private int sourceLocationId;
    private Quantity quantity;
    /**
     * Null for every change that is not an addition, so readers must allow for null before using
     * it.
     */
    private Money unitCost;
    private Tracking tracking;
    private String note;
    private int customerId;
    /**
     * The name is kept as the field's name; 0 means no class, as with customerId.
     */
    private int qbClassId;
    /**
     * The caller's Date object itself is kept, not a copy.
     */
    private Date date;

    public int getPartId() {
        return partId;
    }

    public void setPartId(int partId) {
        this.partId = partId;
    }

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public int getSourceLocationId() {
        return sourceLocationId;
    }

    public void setSourceLocationId(int sourceLocationId) {
        this.sourceLocationId = sourceLocationId;
    }

    public Quantity getQuantity() {
        return quantity;
    }

    public void setQuantity(Quantity quantity) {
        this.quantity = quantity;
    }

    public Money getUnitCost() {
        return unitCost;
    }

    public void setUnitCost(Money unitCost) {
        this.unitCost = unitCost;
    }

    public Tracking getTracking() {
        return tracking;
    }

    public void setTracking(Tracking tracking) {
        this.tracking = tracking;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public int getQbClassId() {
        return qbClassId;
    }

    public void setQbClassId(int qbClassId) {
        this.qbClassId = qbClassId;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
