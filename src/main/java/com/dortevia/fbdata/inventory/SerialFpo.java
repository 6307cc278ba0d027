/*
 * Maps one row of the serial table through JPA, with a long id from FbEntityLong, a required tag
 * id and a committed flag.
 */
package com.dortevia.fbdata.inventory;

import com.dortevia.fbdata.FbEntityLong;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A serial box: one unit of a serialized part on a tag. Its serial numbers (one per serial
 * tracking of the part) are SerialNumFpo rows. Committed boxes are reserved for an order.
 */
@Entity
@Table(name = "serial")
public class SerialFpo extends FbEntityLong {

    private static final long serialVersionUID = 1L;

    @Column(nullable = false)
    private long tagId;

    /**
     * Starts false, so a new box is not reserved until this is set.
     */
    @Column(nullable = false)
    private boolean committedFlag;

    public long getTagId() {
        return tagId;
    }

    public void setTagId(long tagId) {
        this.tagId = tagId;
    }

    public boolean isCommittedFlag() {
        return committedFlag;
    }

    public void setCommittedFlag(boolean committedFlag) {
        this.committedFlag = committedFlag;
    }

    /**
     * Returns the inherited id under the getLongId name.
     */
    public long getLongId() {
        return getId();
    }
}
