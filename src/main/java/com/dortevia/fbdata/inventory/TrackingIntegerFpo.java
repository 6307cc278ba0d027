/*
 * Maps one row of the trackinginteger table: the integer value a tag holds for one part tracking,
 * keyed by tag id and part tracking id.
 */
package com.dortevia.fbdata.inventory;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * An integer tracking value (count, or check box as 1/0) of a tag.
 */
@Entity
@Table(name = "trackinginteger")
public class TrackingIntegerFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    @Column(nullable = false)
    private long tagId;

    @Column(nullable = false)
    private int partTrackingId;

    /**
     * An Integer rather than an int, so unlike the decimal table a row can be saved with null,
     * which stays distinct from a stored 0.
     */
    private Integer info;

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

    public Integer getInfo() {
        return info;
    }

    public void setInfo(Integer info) {
        this.info = info;
    }
}
