/*
 * Concrete JPA entity for carton lines in table shipitem; it takes every column from ShipItem and
 * adds a clone that yields an unsaved copy.
 */
package com.dortevia.fbdata.shipping;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A line of a shipping carton: a quantity of one order item in the carton. The order item is the
 * sales, purchase or transfer order item that matches the order type.
 */
@Entity
@Table(name = "shipitem")
public class ShipItemFpo extends ShipItem {

    private static final long serialVersionUID = 1L;

    /**
     * A copy of the record as a new record (id 0, not stored yet).
     */
    @Override
    public ShipItemFpo clone() {
        try {
            // The copy is shallow, so it shares the Quantity, Money and Date objects of the
            // source; only the id is reset.
            ShipItemFpo copy = (ShipItemFpo) super.clone();
            copy.setId(0);
            return copy;
        } catch (CloneNotSupportedException e) {
            // ShipItem implements Cloneable, so this is not expected to run; wrapping the
            // exception keeps clone free of a throws clause.
            throw new IllegalStateException(e);
        }
    }
}
