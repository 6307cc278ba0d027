/*
 * Pairs a part id with its two stocking levels, set once in the constructor and read through
 * getters.
 */
package com.dortevia.fbdata.transformers.part;

import com.peldatec.util.Quantity;

import java.io.Serializable;

/**
 * A part with its reorder point and order-up-to level.
 */
public class PartReorderPointTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int partId;
    private final Quantity reorderPoint;
    private final Quantity orderUpToLevel;

    /**
     * Both levels are Quantity, so a call that swaps reorderPoint and orderUpToLevel still
     * compiles; keep the parameter order.
     */
    public PartReorderPointTransformer(int partId, Quantity reorderPoint, Quantity orderUpToLevel) {
        this.partId = partId;
        this.reorderPoint = reorderPoint;
        this.orderUpToLevel = orderUpToLevel;
    }

    public int getPartId() {
        return partId;
    }

    public Quantity getReorderPoint() {
        return reorderPoint;
    }

    public Quantity getOrderUpToLevel() {
        return orderUpToLevel;
    }
}
