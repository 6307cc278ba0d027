/*
 * Maps the uom table as an entity; all of the unit's stored fields and accessors are inherited
 * from UOMFPO, and this subclass adds only the JPA mapping.
 */
package com.dortevia.fbdata.misc;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A unit of measure such as Each, Foot or Pound. The type (UOMTypeConst) groups units that can be
 * converted into each other; an integral unit only takes whole quantities. Read-only units come
 * with a new database and cannot be deleted.
 */
@Entity
@Table(name = "uom")
public class UomFpo extends UOMFPO {

    private static final long serialVersionUID = 1L;
}
