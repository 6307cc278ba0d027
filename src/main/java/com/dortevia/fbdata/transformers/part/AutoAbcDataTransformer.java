/*
 * Carries one part's movement figure beside the all-parts total for the ABC analysis, fixed in the
 * constructor and read through getters.
 */
package com.dortevia.fbdata.transformers.part;

import com.peldatec.util.Quantity;

import java.io.Serializable;

/**
 * A part's inventory movement over a period for the ABC analysis: the part's quantity moved and the
 * total quantity moved by all parts, both in the parts' own UOMs.
 */
public class AutoAbcDataTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int partId;
    private final String partNum;
    private final String partDescription;
    private final String partAbcCode;
    private final int partUomId;
    /**
     * This part's share of movement is changeQty divided by totalQty; with 25 moved out of 200 in
     * total, the share is 0.125.
     */
    private final Quantity changeQty;
    /**
     * Describes all parts rather than this one, so adding it up across rows would count the total
     * more than once.
     */
    private final Quantity totalQty;

    public AutoAbcDataTransformer(int partId, String partNum, String partDescription, String partAbcCode, int partUomId,
            Quantity changeQty, Quantity totalQty) {
        this.partId = partId;
        this.partNum = partNum;
        this.partDescription = partDescription;
        this.partAbcCode = partAbcCode;
        this.partUomId = partUomId;
        this.changeQty = changeQty;
        this.totalQty = totalQty;
    }

    public int getPartId() {
        return partId;
    }

    public String getPartNum() {
        return partNum;
    }

    public String getPartDescription() {
        return partDescription;
    }

    public String getPartAbcCode() {
        return partAbcCode;
    }

    public int getPartUomId() {
        return partUomId;
    }

    public Quantity getChangeQty() {
        return changeQty;
    }

    public Quantity getTotalQty() {
        return totalQty;
    }
}
