/*
 * Maps one row of the serialnum table through JPA: a serial number text tied to a serial box by
 * serialId and to a tracking by partTrackingId.
 */
package com.dortevia.fbdata.inventory;

import com.dortevia.fbdata.FbEntityLong;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * One serial number of a serial box, for one serial tracking of the part.
 */
@Entity
@Table(name = "serialnum")
public class SerialNumFpo extends FbEntityLong {

    private static final long serialVersionUID = 1L;

    /**
     * Holds the long id of the owning serial box. Both ids are required columns.
     */
    @Column(nullable = false)
    private long serialId;

    @Column(nullable = false)
    private int partTrackingId;

    /**
     * Text up to the column length of 256; it may be null.
     */
    @Column(length = 256)
    private String serialNum;

    public long getSerialId() {
        return serialId;
    }

    public void setSerialId(long serialId) {
        this.serialId = serialId;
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

    public long getLongId() {
        return getId();
    }
}
