/*
 * Binds the user and group id pair to the usergrouprel table; every field comes from
 * UserGroupRelationFPO.
 */
package com.dortevia.fbdata.setup;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * Makes a user a member of a user group.
 */
@Entity
@Table(name = "usergrouprel")
public class UserGroupRelationFpo extends UserGroupRelationFPO {

    private static final long serialVersionUID = 1L;
}
