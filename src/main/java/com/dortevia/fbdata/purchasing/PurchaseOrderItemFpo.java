package com.dortevia.fbdata.purchasing;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * The PurchaseOrderItemFPO record stored in the poitem table; its fields and their meaning are in
 * PurchaseOrderItemFPO.
 */
@Entity
@Table(name = "poitem")
public class PurchaseOrderItemFpo extends PurchaseOrderItemFPO {

    private static final long serialVersionUID = 1L;

    /**
     * @return a field-by-field copy, id included; callers reset the id to store it as a new row
     */
    @Override
    public PurchaseOrderItemFpo clone() {
        try {
            return (PurchaseOrderItemFpo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
