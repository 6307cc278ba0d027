/*
 * Holds one of a user's group memberships as three values fixed by the constructor and read back
 * unchanged.
 */
package com.dortevia.fbdata.transformers.user;

import java.io.Serializable;

/**
 * A user group a user belongs to: the id of the membership (usergrouprel), the group id and
 * the group name.
 */
public class UserGroupTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int id;
    private final int groupId;
    private final String userGroupName;

    /**
     * id and groupId are adjacent ints, so passing them in swapped order compiles and goes
     * unnoticed; id comes first.
     */
    public UserGroupTransformer(int id, int groupId, String userGroupName) {
        this.id = id;
        this.groupId = groupId;
        this.userGroupName = userGroupName;
    }

    public int getId() {
        return id;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getUserGroupName() {
        return userGroupName;
    }
}
