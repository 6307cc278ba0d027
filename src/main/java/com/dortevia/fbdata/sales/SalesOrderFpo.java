/*
 * Sales order entity mapped to table so, adding only a copy method to the fields it inherits from
 * SalesOrderFPO.
 */
package com.dortevia.fbdata.sales;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.util.TreeMap;

/**
 * A sales order (quote, standard order or point of sale order), with its customer, addresses,
 * shipping, terms, tax and totals. Its lines are SalesOrderItemFpo rows. The last-modified date is
 * stamped on every save; saves check it against the client's copy.
 */
@Entity
@Table(name = "so")
public class SalesOrderFpo extends SalesOrderFPO {

    private static final long serialVersionUID = 1L;

    /**
     * A copy of the record as a new record (id 0, not stored yet), with its own custom field
     * values.
     */
    @Override
    public SalesOrderFpo clone() {
        try {
            SalesOrderFpo copy = (SalesOrderFpo) super.clone();
            // Zero marks the copy as unsaved, so a save inserts it rather than overwriting the
            // original.
            copy.setId(0);
            // The copy gets a new TreeMap with the same entries, not this record's map object.
            copy.setCustomFieldMap(new TreeMap<>(getCustomFieldMap()));
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
