/*
 * Holds the two non-null ids that link one user to one group. They are plain ints with no mapped
 * relationship, so this class does not check that either id exists.
 */
package com.dortevia.fbdata.setup;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;

/**
 * The stored fields of the usergrouprel table; UserGroupRelationFpo is the entity. This class also
 * serves the callers that still name the record UserGroupRelationFPO.
 */
@MappedSuperclass
public class UserGroupRelationFPO extends FbEntity {

    private static final long serialVersionUID = 1L;

    @Column(nullable = false)
    private int userId;

    /**
     * Neither column is unique on its own, so a user can be in many groups and a group can hold
     * many users.
     */
    @Column(nullable = false)
    private int groupId;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }
}
