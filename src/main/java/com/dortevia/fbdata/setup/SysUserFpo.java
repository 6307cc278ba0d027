/*
 * Adds only the entity and sysuser table mapping; all columns and the password and display-name
 * logic come from SysUserFPO.
 */
package com.dortevia.fbdata.setup;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A user who can log in to the server. The user with id 1 is the built-in admin user. The password
 * is kept as the encrypted text the client sends at login.
 */
@Entity
@Table(name = "sysuser")
public class SysUserFpo extends SysUserFPO {

    private static final long serialVersionUID = 1L;
}
