package com.dortevia.fbdata.purchasing;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * The PurchaseOrderFPO record stored in the po table; its fields and their meaning are in
 * PurchaseOrderFPO.
 */
@Entity
@Table(name = "po")
public class PurchaseOrderFpo extends PurchaseOrderFPO {

    private static final long serialVersionUID = 1L;

    /**
     * @return a field-by-field copy, id included; callers reset the id to store it as a new row
     */
    @Override
    public PurchaseOrderFpo clone() {
        try {
            return (PurchaseOrderFpo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
