/*
 * Immutable location list row holding the location's id and name, its group's id and name, and the
 * id of the location's tag.
 */
package com.dortevia.fbdata.transformers.locations;

import java.io.Serializable;

/**
 * A row of a location list: the location, its group and the id of its location tag.
 */
public class LocationRowDataTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int id;
    private final String name;
    private final int locationGroupId;
    private final String locationGroupName;
    /**
     * Tag id, whereas LocationSearchTransformer carries the tag number instead.
     */
    private final long tagId;

    public LocationRowDataTransformer(int id, String name, int locationGroupId, String locationGroupName, long tagId) {
        this.id = id;
        this.name = name;
        this.locationGroupId = locationGroupId;
        this.locationGroupName = locationGroupName;
        this.tagId = tagId;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getLocationGroupId() {
        return locationGroupId;
    }

    public String getLocationGroupName() {
        return locationGroupName;
    }

    public long getTagId() {
        return tagId;
    }
}
