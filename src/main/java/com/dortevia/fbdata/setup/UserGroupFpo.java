/*
 * Binds the user group fields to the usergroup table. The no-argument constructor serves JPA, and
 * the other sets only the name through the inherited setter.
 */
package com.dortevia.fbdata.setup;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A group of users that shares a set of access rights (UserAccessFpo). Users join groups through
 * UserGroupRelationFpo.
 */
@Entity
@Table(name = "usergroup")
public class UserGroupFpo extends UserGroupFPO {

    private static final long serialVersionUID = 1L;

    public UserGroupFpo() {
    }

    public UserGroupFpo(String name) {
        setName(name);
    }
}
