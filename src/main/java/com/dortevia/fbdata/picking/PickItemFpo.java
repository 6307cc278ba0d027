/*
 * Holds one stored pick line as plain fields with getters and setters, and has no rules of its
 * own. A new line is expected to start from setDefaultValues, which fixes the status, type, tag,
 * location, shipment and slot fields. The caller then sets its pick, order, part, UOM and matching
 * order item id. The class never checks that those ids agree with each other.
 */
package com.dortevia.fbdata.picking;

import com.dortevia.fbdata.FbEntity;
import com.dortevia.sdk.constants.pick.PickItemStatusConst;
import com.dortevia.sdk.constants.pick.PickItemTypeConst;
import com.peldatec.util.Quantity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

/**
 * A line of a pick: a quantity of one part to take for one order item. The order item is the
 * sales, purchase (return), transfer or work order item that matches the order type.
 */
@Entity
@Table(name = "pickitem")
public class PickItemFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Id of the owning pick; a primitive int, so an unset value reads as 0 rather than null.
     */
    @Column(name = "pickId")
    private int pickId;

    @Column(name = "orderId")
    private int orderId;

    /**
     * Decides which of the four order item ids below is meant to be filled; the others stay null.
     */
    @Column(name = "orderTypeId")
    private int orderTypeId;

    /** The sales order item picked for, or null when the order is of another type. */
    @Column(name = "soItemId")
    private Integer soItemId;

    /**
     * Like soItemId, this is set only for the matching order type; these nullable Integer ids use
     * null for absent, while the tag ids below are primitive longs.
     */
    @Column(name = "poItemId")
    private Integer poItemId;

    @Column(name = "xoItemId")
    private Integer xoItemId;

    @Column(name = "woItemId")
    private Integer woItemId;

    @Column(name = "partId")
    private int partId;

    /**
     * Starts as Quantity.ZERO, so a new line reads as nothing to pick; setDefaultValues puts it
     * back to zero.
     */
    @Column(name = "qty")
    private Quantity qty = Quantity.ZERO;

    @Column(name = "uomId")
    private int uomId;

    /**
     * Holds the id of a PickItemStatusConst value; it starts at ENTERED after setDefaultValues.
     */
    @Column(name = "statusId")
    private int statusId;

    /**
     * Holds the id of a PickItemTypeConst value; setDefaultValues makes it NORMAL.
     */
    @Column(name = "typeId")
    private int typeId;

    /** The tag the goods are committed from, 0 while none is. */
    @Column(name = "tagId")
    private long tagId;

    /** The tag the goods were on before the pick moved them. */
    @Column(name = "srcTagId")
    private long srcTagId;

    @Column(name = "srcLocationId")
    private int srcLocationId;

    /** The location tag the picked goods are moved to. */
    @Column(name = "destTagId")
    private long destTagId;

    /** The shipment the finished item was packed into, or null. */
    @Column(name = "shipId")
    private Integer shipId;

    /**
     * Slot number within the pick; setDefaultValues starts it at 1 rather than 0, and being an
     * Integer it can also hold null.
     */
    @Column(name = "slotNum")
    private Integer slotNum;

    /**
     * No callback in this class sets this, unlike the product and kit records; callers set it
     * through setDateLastModified.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "dateLastModified")
    private Date dateLastModified;

    /**
     * Sets the values of a new pick item: entered, normal type, nothing committed, first slot.
     */
    public void setDefaultValues() {
        // Overwrites rather than fills. Calling this after qty, status, type, tags, location,
        // shipment or slot were set throws those values away, so call it first. The pick, order,
        // part, UOM and order item ids are left untouched.
        qty = Quantity.ZERO;
        statusId = PickItemStatusConst.ENTERED.getId();
        typeId = PickItemTypeConst.NORMAL.getId();
        // The tag fields are primitive longs, so 0 rather than null is what marks an unset tag
        // here.
        tagId = 0;
        srcTagId = 0;
        srcLocationId = 0;
        destTagId = 0;
        // shipId is the one nullable id reset here, so a new line starts with no shipment.
        shipId = null;
        slotNum = 1;
    }

    public int getPickId() {
        return pickId;
    }

    public void setPickId(int pickId) {
        this.pickId = pickId;
    }

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public int getOrderTypeId() {
        return orderTypeId;
    }

    public void setOrderTypeId(int orderTypeId) {
        this.orderTypeId = orderTypeId;
    }

    public Integer getSoItemId() {
        return soItemId;
    }

    public void setSoItemId(Integer soItemId) {
        this.soItemId = soItemId;
    }

    public Integer getPoItemId() {
        return poItemId;
    }

    public void setPoItemId(Integer poItemId) {
        this.poItemId = poItemId;
    }

    public Integer getXoItemId() {
        return xoItemId;
    }

    public void setXoItemId(Integer xoItemId) {
        this.xoItemId = xoItemId;
    }

    public Integer getWoItemId() {
        return woItemId;
    }

    public void setWoItemId(Integer woItemId) {
        this.woItemId = woItemId;
    }

    public int getPartId() {
        return partId;
    }

    public void setPartId(int partId) {
        this.partId = partId;
    }

    public Quantity getQty() {
        return qty;
    }

    public void setQty(Quantity qty) {
        this.qty = qty;
    }

    public int getUomId() {
        return uomId;
    }

    public void setUomId(int uomId) {
        this.uomId = uomId;
    }

    public int getStatusId() {
        return statusId;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public long getTagId() {
        return tagId;
    }

    public void setTagId(long tagId) {
        this.tagId = tagId;
    }

    public long getSrcTagId() {
        return srcTagId;
    }

    public void setSrcTagId(long srcTagId) {
        this.srcTagId = srcTagId;
    }

    public int getSrcLocationId() {
        return srcLocationId;
    }

    public void setSrcLocationId(int srcLocationId) {
        this.srcLocationId = srcLocationId;
    }

    public long getDestTagId() {
        return destTagId;
    }

    public void setDestTagId(long destTagId) {
        this.destTagId = destTagId;
    }

    public Integer getShipId() {
        return shipId;
    }

    public void setShipId(Integer shipId) {
        this.shipId = shipId;
    }

    public Integer getSlotNum() {
        return slotNum;
    }

    public void setSlotNum(Integer slotNum) {
        this.slotNum = slotNum;
    }

    public Date getDateLastModified() {
        return dateLastModified;
    }

    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }
}
