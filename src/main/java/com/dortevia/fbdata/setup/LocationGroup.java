/*
 * Holds a location group as a plain serializable value with no persistence mapping, and implements
 * FBData typed on itself. getId/setId and getLocationGroupID/setLocationGroupID both work on the
 * one locationGroupID field, so a value set through either pair reads the same through both.
 */
package com.dortevia.fbdata.setup;

import com.dortevia.fbdata.FBData;

import java.io.Serializable;

/**
 * A location group as clients keep it in their location group caches and as orders refer to it.
 * getId and getLocationGroupID give the same id. userDefaultLG tells whether the group is the
 * default group of the user the object was made for.
 */
public class LocationGroup implements FBData<LocationGroup>, Serializable {

    private static final long serialVersionUID = 1L;

    private int locationGroupID;
    private String locationGroupName;
    /**
     * A new object counts as active until set otherwise.
     */
    private boolean active = true;
    /**
     * An int with no initialiser, so it reads 0 until set.
     */
    private int defaultQBClassID;
    /**
     * Depends on the user the object was built for, so two objects for the same group may differ
     * here.
     */
    private boolean userDefaultLG;

    @Override
    public int getId() {
        return locationGroupID;
    }

    public void setId(int id) {
        this.locationGroupID = id;
    }

    public int getLocationGroupID() {
        return locationGroupID;
    }

    public void setLocationGroupID(int locationGroupID) {
        this.locationGroupID = locationGroupID;
    }

    public String getLocationGroupName() {
        return locationGroupName;
    }

    public void setLocationGroupName(String locationGroupName) {
        this.locationGroupName = locationGroupName;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getDefaultQBClassID() {
        return defaultQBClassID;
    }

    public void setDefaultQBClassID(int defaultQBClassID) {
        this.defaultQBClassID = defaultQBClassID;
    }

    public boolean isUserDefaultLG() {
        return userDefaultLG;
    }

    public void setUserDefaultLG(boolean userDefaultLG) {
        this.userDefaultLG = userDefaultLG;
    }
}
