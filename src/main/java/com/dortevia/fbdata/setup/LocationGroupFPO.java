/*
 * Keeps the mapped columns and the date callback of the location group record in a mapped
 * superclass, so LocationGroupFpo only adds the entity and table mapping. New groups start active
 * with qbClassId 0, which setDefaultValues restores. stampDateLastModified runs before every
 * insert and update.
 */
package com.dortevia.fbdata.setup;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

/**
 * The stored fields of the locationgroup table; LocationGroupFpo is the entity. This class also
 * serves the callers that still name the record LocationGroupFPO.
 */
@MappedSuperclass
public class LocationGroupFPO extends FbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Unique, so the database refuses a second group with the same name.
     */
    @Column(nullable = false, unique = true)
    private String name;

    @Column(nullable = false)
    private boolean activeFlag = true;

    /** The accounting class of the group, or 0 for none. */
    @Column(nullable = false)
    private int qbClassId;

    /**
     * Has no setter; only the callback writes it.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date dateLastModified;

    /** Resets the group to a new active group without an accounting class. */
    public void setDefaultValues() {
        activeFlag = true;
        qbClassId = 0;
    }

    /**
     * Every stored change moves the modification date, which clients send back so that a save made
     * from an out-of-date copy can be refused. The date is kept to whole seconds so that it
     * compares equal after a round trip through a date text.
     */
    @PrePersist
    @PreUpdate
    protected void stampDateLastModified() {
        // Drops the milliseconds by integer division, e.g. 4999 ms becomes 4 * 1000 = 4000 ms.
        dateLastModified = new Date(System.currentTimeMillis() / 1000 * 1000);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isActiveFlag() {
        return activeFlag;
    }

    public void setActiveFlag(boolean activeFlag) {
        this.activeFlag = activeFlag;
    }

    public int getQbClassId() {
        return qbClassId;
    }

    public void setQbClassId(int qbClassId) {
        this.qbClassId = qbClassId;
    }

    public Date getDateLastModified() {
        return dateLastModified;
    }
}
