/*
 * Immutable row for one open transfer order line of a part, read through getters after a single
 * constructor call. The line's two quantities are in uomId, and partUomId names the part's UOM
 * that the caller converts them to. fromLgId and toLgId are the two location groups of the order.
 */
package com.dortevia.fbdata.transformers.inventory;

import com.peldatec.util.Quantity;

import java.io.Serializable;

/**
 * An open transfer order line of a part with the order's location groups, the line's quantities in
 * its own UOM and the part's UOM to convert them to.
 */
public class XoPartTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int partId;
    private final String partNum;
    private final int partUomId;
    /**
     * Type id of the line, kept as a raw int that this class does not interpret.
     */
    private final int typeId;
    /**
     * UOM of qtyToFulfill and qtyFulfilled; it can differ from partUomId.
     */
    private final int uomId;
    private final Quantity qtyToFulfill;
    private final Quantity qtyFulfilled;
    private final int fromLgId;
    private final int toLgId;

    /**
     * Arguments are stored as given, with no null checks on partNum or the quantities.
     */
    public XoPartTransformer(int partId, String partNum, int partUomId, int typeId, int uomId, Quantity qtyToFulfill,
            Quantity qtyFulfilled, int fromLgId, int toLgId) {
        this.partId = partId;
        this.partNum = partNum;
        this.partUomId = partUomId;
        this.typeId = typeId;
        this.uomId = uomId;
        this.qtyToFulfill = qtyToFulfill;
        this.qtyFulfilled = qtyFulfilled;
        this.fromLgId = fromLgId;
        this.toLgId = toLgId;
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

    public int getTypeId() {
        return typeId;
    }

    public int getUomId() {
        return uomId;
    }

    public Quantity getQtyToFulfill() {
        return qtyToFulfill;
    }

    public Quantity getQtyFulfilled() {
        return qtyFulfilled;
    }

    public int getFromLgId() {
        return fromLgId;
    }

    public int getToLgId() {
        return toLgId;
    }
}
