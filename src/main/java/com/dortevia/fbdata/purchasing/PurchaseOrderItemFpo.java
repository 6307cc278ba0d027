/*
 * Turns the purchase order line fields into the stored entity of the poitem table and adds a clone
 * that returns an unsaved copy with its own custom field map.
 */
package com.dortevia.fbdata.purchasing;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.util.TreeMap;

/**
 * The PurchaseOrderItemFPO record stored in the poitem table; its fields and their meaning are in
 * PurchaseOrderItemFPO.
 */
@Entity
@Table(name = "poitem")
public class PurchaseOrderItemFpo extends PurchaseOrderItemFPO {

    private static final long serialVersionUID = 1L;

    /**
     * A copy of the record as a new record (id 0, not stored yet), with its own custom field
     * values.
     */
    @Override
    public PurchaseOrderItemFpo clone() {
        try {
            PurchaseOrderItemFpo copy = (PurchaseOrderItemFpo) super.clone();
            copy.setId(0);
            // Object.clone shares the map reference, so the copy gets its own TreeMap; the Money
            // and Quantity fields stay shared references.
            copy.setCustomFieldMap(new TreeMap<>(getCustomFieldMap()));
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
