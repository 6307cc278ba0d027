/*
 * Maps one row of the parttotracking table through JPA, linking a part id to a part tracking id
 * with a primary flag and a text next value. It holds plain int ids, with no JPA relation to the
 * part or tracking objects.
 */
package com.dortevia.fbdata.inventory;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A part tracking type (lot, serial number, expiration date ...) used by a part. The primary
 * tracking is shown first; next value is the value suggested for the next new tag.
 */
@Entity
@Table(name = "parttotracking")
public class PartToTrackingFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    @Column(nullable = false)
    private int partId;

    @Column(nullable = false)
    private int partTrackingId;

    /**
     * Required column; a new link starts as not primary.
     */
    @Column(nullable = false)
    private boolean primaryFlag;

    /**
     * May be null, since no column rule requires it.
     */
    private String nextValue;

    public int getPartId() {
        return partId;
    }

    public void setPartId(int partId) {
        this.partId = partId;
    }

    public int getPartTrackingId() {
        return partTrackingId;
    }

    public void setPartTrackingId(int partTrackingId) {
        this.partTrackingId = partTrackingId;
    }

    public boolean isPrimaryFlag() {
        return primaryFlag;
    }

    public void setPrimaryFlag(boolean primaryFlag) {
        this.primaryFlag = primaryFlag;
    }

    public String getNextValue() {
        return nextValue;
    }

    public void setNextValue(String nextValue) {
        this.nextValue = nextValue;
    }
}
