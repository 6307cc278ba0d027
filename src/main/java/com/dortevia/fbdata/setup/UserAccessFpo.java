/*
 * Entity for one useraccess row, pairing a user group id with the name of a right. Both columns
 * are non-null, and the group id is a plain int with no mapped relationship to the group.
 */
package com.dortevia.fbdata.setup;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * One access right held by a user group. The module name is the name of the right, such as "Part"
 * or "SalesPoint-Drop Ship"; report rights use the report's right name.
 */
@Entity
@Table(name = "useraccess")
public class UserAccessFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    @Column(nullable = false)
    private int groupId;

    @Column(nullable = false)
    private String moduleName;

    public UserAccessFpo() {
    }

    /**
     * The Integer group id is unboxed into the int field, so passing null throws
     * NullPointerException.
     */
    public UserAccessFpo(Integer groupId, String moduleName) {
        this.groupId = groupId;
        this.moduleName = moduleName;
    }

    /** Clears the group and the right, as on a new record. */
    public void setDefaultValues() {
        // After this reset moduleName is null, which its nullable = false column does not allow,
        // so set a right name before saving.
        groupId = 0;
        moduleName = null;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }
}
