/*
 * Maps the receipt-line fields inherited from ReceiptItemFPO onto the receiptitem table, and adds
 * a typed copy for callers that store a line again as a new row.
 */
package com.dortevia.fbdata.receiving;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * The ReceiptItemFPO record stored in the receiptitem table; its fields and their meaning are in
 * ReceiptItemFPO.
 */
@Entity
@Table(name = "receiptitem")
public class ReceiptItemFpo extends ReceiptItemFPO {

    private static final long serialVersionUID = 1L;

    /**
     * @return a field-by-field copy, id included; callers reset the id to store it as a new row
     */
    @Override
    public ReceiptItemFpo clone() {
        try {
            // Object.clone copies the fields shallowly, so the copy shares its Money, Quantity and
            // Date objects with the original.
            return (ReceiptItemFpo) super.clone();
        } catch (CloneNotSupportedException e) {
            // The superclass implements Cloneable, so this branch is not reached; it turns the
            // checked exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
