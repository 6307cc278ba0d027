/*
 * Maps one row of the trackingtext table: the text value a tag holds for one part tracking, keyed
 * by tag id and part tracking id.
 */
package com.dortevia.fbdata.inventory;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A text tracking value (e.g. a lot number) of a tag.
 */
@Entity
@Table(name = "trackingtext")
public class TrackingTextFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    @Column(nullable = false)
    private long tagId;

    @Column(nullable = false)
    private int partTrackingId;

    /**
     * Nullable and capped at 256 characters, the same width as the other text tracking columns.
     */
    @Column(length = 256)
    private String info;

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

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
