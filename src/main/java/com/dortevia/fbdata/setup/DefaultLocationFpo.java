/*
 * Entity linking a part to its default location within a location group by three integer ids,
 * mapped to table defaultlocation.
 */
package com.dortevia.fbdata.setup;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * The location a part is put into by default within one location group. A part has at most one
 * default location per group.
 */
@Entity
@Table(name = "defaultlocation")
public class DefaultLocationFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    @Column(nullable = false)
    private int partId;

    @Column(nullable = false)
    private int locationGroupId;

    @Column(nullable = false)
    private int locationId;

    /** Clears the part, group and location, as on a new record. */
    public void setDefaultValues() {
        // All three ids are already 0 on a new object, so this changes nothing there; on an
        // existing one it clears the three ids but leaves the record's own id.
        partId = 0;
        locationGroupId = 0;
        locationId = 0;
    }

    public int getPartId() {
        return partId;
    }

    public void setPartId(int partId) {
        this.partId = partId;
    }

    public int getLocationGroupId() {
        return locationGroupId;
    }

    public void setLocationGroupId(int locationGroupId) {
        this.locationGroupId = locationGroupId;
    }

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }
}
