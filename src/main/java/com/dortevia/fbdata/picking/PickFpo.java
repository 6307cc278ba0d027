/*
 * Binds the pick table to an entity; every stored field and method is inherited from PickFPO, so
 * changes to what a pick stores belong there, not here.
 */
package com.dortevia.fbdata.picking;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A pick: a list of stock to take from the shelves for one or more orders of a location group. The
 * orders it serves are those of its PickItemFpo lines (each line names its order and order type).
 * Its number is the order number with the order type's prefix, or "G" and its id once it holds
 * items of several orders.
 */
@Entity
@Table(name = "pick")
public class PickFpo extends PickFPO {

    private static final long serialVersionUID = 1L;
}
