/*
 * Maps one row of the location table and extends CustomFieldEntity typed on itself. Apart from
 * accessors it has two behaviours. setDefaultValues puts the flags back to those of a fresh
 * location, and stampDateLastModified runs as a persistence callback before every insert and
 * update. Neither the sort-order band nor the single default per type and group is checked here,
 * so callers that save rows must keep both rules.
 */
package com.dortevia.fbdata.setup;

import com.dortevia.fbdata.system.CustomFieldEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

/**
 * A place inside a location group where inventory is kept, such as a shelf or the receiving area.
 * Sort orders are kept in a band per group that starts at locationGroupId * 10000.
 */
@Entity
@Table(name = "location")
public class LocationFpo extends CustomFieldEntity<LocationFpo> {

    private static final long serialVersionUID = 1L;

    @Column(nullable = false)
    private String name;

    /**
     * Optional text of at most 1024 characters.
     */
    @Column(length = 1024)
    private String description;

    @Column(nullable = false)
    private int locationGroupId;

    /** The id of a LocationTypeConst. */
    @Column(nullable = false)
    private int typeId;

    /**
     * 0 stands for no parent, the value setDefaultValues restores.
     */
    @Column(nullable = false)
    private int parentId;

    /**
     * Falls in the band of its group: for locationGroupId 3 the band starts at 3 * 10000 = 30000,
     * so a location moved to another group needs a sort order in the new band.
     */
    @Column(nullable = false)
    private int sortOrder;

    /**
     * The initialisers give a new object the same flags setDefaultValues restores; defaultFlag and
     * parentId get false and 0 from Java defaults.
     */
    @Column(nullable = false)
    private boolean activeFlag = true;

    /** The default location of its type in its group. */
    @Column(nullable = false)
    private boolean defaultFlag;

    /**
     * Pickable, receivable and counted as available all start true, so a new location takes part
     * in picking, receiving and availability until one is turned off.
     */
    @Column(nullable = false)
    private boolean pickable = true;

    @Column(nullable = false)
    private boolean receivable = true;

    @Column(nullable = false)
    private boolean countedAsAvailable = true;

    /** The customer a consignment location belongs to, or 0. */
    @Column(nullable = false)
    private int defaultCustomerId;

    /**
     * Has no setter; only stampDateLastModified writes it, so the value loaded from the row is
     * replaced on the next save.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date dateLastModified;

    /**
     * Resets the flags to those of a new location: active, pickable, receivable and counted as
     * available, not the default of its type and without a parent.
     */
    public void setDefaultValues() {
        // Name, description, group, type, sort order, customer and modification date are left as
        // they are.
        activeFlag = true;
        defaultFlag = false;
        pickable = true;
        receivable = true;
        countedAsAvailable = true;
        parentId = 0;
    }

    /**
     * Every stored change moves the modification date, which clients send back so that a save made
     * from an out-of-date copy can be refused. The date is kept to whole seconds so that it
     * compares equal after a round trip through a date text.
     */
    @PrePersist
    @PreUpdate
    protected void stampDateLastModified() {
        // Integer division drops the milliseconds before multiplying back, e.g. 12345 ms / 1000 =
        // 12, times 1000 = 12000 ms.
        dateLastModified = new Date(System.currentTimeMillis() / 1000 * 1000);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getLocationGroupId() {
        return locationGroupId;
    }

    public void setLocationGroupId(int locationGroupId) {
        this.locationGroupId = locationGroupId;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public boolean isActiveFlag() {
        return activeFlag;
    }

    public void setActiveFlag(boolean activeFlag) {
        this.activeFlag = activeFlag;
    }

    public boolean isDefaultFlag() {
        return defaultFlag;
    }

    public void setDefaultFlag(boolean defaultFlag) {
        this.defaultFlag = defaultFlag;
    }

    public boolean isPickable() {
        return pickable;
    }

    public void setPickable(boolean pickable) {
        this.pickable = pickable;
    }

    public boolean isReceivable() {
        return receivable;
    }

    public void setReceivable(boolean receivable) {
        this.receivable = receivable;
    }

    public boolean isCountedAsAvailable() {
        return countedAsAvailable;
    }

    public void setCountedAsAvailable(boolean countedAsAvailable) {
        this.countedAsAvailable = countedAsAvailable;
    }

    public int getDefaultCustomerId() {
        return defaultCustomerId;
    }

    public void setDefaultCustomerId(int defaultCustomerId) {
        this.defaultCustomerId = defaultCustomerId;
    }

    public Date getDateLastModified() {
        return dateLastModified;
    }
}
