/*
 * Carries one open work order line for a part within a location group, fixed in the constructor
 * and read through getters. It keeps both the line's unit id and the part's unit id so qtyTarget
 * can be converted into the part's unit.
 */
package com.dortevia.fbdata.transformers.manufacturing;

import com.peldatec.util.Quantity;

import java.io.Serializable;

/**
 * A line of an open work order in its location group: the part, the target quantity in the line's
 * unit and the part's own unit.
 */
public class WoItemQtyOnOrderTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int partId;

    private final String partNum;

    private final int partUomId;

    private final int woItemUomId;

    private final int locationGroupId;

    /**
     * Counted in woItemUomId, not partUomId; when the two ids match, the value needs no conversion
     * before it is compared with amounts in the part's unit.
     */
    private final Quantity qtyTarget;

    public WoItemQtyOnOrderTransformer(int partId, String partNum, int partUomId, int woItemUomId,
            int locationGroupId, Quantity qtyTarget) {
        this.partId = partId;
        this.partNum = partNum;
        this.partUomId = partUomId;
        this.woItemUomId = woItemUomId;
        this.locationGroupId = locationGroupId;
        this.qtyTarget = qtyTarget;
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

    public int getWoItemUomId() {
        return woItemUomId;
    }

    public int getLocationGroupId() {
        return locationGroupId;
    }

    public Quantity getQtyTarget() {
        return qtyTarget;
    }
}
