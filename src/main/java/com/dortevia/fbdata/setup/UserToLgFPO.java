/*
 * Holds the link from one user to one location group, with two flags: default and read-only. Both
 * ids are plain non-null ints with no mapped relationship. readOnly has no accessor in this class,
 * so within it the value changes only through setDefaultValues.
 */
package com.dortevia.fbdata.setup;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;

/**
 * The stored fields of the usertolg table; UserToLgFpo is the entity. This class also serves the
 * callers that still name the record UserToLgFPO.
 */
@MappedSuperclass
public class UserToLgFPO extends FbEntity {

    private static final long serialVersionUID = 1L;

    @Column(nullable = false)
    private int userId;

    @Column(nullable = false)
    private int locationGroupId;

    @Column(nullable = false)
    private boolean defaultFlag;

    /** Read by the access queries of UserToLgRepository. */
    @Column(nullable = false)
    private boolean readOnly;

    /** Resets the link to a full-access link that is not the user's default group. */
    public void setDefaultValues() {
        // Only the flags are reset. userId and locationGroupId keep their values, so a reset link
        // still names the same user and group.
        defaultFlag = false;
        readOnly = false;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getLocationGroupId() {
        return locationGroupId;
    }

    public void setLocationGroupId(int locationGroupId) {
        this.locationGroupId = locationGroupId;
    }

    public boolean isDefaultFlag() {
        return defaultFlag;
    }

    public void setDefaultFlag(boolean defaultFlag) {
        this.defaultFlag = defaultFlag;
    }
}
