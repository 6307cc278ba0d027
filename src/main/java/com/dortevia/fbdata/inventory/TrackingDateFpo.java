/*
 * Maps one row of the trackingdate table: the date value a tag holds for one part tracking, keyed
 * by tag id and part tracking id, both non-null primitives.
 */
package com.dortevia.fbdata.inventory;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.util.Date;

/**
 * A date tracking value (date or expiration date) of a tag.
 */
@Entity
@Table(name = "trackingdate")
public class TrackingDateFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    @Column(nullable = false)
    private long tagId;

    @Column(nullable = false)
    private int partTrackingId;

    private Date info;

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

    public Date getInfo() {
        return info;
    }

    public void setInfo(Date info) {
        this.info = info;
    }
}
