/*
 * Maps one row that links a whole bill, by int id, to a location within a location group;
 * BomItemToLocationFpo does the same for single bill items.
 */
package com.dortevia.fbdata.manufacturing;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * The default pick location of a bill of materials in one location group.
 */
@Entity
@Table(name = "bomtolocation")
public class BomToLocationFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * bomId and locationGroupId give the row its scope; nothing here stops duplicates for the same
     * pair.
     */
    private int bomId;

    private int locationGroupId;

    private int locationId;

    public int getBomId() {
        return bomId;
    }

    public void setBomId(int bomId) {
        this.bomId = bomId;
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
