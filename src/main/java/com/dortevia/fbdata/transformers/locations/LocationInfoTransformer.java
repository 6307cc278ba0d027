/*
 * Immutable row pairing a pickable tag with the location and location group it sits in, with the
 * names of both and the location's sort order. Values come only through the constructor.
 */
package com.dortevia.fbdata.transformers.locations;

import java.io.Serializable;

/**
 * A tag holding a part in a location where it can be picked, with its location and group.
 */
public class LocationInfoTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Id of the tag, not its number.
     */
    private final long tagId;
    private final int locationId;
    private final String locationName;
    /**
     * Sort position of the location, carried as plain data; this class neither sorts nor compares
     * by it.
     */
    private final int locationSortOrder;
    private final int locationGroupId;
    private final String locationGroupName;

    public LocationInfoTransformer(long tagId, int locationId, String locationName, int locationSortOrder, int locationGroupId, String locationGroupName) {
        this.tagId = tagId;
        this.locationId = locationId;
        this.locationName = locationName;
        this.locationSortOrder = locationSortOrder;
        this.locationGroupId = locationGroupId;
        this.locationGroupName = locationGroupName;
    }

    public long getTagId() {
        return tagId;
    }

    public int getLocationId() {
        return locationId;
    }

    public String getLocationName() {
        return locationName;
    }

    public int getLocationSortOrder() {
        return locationSortOrder;
    }

    public int getLocationGroupId() {
        return locationGroupId;
    }

    public String getLocationGroupName() {
        return locationGroupName;
    }
}
