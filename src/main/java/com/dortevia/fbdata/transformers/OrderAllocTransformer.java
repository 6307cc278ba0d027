/*
 * Immutable row holding one open order item's part, location group and quantities; it is filled
 * only through the constructor and read through getters. Both quantities are in the item's UOM,
 * itemUomId, and partUomId is carried alongside so the caller has both UOMs it needs to convert
 * them into the part's unit.
 */
package com.dortevia.fbdata.transformers;

import com.peldatec.util.Quantity;

import java.io.Serializable;

/**
 * One open order item that allocates or brings in a part: the part, the order's location group,
 * and the item's quantities in the item's UOM, which callers convert to the part's UOM.
 */
public class OrderAllocTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int partId;

    private final String partNum;

    /**
     * UOM of the part, which the quantities are converted into.
     */
    private final int partUomId;

    /**
     * UOM that qtyToFulfill and qtyFulfilled are expressed in.
     */
    private final int itemUomId;

    private final Quantity qtyToFulfill;

    private final Quantity qtyFulfilled;

    /**
     * Location group of the order the item belongs to.
     */
    private final int locationGroupId;

    /**
     * Stores every argument as given, without null checks or copies, so the Quantity objects are
     * shared with the caller.
     */
    public OrderAllocTransformer(int partId, String partNum, int partUomId, int itemUomId, Quantity qtyToFulfill,
            Quantity qtyFulfilled, int locationGroupId) {
        this.partId = partId;
        this.partNum = partNum;
        this.partUomId = partUomId;
        this.itemUomId = itemUomId;
        this.qtyToFulfill = qtyToFulfill;
        this.qtyFulfilled = qtyFulfilled;
        this.locationGroupId = locationGroupId;
    }

    public int getPartId() {
        return partId;
    }

    public String getPartNum() {
        return partNum;
    }

    public int getPartUomId() {
        return partUomId;
    }

    public int getItemUomId() {
        return itemUomId;
    }

    public Quantity getQtyToFulfill() {
        return qtyToFulfill;
    }

    public Quantity getQtyFulfilled() {
        return qtyFulfilled;
    }

    public int getLocationGroupId() {
        return locationGroupId;
    }
}
