/*
 * Maps one row that links a bill item, through int ids only, to a location within a location
 * group; it has no behavior beyond its getters and setters.
 */
package com.dortevia.fbdata.manufacturing;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * The default pick location of a bill of materials item in one location group.
 */
@Entity
@Table(name = "bomitemtolocation")
public class BomItemToLocationFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    private int bomItemId;

    /**
     * Together with bomItemId this decides which row applies; nothing here prevents two rows for
     * the same item and group.
     */
    private int locationGroupId;

    private int locationId;

    public int getBomItemId() {
        return bomItemId;
    }

    public void setBomItemId(int bomItemId) {
        this.bomItemId = bomItemId;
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
