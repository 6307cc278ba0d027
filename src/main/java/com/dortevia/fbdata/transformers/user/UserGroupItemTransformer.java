/*
 * Holds one membership row of a user group as three values fixed by the constructor and returned
 * unchanged.
 */
package com.dortevia.fbdata.transformers.user;

import java.io.Serializable;

/**
 * An active member of a user group: the id of the membership (usergrouprel), the user id and
 * the user name.
 */
public class UserGroupItemTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int userGroupId;
    private final int sysUserId;
    private final String userName;

    /**
     * userGroupId and sysUserId are adjacent ints, so a caller that swaps them compiles and builds
     * a row that points at the wrong records.
     */
    public UserGroupItemTransformer(int userGroupId, int sysUserId, String userName) {
        this.userGroupId = userGroupId;
        this.sysUserId = sysUserId;
        this.userName = userName;
    }

    public int getUserGroupId() {
        return userGroupId;
    }

    public int getSysUserId() {
        return sysUserId;
    }

    public String getUserName() {
        return userName;
    }
}
