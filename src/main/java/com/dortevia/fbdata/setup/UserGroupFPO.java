/*
 * Holds the one stored field of a user group, its name, for the entity subclass. The column is
 * non-null and unique, so no two groups can share a name.
 */
package com.dortevia.fbdata.setup;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;

/**
 * The stored fields of the usergroup table; UserGroupFpo is the entity. This class also serves the
 * callers that still name the record UserGroupFPO.
 */
@MappedSuperclass
public class UserGroupFPO extends FbEntity {

    private static final long serialVersionUID = 1L;

    @Column(nullable = false, unique = true)
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
