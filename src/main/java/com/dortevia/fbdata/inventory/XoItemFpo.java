/*
 * Maps one row of the xoitem table: a single line of a transfer order, tied to it by xoId and
 * numbered by lineItem. The part is held both by id and by a stored copy of its number and
 * description. Three quantities follow the line from the amount to fulfill through picked to
 * fulfilled, with a total cost beside them. None of these values is computed here; each setter
 * stores what the caller passes.
 */
package com.dortevia.fbdata.inventory;

import com.dortevia.fbdata.FbEntity;
import com.peldatec.util.Money;
import com.dortevia.sdk.constants.to.TOItemStatusConst;
import com.peldatec.util.Quantity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;

import java.util.Date;

/**
 * A line of a transfer order: a part to send or receive (type), the quantity to fulfill and what
 * has been picked and fulfilled so far, in the line's UOM.
 */
@Entity
@Table(name = "xoitem")
public class XoItemFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * The id of the owning transfer order; a line saved without it stores 0, since the column is a
     * non-null primitive.
     */
    @Column(nullable = false)
    private int xoId;

    @Column(nullable = false)
    private int partId;

    /**
     * The part number (70 characters) and description (252 characters) are stored copies beside
     * partId, and setPartId does not refresh them.
     */
    @Column(length = 70)
    private String partNum;

    @Column(length = 252)
    private String description;

    /**
     * The line's position within the order; this class keeps it neither unique nor gapless.
     */
    @Column(nullable = false)
    private int lineItem;

    @Column(nullable = false)
    private int typeId;

    /** A new line starts entered, as a new order does. */
    @Column(nullable = false)
    private int statusId = TOItemStatusConst.ENTERED.getId();

    /**
     * A non-null int, so a line saved without a unit stores 0.
     */
    @Column(nullable = false)
    private int uomId;

    /**
     * Each quantity starts at Quantity.ZERO, so a fresh line reads 0 to fulfill, 0 picked and 0
     * fulfilled. Nothing bounds picked or fulfilled by qtyToFulfill: setting 5 to fulfill and 7
     * picked is stored as given.
     */
    private Quantity qtyToFulfill = Quantity.ZERO;

    private Quantity qtyPicked = Quantity.ZERO;

    private Quantity qtyFulfilled = Quantity.ZERO;

    /**
     * Starts at Money.ZERO, so a new line never saves a null cost unless the setter is given null.
     */
    private Money totalCost = Money.ZERO;

    /**
     * Starts at 0, while XOFPO.setDefaultValues starts an order at 1; lines have no such reset.
     */
    @Column(nullable = false)
    private int revisionNum;

    /**
     * A large-object column with no length cap, like the order's note.
     */
    @Lob
    private String note;

    /**
     * Both dates are null on a new line, and setQtyFulfilled does not update dateLastFulfillment.
     */
    private Date dateScheduledFulfillment;

    private Date dateLastFulfillment;

    public int getXoId() {
        return xoId;
    }

    public void setXoId(int xoId) {
        this.xoId = xoId;
    }

    public int getPartId() {
        return partId;
    }

    public void setPartId(int partId) {
        this.partId = partId;
    }

    public String getPartNum() {
        return partNum;
    }

    public void setPartNum(String partNum) {
        this.partNum = partNum;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getLineItem() {
        return lineItem;
    }

    public void setLineItem(int lineItem) {
        this.lineItem = lineItem;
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

    public int getUomId() {
        return uomId;
    }

    public void setUomId(int uomId) {
        this.uomId = uomId;
    }

    public Quantity getQtyToFulfill() {
        return qtyToFulfill;
    }

    public void setQtyToFulfill(Quantity qtyToFulfill) {
        this.qtyToFulfill = qtyToFulfill;
    }

    public Quantity getQtyPicked() {
        return qtyPicked;
    }

    public void setQtyPicked(Quantity qtyPicked) {
        this.qtyPicked = qtyPicked;
    }

    public Quantity getQtyFulfilled() {
        return qtyFulfilled;
    }

    public void setQtyFulfilled(Quantity qtyFulfilled) {
        this.qtyFulfilled = qtyFulfilled;
    }

    public Money getTotalCost() {
        return totalCost;
    }

    public void setTotalCost(Money totalCost) {
        this.totalCost = totalCost;
    }

    public int getRevisionNum() {
        return revisionNum;
    }

    public void setRevisionNum(int revisionNum) {
        this.revisionNum = revisionNum;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Date getDateScheduledFulfillment() {
        return dateScheduledFulfillment;
    }

    public void setDateScheduledFulfillment(Date dateScheduledFulfillment) {
        this.dateScheduledFulfillment = dateScheduledFulfillment;
    }

    public Date getDateLastFulfillment() {
        return dateLastFulfillment;
    }

    public void setDateLastFulfillment(Date dateLastFulfillment) {
        this.dateLastFulfillment = dateLastFulfillment;
    }
}
