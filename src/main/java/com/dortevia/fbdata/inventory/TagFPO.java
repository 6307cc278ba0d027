/*
 * Declares the tag columns as a JPA mapped superclass, so they map into the table of the entity
 * that extends it rather than a table of their own. The part, location, type and woItemId columns
 * are required. The quantities default to zero, and the tracking encoding is a large text column.
 * A lifecycle callback stamps the last modified date on every insert and update.
 */
package com.dortevia.fbdata.inventory;

import com.dortevia.fbdata.FbEntityLong;
import com.peldatec.util.Quantity;

import jakarta.persistence.Column;
import jakarta.persistence.Lob;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;

import java.util.Date;

/**
 * The stored fields of a tag (the tag table); TagFpo is the entity.
 */
@MappedSuperclass
public class TagFPO extends FbEntityLong {

    private static final long serialVersionUID = 1L;

    @Column(nullable = false)
    private long num;

    @Column(nullable = false)
    private int partId;

    @Column(nullable = false)
    private int locationId;

    @Column(nullable = false)
    private int typeId;

    /**
     * Both quantities start at Quantity.ZERO, so a new tag saved without them stores zero rather
     * than null.
     */
    private Quantity qty = Quantity.ZERO;

    private Quantity qtyCommitted = Quantity.ZERO;

    @Column(nullable = false)
    private int woItemId;

    @Column(nullable = false)
    private boolean serializedFlag;

    @Column(nullable = false)
    private boolean usedFlag;

    @Lob
    private String trackingEncoding;

    /**
     * dateCreated and dateLastCycleCount are set only by callers, while stampLastModified
     * overwrites dateLastModified.
     */
    private Date dateCreated;

    private Date dateLastModified;

    private Date dateLastCycleCount;

    public long getNum() {
        return num;
    }

    public void setNum(long num) {
        this.num = num;
    }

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

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public Quantity getQty() {
        return qty;
    }

    public void setQty(Quantity qty) {
        this.qty = qty;
    }

    public Quantity getQtyCommitted() {
        return qtyCommitted;
    }

    public void setQtyCommitted(Quantity qtyCommitted) {
        this.qtyCommitted = qtyCommitted;
    }

    public int getWoItemId() {
        return woItemId;
    }

    public void setWoItemId(int woItemId) {
        this.woItemId = woItemId;
    }

    public boolean isSerializedFlag() {
        return serializedFlag;
    }

    public void setSerializedFlag(boolean serializedFlag) {
        this.serializedFlag = serializedFlag;
    }

    public boolean isUsedFlag() {
        return usedFlag;
    }

    public void setUsedFlag(boolean usedFlag) {
        this.usedFlag = usedFlag;
    }

    public String getTrackingEncoding() {
        return trackingEncoding;
    }

    public void setTrackingEncoding(String trackingEncoding) {
        this.trackingEncoding = trackingEncoding;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Date getDateLastModified() {
        return dateLastModified;
    }

    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }

    public Date getDateLastCycleCount() {
        return dateLastCycleCount;
    }

    public void setDateLastCycleCount(Date dateLastCycleCount) {
        this.dateLastCycleCount = dateLastCycleCount;
    }

    /**
     * getLongId and setLongId pass straight through to the inherited id.
     */
    public long getLongId() {
        return getId();
    }

    public void setLongId(long id) {
        setId(id);
    }

    /**
     * Runs before the entity is first persisted and before an update is flushed, replacing
     * dateLastModified with the current time. A value set through setDateLastModified is therefore
     * lost on save.
     */
    @PrePersist
    @PreUpdate
    private void stampLastModified() {
        dateLastModified = new Date();
    }
}
