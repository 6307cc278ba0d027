/*
 * Holds one location group assignment of a user as five values fixed by the constructor: the
 * assignment id, the group id and name, and two flags. The flags are primitives, so they are never
 * null.
 */
package com.dortevia.fbdata.transformers.user;

import java.io.Serializable;

/**
 * A location group a user is assigned to, with the id of the assignment (usertolg) and
 * whether it is the user's default group.
 */
public class LocationGroupForUserTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int userToLgId;
    private final int locationGroupId;
    private final String locationGroupName;
    private final boolean defaultFlag;
    private final boolean readOnly;

    /**
     * userToLgId and locationGroupId are adjacent ints, and defaultFlag and readOnly are adjacent
     * booleans, so swapping either pair compiles and silently flips the meaning of the row.
     */
    public LocationGroupForUserTransformer(int userToLgId, int locationGroupId, String locationGroupName, boolean defaultFlag,
            boolean readOnly) {
        this.userToLgId = userToLgId;
        this.locationGroupId = locationGroupId;
        this.locationGroupName = locationGroupName;
        this.defaultFlag = defaultFlag;
        this.readOnly = readOnly;
    }

    public int getUserToLgId() {
        return userToLgId;
    }

    public int getLocationGroupId() {
        return locationGroupId;
    }

    public String getLocationGroupName() {
        return locationGroupName;
    }

    public boolean isDefaultFlag() {
        return defaultFlag;
    }

    /**
     * @return whether the user may only view the location group's records
     */
    public boolean isReadOnly() {
        return readOnly;
    }
}
