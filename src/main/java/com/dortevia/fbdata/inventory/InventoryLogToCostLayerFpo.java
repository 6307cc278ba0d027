/*
 * Stores one link row between an inventory log and a cost layer, together with the quantity moved.
 * The log is referenced by its long id and the layer by its int id; both are plain numbers rather
 * than relations.
 */
package com.dortevia.fbdata.inventory;

import com.dortevia.fbdata.FbEntityLong;
import com.peldatec.util.Quantity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * Links an inventory log to a cost layer it added to or took from, with the quantity involved
 * (negative when taken from the layer).
 */
@Entity
@Table(name = "inventorylogtocostlayer")
public class InventoryLogToCostLayerFpo extends FbEntityLong {

    private static final long serialVersionUID = 1L;

    @Column(nullable = false)
    private long inventoryLogId;

    @Column(nullable = false)
    private int costLayerId;

    /**
     * Starts at ZERO, so an unset quantity reads as zero. The sign follows the class rule: three
     * units taken from a layer give -3.
     */
    private Quantity qty = Quantity.ZERO;

    public long getInventoryLogId() {
        return inventoryLogId;
    }

    public void setInventoryLogId(long inventoryLogId) {
        this.inventoryLogId = inventoryLogId;
    }

    public int getCostLayerId() {
        return costLayerId;
    }

    public void setCostLayerId(int costLayerId) {
        this.costLayerId = costLayerId;
    }

    public Quantity getQty() {
        return qty;
    }

    public void setQty(Quantity qty) {
        this.qty = qty;
    }
}
