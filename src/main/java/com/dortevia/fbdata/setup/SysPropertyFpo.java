/*
 * Adds only the entity and sysproperties table mapping; the columns, flags and accessors all come
 * from SysPropertyFPO.
 */
package com.dortevia.fbdata.setup;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A company-wide setting stored as a key and a text value. Only properties that allow reading are
 * listed to clients, and only those that allow writing may be changed by them.
 */
@Entity
@Table(name = "sysproperties")
public class SysPropertyFpo extends SysPropertyFPO {

    private static final long serialVersionUID = 1L;
}
