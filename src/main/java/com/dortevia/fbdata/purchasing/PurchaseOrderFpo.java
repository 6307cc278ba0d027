/*
 * Turns the purchase order fields into the stored entity of the po table and adds a clone that
 * returns an unsaved copy.
 */
package com.dortevia.fbdata.purchasing;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.util.TreeMap;

/**
 * The PurchaseOrderFPO record stored in the po table; its fields and their meaning are in
 * PurchaseOrderFPO.
 */
@Entity
@Table(name = "po")
public class PurchaseOrderFpo extends PurchaseOrderFPO {

    private static final long serialVersionUID = 1L;

    /**
     * A copy of the record as a new record (id 0, not stored yet), with its own custom field
     * values.
     */
    @Override
    public PurchaseOrderFpo clone() {
        try {
            PurchaseOrderFpo copy = (PurchaseOrderFpo) super.clone();
            copy.setId(0);
            // Object.clone copies only the map reference, so a new TreeMap keeps the custom fields
            // of the two records apart.
            copy.setCustomFieldMap(new TreeMap<>(getCustomFieldMap()));
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
