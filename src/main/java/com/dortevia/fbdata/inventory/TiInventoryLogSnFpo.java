/*
 * Maps one row of the tiinventorylogsn table: a serial number stored against the long id of an
 * inventory log tracking row and the part tracking id it belongs to. The row's own identity comes
 * from FbEntityLong, and the class only holds these three columns behind plain getters and
 * setters.
 */
package com.dortevia.fbdata.inventory;

import com.dortevia.fbdata.FbEntityLong;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * One serial number of a serial box logged by an inventory log tracking row.
 */
@Entity
@Table(name = "tiinventorylogsn")
public class TiInventoryLogSnFpo extends FbEntityLong {

    private static final long serialVersionUID = 1L;

    /**
     * A primitive long on a non-null column, so a row whose link was never set is saved as 0
     * rather than null.
     */
    @Column(nullable = false)
    private long tiInventoryLogId;

    @Column(nullable = false)
    private int partTrackingId;

    @Column(length = 256)
    private String serialNum;

    public long getTiInventoryLogId() {
        return tiInventoryLogId;
    }

    public void setTiInventoryLogId(long tiInventoryLogId) {
        this.tiInventoryLogId = tiInventoryLogId;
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
