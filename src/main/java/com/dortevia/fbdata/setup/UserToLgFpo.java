/*
 * Binds the user-to-location-group link fields to the usertolg table. The ids, both flags and
 * their reset come from UserToLgFPO.
 */
package com.dortevia.fbdata.setup;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * Gives a user access to a location group. One of a user's groups may be marked as the default,
 * which new orders and lookups use when no group is named. A read-only link lets the user see the
 * group's records without changing them.
 */
@Entity
@Table(name = "usertolg")
public class UserToLgFpo extends UserToLgFPO {

    private static final long serialVersionUID = 1L;
}
