/*
 * Implements LocationSearch as a serializable holder with one field per value. The ten-argument
 * constructor fills every field at once when a search row is built. The empty constructor and the
 * setters serve serialization and piecewise filling. Both group-id pairs read and write the single
 * locationGroupId field.
 */
package com.dortevia.fbdata.setup;

import java.io.Serializable;

/**
 * A location as kept in the location cache and listed in location searches.
 */
public class LocationSearchImpl implements LocationSearch, Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private String description;
    private String group;
    private int locationGroupId;
    private long tagNum;
    private long tagID;
    private int typeID;
    /**
     * Boolean fields default to false here, unlike LocationGroup, so an object from the empty
     * constructor is inactive and not receivable until set.
     */
    private boolean active;
    private boolean receivable;

    /**
     * Leaves every field at its Java default: 0, null or false.
     */
    public LocationSearchImpl() {
    }

    /**
     * Argument order matters: tagNum comes before tagID and both are long, and name, description
     * and group are all strings, so a swap still compiles.
     */
    public LocationSearchImpl(int id, String name, String description, String group, int locationGroupId, long tagNum,
                              long tagID, int typeID, boolean active, boolean receivable) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.group = group;
        this.locationGroupId = locationGroupId;
        this.tagNum = tagNum;
        this.tagID = tagID;
        this.typeID = typeID;
        this.active = active;
        this.receivable = receivable;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getGroup() {
        return group;
    }

    @Override
    public void setGroup(String group) {
        this.group = group;
    }

    /**
     * Alias of getLocationGroupId over the same field.
     */
    @Override
    public int getGroupID() {
        return locationGroupId;
    }

    @Override
    public void setGroupID(int groupID) {
        // Writes the field that setLocationGroupId also writes, so whichever is called last wins.
        this.locationGroupId = groupID;
    }

    @Override
    public int getLocationGroupId() {
        return locationGroupId;
    }

    @Override
    public void setLocationGroupId(int locationGroupId) {
        this.locationGroupId = locationGroupId;
    }

    @Override
    public long getTagNum() {
        return tagNum;
    }

    @Override
    public void setTagNum(long tagNum) {
        this.tagNum = tagNum;
    }

    @Override
    public long getTagID() {
        return tagID;
    }

    @Override
    public void setTagID(long tagID) {
        this.tagID = tagID;
    }

    @Override
    public int getTypeID() {
        return typeID;
    }

    @Override
    public void setTypeID(int typeID) {
        this.typeID = typeID;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public boolean isReceivable() {
        return receivable;
    }

    @Override
    public void setReceivable(boolean receivable) {
        this.receivable = receivable;
    }
}
