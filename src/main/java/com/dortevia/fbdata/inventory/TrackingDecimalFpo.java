/*
 * Maps one row of the trackingdecimal table: the decimal value a tag holds for one part tracking,
 * keyed by tag id and part tracking id.
 */
package com.dortevia.fbdata.inventory;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A decimal tracking value (quantity or money) of a tag.
 */
@Entity
@Table(name = "trackingdecimal")
public class TrackingDecimalFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    @Column(nullable = false)
    private long tagId;

    @Column(nullable = false)
    private int partTrackingId;

    /**
     * A primitive double on a non-null column, so a value that was never set is saved as 0.0 and
     * cannot be told apart from a real zero.
     */
    @Column(nullable = false)
    private double info;

    public long getTagId() {
        return tagId;
    }

    public void setTagId(long tagId) {
        this.tagId = tagId;
    }

    public int getPartTrackingId() {
        return partTrackingId;
    }

    public void setPartTrackingId(int partTrackingId) {
        this.partTrackingId = partTrackingId;
    }

    public double getInfo() {
        return info;
    }

    public void setInfo(double info) {
        this.info = info;
    }
}
