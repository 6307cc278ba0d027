/*
 * Maps one row of the trackinginfosn table: one serial number linked to a trackinginfo row by that
 * row's long id, with its part tracking id repeated on the serial row.
 */
package com.dortevia.fbdata.inventory;

import com.dortevia.fbdata.FbEntityLong;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * One serial number of a serial box recorded by a TrackingInfoFpo row.
 */
@Entity
@Table(name = "trackinginfosn")
public class TrackingInfoSnFpo extends FbEntityLong {

    private static final long serialVersionUID = 1L;

    /**
     * Holds the owning TrackingInfoFpo's getLongId(); as a primitive, an unset link is saved as 0.
     */
    @Column(nullable = false)
    private long trackingInfoId;

    @Column(nullable = false)
    private int partTrackingId;

    /**
     * Capped at 256 characters in the generated schema, the same width as the info column of
     * TrackingInfoFpo.
     */
    @Column(length = 256)
    private String serialNum;

    public long getTrackingInfoId() {
        return trackingInfoId;
    }

    public void setTrackingInfoId(long trackingInfoId) {
        this.trackingInfoId = trackingInfoId;
    }

    public int getPartTrackingId() {
        return partTrackingId;
    }

    public void setPartTrackingId(int partTrackingId) {
        this.partTrackingId = partTrackingId;
    }

    public String getSerialNum() {
        return serialNum;
    }

    public void setSerialNum(String serialNum) {
        this.serialNum = serialNum;
    }
}
