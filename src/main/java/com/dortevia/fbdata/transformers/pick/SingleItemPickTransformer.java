/*
 * Three int values tying a pick to one order and its order type, fixed at construction and only
 * read afterwards; because they are primitive ints, none of them can be null.
 */
package com.dortevia.fbdata.transformers.pick;

import java.io.Serializable;

/**
 * A pick of a single item and the order it serves.
 */
public class SingleItemPickTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int pickId;
    private final int orderId;
    private final int orderTypeId;

    public SingleItemPickTransformer(int pickId, int orderId, int orderTypeId) {
        this.pickId = pickId;
        this.orderId = orderId;
        this.orderTypeId = orderTypeId;
    }

    public int getPickId() {
        return pickId;
    }

    public int getOrderId() {
        return orderId;
    }

    public int getOrderTypeId() {
        return orderTypeId;
    }
}
