/*
 * Holds a work order's ids, number, note, description and bill id for one pick item, all final and
 * returned by the getters exactly as the constructor received them.
 */
package com.dortevia.fbdata.transformers.pick;

import java.io.Serializable;

/**
 * The work order, line and bill of a pick item of a work order.
 */
public class WorkOrderPickItemTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int woId;
    private final int woItemId;
    private final String woNum;
    private final String woNote;
    private final String woDesc;
    /**
     * Primitive like the other ids, so unlike the String fields it can never be null.
     */
    private final int bomId;

    /**
     * woNote and woDesc are neighbouring String parameters, so a swap between them compiles.
     */
    public WorkOrderPickItemTransformer(int woId, int woItemId, String woNum, String woNote, String woDesc,
            int bomId) {
        this.woId = woId;
        this.woItemId = woItemId;
        this.woNum = woNum;
        this.woNote = woNote;
        this.woDesc = woDesc;
        this.bomId = bomId;
    }

    public int getWoId() {
        return woId;
    }

    public int getWoItemId() {
        return woItemId;
    }

    public String getWoNum() {
        return woNum;
    }

    public String getWoNote() {
        return woNote;
    }

    public String getWoDesc() {
        return woDesc;
    }

    public int getBomId() {
        return bomId;
    }
}
