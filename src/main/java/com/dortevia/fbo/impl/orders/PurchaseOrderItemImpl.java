/*
 * Holds one purchase order line as a mutable value object: part identifiers, text, type and status
 * codes, unit of measure, three quantities, a unit cost and two fulfillment dates. Each accessor
 * passes its field straight through with no validation or arithmetic, so nothing here keeps
 * quantityFulfilled or quantityPicked within quantity.
 */
package com.dortevia.fbo.impl.orders;

import com.dortevia.fbo.orders.PurchaseOrderItem;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.util.Date;

/**
 * The {@link PurchaseOrderItem} held in plain fields; it travels to clients by serialization.
 */
public class PurchaseOrderItemImpl implements PurchaseOrderItem {

    /**
     * The reading side of Java serialization must see the same number, or deserialization fails
     * with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private int id;
    private String partNumber;
    private String vendorPartNum;
    private String description;
    private String note;
    /**
     * Both codes are plain ints stored unchecked; a line that was never set reads 0 for both.
     */
    private int type;
    private int status;
    private String uOMCode;
    private String qBClass;
    private String revisionLevel;
    /**
     * All three quantities and unitCost start null, not zero, so a line built with new and never
     * filled returns null from these getters. Code doing arithmetic on them must handle that.
     */
    private Quantity quantity;
    private Quantity quantityFulfilled;
    private Quantity quantityPicked;
    private Money unitCost;
    /**
     * Both dates are kept by reference: mutating the Date passed to a setter, or the one a getter
     * returns, changes this line's value.
     */
    private Date scheduledFulfillmentDate;
    private Date lastFulfillmentDate;

    @Override
    public int getID() {
        return id;
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    @Override
    public String getPartNumber() {
        return partNumber;
    }

    @Override
    public void setPartNumber(String partNumber) {
        this.partNumber = partNumber;
    }

    @Override
    public String getVendorPartNum() {
        return vendorPartNum;
    }

    @Override
    public void setVendorPartNum(String vendorPartNum) {
        this.vendorPartNum = vendorPartNum;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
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
    public int getType() {
        return type;
    }

    @Override
    public void setType(int type) {
        this.type = type;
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
    public String getUOMCode() {
        return uOMCode;
    }

    @Override
    public void setUOMCode(String uOMCode) {
        this.uOMCode = uOMCode;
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
    public String getRevisionLevel() {
        return revisionLevel;
    }

    @Override
    public void setRevisionLevel(String revisionLevel) {
        this.revisionLevel = revisionLevel;
    }

    @Override
    public Quantity getQuantity() {
        return quantity;
    }

    @Override
    public void setQuantity(Quantity quantity) {
        this.quantity = quantity;
    }

    @Override
    public Quantity getQuantityFulfilled() {
        return quantityFulfilled;
    }

    @Override
    public void setQuantityFulfilled(Quantity quantityFulfilled) {
        this.quantityFulfilled = quantityFulfilled;
    }

    @Override
    public Quantity getQuantityPicked() {
        return quantityPicked;
    }

    @Override
    public void setQuantityPicked(Quantity quantityPicked) {
        this.quantityPicked = quantityPicked;
    }

    @Override
    public Money getUnitCost() {
        return unitCost;
    }

    @Override
    public void setUnitCost(Money unitCost) {
        this.unitCost = unitCost;
    }

    @Override
    public Date getScheduledFulfillmentDate() {
        return scheduledFulfillmentDate;
    }

    @Override
    public void setScheduledFulfillmentDate(Date scheduledFulfillmentDate) {
        this.scheduledFulfillmentDate = scheduledFulfillmentDate;
    }

    @Override
    public Date getLastFulfillmentDate() {
        return lastFulfillmentDate;
    }

    @Override
    public void setLastFulfillmentDate(Date lastFulfillmentDate) {
        this.lastFulfillmentDate = lastFulfillmentDate;
    }
}
