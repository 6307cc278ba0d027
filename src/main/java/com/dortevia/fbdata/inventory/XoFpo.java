/*
 * Gives the mapped columns and callbacks of XOFPO the xo table, adding no fields of its own.
 */
package com.dortevia.fbdata.inventory;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A transfer order: moves inventory between two location groups (ship, putaway or move type). The
 * owner-is-from flag tells which group's accounts carry the inventory while it is in transit.
 */
@Entity
@Table(name = "xo")
public class XoFpo extends XOFPO {

    private static final long serialVersionUID = 1L;
}
