/*
 * Holds one line of a transfer order as plain fields: the part and unit of measure, the quantities
 * to fulfill, fulfilled and picked, the unit cost, dates, and numeric type and status ids. The
 * type and status ids are turned into display names on demand through the TOItemTypeConst and
 * TOItemStatusConst lookups, so those names always follow the current ids rather than being
 * stored.
 */
package com.dortevia.fbo.impl.orders;

import com.dortevia.fbo.UOM;
import com.dortevia.fbo.orders.TransferOrderItem;
import com.dortevia.fbo.part.Part;
import com.dortevia.sdk.constants.to.TOItemStatusConst;
import com.dortevia.sdk.constants.to.TOItemTypeConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.util.Date;

/**
 * The {@link TransferOrderItem} held in plain fields; it travels to clients by serialization.
 */
public class TransferOrderItemImpl implements TransferOrderItem {

    private static final long serialVersionUID = 1L;

    private int transferOrderItemID;
    /**
     * The int lineItem and the String lineNumber are kept apart; setting one does not change the
     * other.
     */
    private int lineItem;
    private String lineNumber;
    private String lineDescription;
    private String note;
    /**
     * Part and UOM are held by reference and null until set; no check ties this UOM to the part's
     * own unit.
     */
    private Part part;
    private UOM uOM;
    /**
     * Numeric ids read back by getTypeID and getStatusID and turned into names by getType and
     * getStatusString.
     */
    private int typeID;
    private int statusID;
    private int revision;
    /**
     * The quantities and unit cost below start at their ZERO constants so a new line reads as zero
     * rather than null; their setters store whatever is passed, null included, without comparing
     * fulfilled or picked against the amount to fulfill.
     */
    private Quantity quantityToFulfill = Quantity.ZERO;
    private Quantity quantityFulfilled = Quantity.ZERO;
    private Quantity quantityPicked = Quantity.ZERO;
    private Money unitCost = Money.ZERO;
    private Date dateScheduled;
    private Date dateFinished;

    @Override
    public int getTransferOrderItemID() {
        return transferOrderItemID;
    }

    @Override
    public void setTransferOrderItemID(int transferOrderItemID) {
        this.transferOrderItemID = transferOrderItemID;
    }

    @Override
    public int getLineItem() {
        return lineItem;
    }

    @Override
    public void setLineItem(int lineItem) {
        this.lineItem = lineItem;
    }

    @Override
    public String getLineNumber() {
        return lineNumber;
    }

    @Override
    public void setLineNumber(String lineNumber) {
        this.lineNumber = lineNumber;
    }

    @Override
    public String getLineDescription() {
        return lineDescription;
    }

    @Override
    public void setLineDescription(String lineDescription) {
        this.lineDescription = lineDescription;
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
    public Part getPart() {
        return part;
    }

    @Override
    public void setPart(Part part) {
        this.part = part;
    }

    @Override
    public UOM getUOM() {
        return uOM;
    }

    @Override
    public void setUOM(UOM uOM) {
        this.uOM = uOM;
    }

    @Override
    public int getTypeID() {
        return typeID;
    }

    @Override
    public void setTypeID(int typeID) {
        this.typeID = typeID;
    }

    @Override
    public int getStatusID() {
        return statusID;
    }

    @Override
    public void setStatusID(int statusID) {
        this.statusID = statusID;
    }

    @Override
    public int getRevision() {
        return revision;
    }

    @Override
    public void setRevision(int revision) {
        this.revision = revision;
    }

    @Override
    public Quantity getQuantityToFulfill() {
        return quantityToFulfill;
    }

    @Override
    public void setQuantityToFulfill(Quantity quantityToFulfill) {
        this.quantityToFulfill = quantityToFulfill;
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
    public Date getDateScheduled() {
        return dateScheduled;
    }

    @Override
    public void setDateScheduled(Date dateScheduled) {
        this.dateScheduled = dateScheduled;
    }

    @Override
    public Date getDateFinished() {
        return dateFinished;
    }

    @Override
    public void setDateFinished(Date dateFinished) {
        this.dateFinished = dateFinished;
    }

    @Override
    public String getType() {
        // Looks up the constant for typeID on each call; when getConstant finds no match it yields
        // null, and that null is returned in place of a name, so callers must handle null.
        TOItemTypeConst type = TOItemTypeConst.getConstant(typeID);
        return type == null ? null : type.getName();
    }

    @Override
    public String getStatusString() {
        // Same lookup as getType but on statusID through TOItemStatusConst; an id with no constant
        // gives null rather than an exception.
        TOItemStatusConst status = TOItemStatusConst.getConstant(statusID);
        return status == null ? null : status.getName();
    }
}
