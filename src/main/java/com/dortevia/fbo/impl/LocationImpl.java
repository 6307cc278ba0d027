/*
 * Holds one stock location as plain fields: identity, group, type, parent, sort order, tag, and
 * the pickable, receivable and counted-as-available flags. Four flags start true by their
 * initializers; setDefaultValues puts those back and clears the default flag and the parent.
 * getDisplayName builds the label for the location from its group name and its own name.
 */
package com.dortevia.fbo.impl;

import com.dortevia.fbo.Location;

/**
 * The {@link Location} held in plain fields; it travels to clients by serialization.
 */
public class LocationImpl implements Location {

    private static final long serialVersionUID = 1L;

    private int locationID;
    private String name;
    private String description;
    private int locationGroupID;
    private String locationGroupName;
    /**
     * typeID is a bare int; nothing here maps it to a named type.
     */
    private int typeID;
    private int parentID;
    private int sortOrder;
    /**
     * tagID and tagNumber are separate long values, each with its own setter.
     */
    private long tagID;
    private long tagNumber;
    /**
     * These four start true, so a new location is active, pickable, receivable and counted as
     * available without further calls; defaultFlag starts false.
     */
    private boolean active = true;
    private boolean defaultFlag;
    private boolean pickable = true;
    private boolean receivable = true;
    private boolean countedAsAvailable = true;

    @Override
    public int getLocationID() {
        return locationID;
    }

    @Override
    public void setLocationID(int locationID) {
        this.locationID = locationID;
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
    public int getLocationGroupID() {
        return locationGroupID;
    }

    @Override
    public void setLocationGroupID(int locationGroupID) {
        this.locationGroupID = locationGroupID;
    }

    @Override
    public String getLocationGroupName() {
        return locationGroupName;
    }

    @Override
    public void setLocationGroupName(String locationGroupName) {
        this.locationGroupName = locationGroupName;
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
    public int getParentID() {
        return parentID;
    }

    @Override
    public void setParentID(int parentID) {
        this.parentID = parentID;
    }

    @Override
    public int getSortOrder() {
        return sortOrder;
    }

    @Override
    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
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
    public long getTagNumber() {
        return tagNumber;
    }

    @Override
    public void setTagNumber(long tagNumber) {
        this.tagNumber = tagNumber;
    }

    @Override
    public boolean getActive() {
        return active;
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public boolean isDefault() {
        return defaultFlag;
    }

    @Override
    public void setDefault(boolean defaultFlag) {
        this.defaultFlag = defaultFlag;
    }

    @Override
    public boolean isPickable() {
        return pickable;
    }

    @Override
    public void setPickable(boolean pickable) {
        this.pickable = pickable;
    }

    @Override
    public boolean isReceivable() {
        return receivable;
    }

    @Override
    public void setReceivable(boolean receivable) {
        this.receivable = receivable;
    }

    @Override
    public boolean isCountedAsAvailable() {
        return countedAsAvailable;
    }

    @Override
    public void setCountedAsAvailable(boolean countedAsAvailable) {
        this.countedAsAvailable = countedAsAvailable;
    }

    @Override
    public String getDisplayName() {
        // With group "Main" and name "A1" the result is "Main-A1"; with a null group name it is
        // just "A1".
        if (locationGroupName != null) {
            return locationGroupName + "-" + name;
        }
        return name;
    }

    @Override
    public void setDefaultValues() {
        // Restores only the flags and parentID; id, names, group, type, sort order and tags keep
        // whatever they held.
        active = true;
        defaultFlag = false;
        pickable = true;
        receivable = true;
        countedAsAvailable = true;
        // Zero is the same parentID a new location starts with.
        parentID = 0;
    }
}
