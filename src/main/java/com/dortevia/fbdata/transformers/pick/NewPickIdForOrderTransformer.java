/*
 * Carries four int values for one pick, set once in the constructor and exposed through getters
 * with no logic between; being Serializable with a fixed serialVersionUID, it can cross
 * serialization boundaries unchanged.
 */
package com.dortevia.fbdata.transformers.pick;

import java.io.Serializable;

/**
 * The orders a pick's items serve: how many there are and, for a pick of one order, that order
 * (the highest order id and type of the items).
 */
public class NewPickIdForOrderTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int pickId;
    private final int orderCount;
    /**
     * Stored as given, whatever orderCount holds; nothing here checks that the two agree.
     */
    private final int maxOrderId;
    private final int maxOrderTypeId;

    public NewPickIdForOrderTransformer(int pickId, int orderCount, int maxOrderId, int maxOrderTypeId) {
        this.pickId = pickId;
        this.orderCount = orderCount;
        this.maxOrderId = maxOrderId;
        this.maxOrderTypeId = maxOrderTypeId;
    }

    public int getPickId() {
        return pickId;
    }

    public int getOrderCount() {
        return orderCount;
    }

    public int getMaxOrderId() {
        return maxOrderId;
    }

    public int getMaxOrderTypeId() {
        return maxOrderTypeId;
    }
}
