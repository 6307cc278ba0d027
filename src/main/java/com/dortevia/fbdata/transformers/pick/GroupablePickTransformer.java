/*
 * Holds four int values describing a pick, fixed by the constructor and read back only through
 * getters, so an instance never changes after creation; the fixed serialVersionUID keeps
 * serialized copies readable while the field list stays the same.
 */
package com.dortevia.fbdata.transformers.pick;

import java.io.Serializable;

/**
 * A pick that may be grouped with others of the same type and status, with the number of orders its items serve.
 */
public class GroupablePickTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int pickId;
    private final int typeId;
    private final int statusId;
    /**
     * Kept exactly as passed in; the class computes no count itself.
     */
    private final int countPickItemOrderId;

    public GroupablePickTransformer(int pickId, int typeId, int statusId, int countPickItemOrderId) {
        this.pickId = pickId;
        this.typeId = typeId;
        this.statusId = statusId;
        this.countPickItemOrderId = countPickItemOrderId;
    }

    public int getPickId() {
        return pickId;
    }

    public int getTypeId() {
        return typeId;
    }

    public int getStatusId() {
        return statusId;
    }

    public int getCountPickItemOrderId() {
        return countPickItemOrderId;
    }
}
