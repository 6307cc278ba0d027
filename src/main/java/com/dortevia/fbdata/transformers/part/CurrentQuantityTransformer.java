/*
 * Pairs a part id with its on-hand Quantity, set once in the constructor and read through getters,
 * and is Serializable so lists of these can be serialized whole.
 */
package com.dortevia.fbdata.transformers.part;

import com.peldatec.util.Quantity;

import java.io.Serializable;

/**
 * A part with its quantity on hand in all locations.
 */
public class CurrentQuantityTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int partId;
    private final Quantity qty;

    public CurrentQuantityTransformer(int partId, Quantity qty) {
        this.partId = partId;
        this.qty = qty;
    }

    public int getPartId() {
        return partId;
    }

    public Quantity getQty() {
        return qty;
    }
}
