/*
 * Sales order line entity mapped to table soitem, adding only a copy method to the columns
 * declared in SalesOrderItemFPO.
 */
package com.dortevia.fbdata.sales;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.util.TreeMap;

/**
 * A line of a sales order: a product sold, returned or dropped-shipped, or a discount, tax,
 * subtotal, note, shipping or miscellaneous line, with quantities, prices and cost.
 */
@Entity
@Table(name = "soitem")
public class SalesOrderItemFpo extends SalesOrderItemFPO {

    private static final long serialVersionUID = 1L;

    /**
     * A copy of the record as a new record (id 0, not stored yet), with its own custom field
     * values.
     */
    @Override
    public SalesOrderItemFpo clone() {
        try {
            SalesOrderItemFpo copy = (SalesOrderItemFpo) super.clone();
            copy.setId(0);
            // Gives the copy a new TreeMap holding the same entries rather than this line's map
            // object.
            copy.setCustomFieldMap(new TreeMap<>(getCustomFieldMap()));
            return copy;
        } catch (CloneNotSupportedException e) {
            // Not expected, since SalesOrderItemFPO is Cloneable; rethrown unchecked so clone
            // needs no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
