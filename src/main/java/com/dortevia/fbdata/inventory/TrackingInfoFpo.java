/*
 * Maps one row of the trackinginfo table, which ties a tracking value to any record through the
 * pair of table id and record id rather than through one foreign key. Each row carries a quantity
 * plus nullable text, date, integer and double columns, so a row can fill just the kind its
 * tracking uses and leave the rest null. Serial-number rows hang under this row through the long
 * id that getLongId returns.
 */
package com.dortevia.fbdata.inventory;

import com.dortevia.fbdata.FbEntityLong;
import com.peldatec.util.Quantity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.util.Date;

/**
 * One tracking value attached to an order line or other record (table and record id), e.g. the
 * lot shipped on a ship item. Serial numbers get one row per serial box with its numbers in
 * TrackingInfoSnFpo rows.
 */
@Entity
@Table(name = "trackinginfo")
public class TrackingInfoFpo extends FbEntityLong {

    private static final long serialVersionUID = 1L;

    /**
     * Read together with recordId: the same record id can appear under different table ids, so
     * only the pair names the owning record.
     */
    @Column(nullable = false)
    private int tableId;

    @Column(nullable = false)
    private int recordId;

    @Column(nullable = false)
    private int partTrackingId;

    /**
     * Starts at Quantity.ZERO, so a new row is never saved with a null quantity unless setQty is
     * given null.
     */
    private Quantity qty = Quantity.ZERO;

    @Column(length = 256)
    private String info;

    private Date infoDate;

    private Integer infoInteger;

    private Double infoDouble;

    public int getTableId() {
        return tableId;
    }

    public void setTableId(int tableId) {
        this.tableId = tableId;
    }

    public int getRecordId() {
        return recordId;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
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

    /**
     * Returns the inherited getId() under a second name; this is the value a TrackingInfoSnFpo row
     * keeps in trackingInfoId.
     */
    public long getLongId() {
        return getId();
    }
}
