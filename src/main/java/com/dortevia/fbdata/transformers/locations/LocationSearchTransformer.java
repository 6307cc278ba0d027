/*
 * Immutable row for the location search. It holds the location's id, name and description, its
 * group's id and name, and the number of its location tag. Everything is set once in the
 * constructor.
 */
package com.dortevia.fbdata.transformers.locations;

import java.io.Serializable;

/**
 * A row of the location search: the location, its group and the number of its location tag.
 */
public class LocationSearchTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int locationId;
    private final String locationName;
    /**
     * Description of the location; it may be null, since nothing checks it.
     */
    private final String description;
    private final int locationGroupId;
    private final String locationGroupName;
    /**
     * Tag number, not the tag id that LocationRowDataTransformer carries.
     */
    private final long tagNum;

    public LocationSearchTransformer(int locationId, String locationName, String description, int locationGroupId, String locationGroupName, long tagNum) {
        this.locationId = locationId;
        this.locationName = locationName;
        this.description = description;
        this.locationGroupId = locationGroupId;
        this.locationGroupName = locationGroupName;
        this.tagNum = tagNum;
    }

    public int getLocationId() {
        return locationId;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getDescription() {
        return description;
    }

    public int getLocationGroupId() {
        return locationGroupId;
    }

    public String getLocationGroupName() {
        return locationGroupName;
    }

    public long getTagNum() {
        return tagNum;
    }
}
