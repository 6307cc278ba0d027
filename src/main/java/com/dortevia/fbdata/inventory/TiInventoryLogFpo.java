/*
 * Maps one row of the tiinventorylog table through JPA: a tracking value tied to an inventory log
 * by inventoryLogId and to a tracking by partTrackingId, with a quantity and four typed info
 * fields. The accessors store and return values directly.
 */
package com.dortevia.fbdata.inventory;

import com.dortevia.fbdata.FbEntityLong;
import com.peldatec.util.Quantity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.util.Date;

/**
 * One tracking value of an inventory log (the tracking of the inventory that moved). A serial
 * number tracking gets one row per serial box, with its numbers in TiInventoryLogSnFpo rows.
 */
@Entity
@Table(name = "tiinventorylog")
public class TiInventoryLogFpo extends FbEntityLong {

    private static final long serialVersionUID = 1L;

    @Column(nullable = false)
    private long inventoryLogId;

    @Column(nullable = false)
    private int partTrackingId;

    /**
     * Starts at Quantity.ZERO, so an unset quantity stores zero rather than null.
     */
    private Quantity qty = Quantity.ZERO;

    @Column(length = 256)
    private String info;

    /**
     * The date and the boxed Integer and Double can be null, unlike the required int and long ids.
     * A row may fill any of info, infoDate, infoInteger and infoDouble, and nothing here checks
     * which.
     */
    private Date infoDate;

    private Integer infoInteger;

    private Double infoDouble;

    public long getInventoryLogId() {
        return inventoryLogId;
    }

    public void setInventoryLogId(long inventoryLogId) {
        this.inventoryLogId = inventoryLogId;
    }

    public int getPartTrackingId() {
        return partTrackingId;
    }

    public void setPartTrackingId(int partTrackingId) {
        this.partTrackingId = partTrackingId;
    }

    public Quantity getQty() {
        return qty;
    }

    public void setQty(Quantity qty) {
        this.qty = qty;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public Date getInfoDate() {
        return infoDate;
    }

    public void setInfoDate(Date infoDate) {
        this.infoDate = infoDate;
    }

    public Integer getInfoInteger() {
        return infoInteger;
    }

    public void setInfoInteger(Integer infoInteger) {
        this.infoInteger = infoInteger;
    }

    public Double getInfoDouble() {
        return infoDouble;
    }

    public void setInfoDouble(Double infoDouble) {
        this.infoDouble = infoDouble;
    }

    public long getLongId() {
        return getId();
    }
}
