/*
 * Holds the mapped columns of a shipping carton line; through @MappedSuperclass these columns land
 * in the table of the entity subclass ShipItemFpo. Each line ties a shipped quantity and cost to a
 * shipment, a carton, an order and its order type, with three nullable order item ids of which the
 * order type selects one. A JPA lifecycle callback refreshes the last-modified timestamp before
 * every insert and update, so a value a caller sets is overwritten on save. Implementing Cloneable
 * is what lets the subclass call Object.clone without getting CloneNotSupportedException.
 */
package com.dortevia.fbdata.shipping;

import com.dortevia.fbdata.FbEntity;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

/**
 * The stored fields of a shipping carton line (table shipitem); ShipItemFpo is the entity. This
 * class also serves the callers that still name the record ShipItem.
 */
@MappedSuperclass
public class ShipItem extends FbEntity implements Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * Id of the shipment the line belongs to; a plain int, so an unset value reads as 0 rather
     * than null.
     */
    @Column(name = "shipId")
    private int shipId;

    @Column(name = "shipCartonId")
    private int shipCartonId;

    @Column(name = "orderId")
    private int orderId;

    /**
     * Selects which of soItemId, poItemId and xoItemId is meaningful for this line.
     */
    @Column(name = "orderTypeId")
    private int orderTypeId;

    /** The sales order item shipped, or null when the order is of another type. */
    @Column(name = "soItemId")
    private Integer soItemId;

    /**
     * Purchase order item shipped; null when the line belongs to an order of another type.
     */
    @Column(name = "poItemId")
    private Integer poItemId;

    /**
     * Transfer order item shipped; null when the line belongs to an order of another type.
     */
    @Column(name = "xoItemId")
    private Integer xoItemId;

    /** The product (sales orders) or part (purchase and transfer orders) shipped. */
    @Column(name = "itemId")
    private Integer itemId;

    /** The tag the goods are taken from, 0 (or null) for none. */
    @Column(name = "tagId")
    private Long tagId = 0L;

    /**
     * Starts at Quantity.ZERO rather than null, though the setter accepts any value, null
     * included.
     */
    @Column(name = "qtyShipped")
    private Quantity qtyShipped = Quantity.ZERO;

    /**
     * Unit of measure that qtyShipped is expressed in.
     */
    @Column(name = "uomId")
    private int uomId;

    /**
     * Starts at Money.ZERO, like qtyShipped.
     */
    @Column(name = "totalCost")
    private Money totalCost = Money.ZERO;

    /**
     * Stored with both date and time, not the date alone.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "dateLastModified")
    private Date dateLastModified;

    /**
     * The persistence provider runs this before each insert and update, so after a JPA save the
     * field holds that save's time.
     */
    @PrePersist
    @PreUpdate
    private void stampDateLastModified() {
        dateLastModified = new Date();
    }

    public int getShipId() {
        return shipId;
    }

    public void setShipId(int shipId) {
        this.shipId = shipId;
    }

    public int getShipCartonId() {
        return shipCartonId;
    }

    public void setShipCartonId(int shipCartonId) {
        this.shipCartonId = shipCartonId;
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

    public Integer getItemId() {
        return itemId;
    }

    public void setItemId(Integer itemId) {
        this.itemId = itemId;
    }

    public Long getTagId() {
        return tagId;
    }

    public void setTagId(Long tagId) {
        this.tagId = tagId;
    }

    public Quantity getQtyShipped() {
        return qtyShipped;
    }

    public void setQtyShipped(Quantity qtyShipped) {
        this.qtyShipped = qtyShipped;
    }

    public int getUomId() {
        return uomId;
    }

    public void setUomId(int uomId) {
        this.uomId = uomId;
    }

    public Money getTotalCost() {
        return totalCost;
    }

    public void setTotalCost(Money totalCost) {
        this.totalCost = totalCost;
    }

    public Date getDateLastModified() {
        return dateLastModified;
    }

    /**
     * A value set here lasts only until the record is next persisted or updated, when
     * stampDateLastModified replaces it.
     */
    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }
}
