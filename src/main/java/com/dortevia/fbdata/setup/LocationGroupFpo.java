/*
 * Adds only the entity and locationgroup table mapping; every column, callback and accessor comes
 * from LocationGroupFPO.
 */
package com.dortevia.fbdata.setup;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A group of locations, usually one warehouse or site. Users see and use only the groups they are
 * assigned to (UserToLgFpo).
 */
@Entity
@Table(name = "locationgroup")
public class LocationGroupFpo extends LocationGroupFPO {

    private static final long serialVersionUID = 1L;
}
