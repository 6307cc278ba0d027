/*
 * Immutable snapshot of one location for the location cache. It holds the location's id, name,
 * description and type, its group, its location tag by both id and number, and its active and
 * receivable flags. Every value goes to the single constructor and is read back through getters,
 * so a cached entry's fields cannot change after loading.
 */
package com.dortevia.fbdata.transformers.locations;

import java.io.Serializable;

/**
 * A location with its group and its location tag, as loaded into the location cache.
 */
public class LocationTagTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int locationId;
    private final String locationName;
    private final String locationDescription;
    private final int locationGroupId;
    private final String locationGroupName;
    /**
     * Location type id, a raw int that this class does not interpret.
     */
    private final int locationTypeId;
    /**
     * Both the tag's id and its number are kept; they are separate values and cannot stand in for
     * each other.
     */
    private final long tagId;
    private final long tagNum;
    private final boolean active;
    /**
     * Whether goods can be received into the location.
     */
    private final boolean receivable;

    /**
     * Ten positional arguments, several sharing a type; swapping tagId and tagNum, or active and
     * receivable, compiles without error.
     */
    public LocationTagTransformer(int locationId, String locationName, String locationDescription, int locationGroupId, String locationGroupName, int locationTypeId, long tagId, long tagNum, boolean active, boolean receivable) {
        this.locationId = locationId;
        this.locationName = locationName;
        this.locationDescription = locationDescription;
        this.locationGroupId = locationGroupId;
        this.locationGroupName = locationGroupName;
        this.locationTypeId = locationTypeId;
        this.tagId = tagId;
        this.tagNum = tagNum;
        this.active = active;
        this.receivable = receivable;
    }

    public int getLocationId() {
        return locationId;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getLocationDescription() {
        return locationDescription;
    }

    public int getLocationGroupId() {
        return locationGroupId;
    }

    public String getLocationGroupName() {
        return locationGroupName;
    }

    public int getLocationTypeId() {
        return locationTypeId;
    }

    public long getTagId() {
        return tagId;
    }

    public long getTagNum() {
        return tagNum;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isReceivable() {
        return receivable;
    }
}
