/*
 * Carries one order line that still needs a part, fixed in the constructor and read through
 * getters. Both quantities are in the line's unit, and partUomId is kept beside itemUomId so the
 * two units can be compared before converting into the part's unit.
 */
package com.dortevia.fbdata.transformers.manufacturing;

import com.peldatec.util.Quantity;

import java.io.Serializable;
import java.util.Date;

/**
 * An order line that still needs a part: the order's id, number and scheduled date, the line's
 * ordered and fulfilled quantities in the line's unit, the part's own unit and the line unit's
 * code.
 */
public class OrderNeededOnPartTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int id;

    private final String num;

    /**
     * Nothing here subtracts the quantities: the amount still owed is qtyToFulfill minus
     * qtyFulfilled, so 10 ordered with 4 fulfilled leaves 6 in the line's unit.
     */
    private final Quantity qtyToFulfill;

    private final Quantity qtyFulfilled;

    /**
     * When this equals partUomId, the line's quantities are already in the part's unit and need no
     * conversion.
     */
    private final int itemUomId;

    private final int partUomId;

    private final String uomCode;

    private final Date dateScheduled;

    public OrderNeededOnPartTransformer(int id, String num, Quantity qtyToFulfill, Quantity qtyFulfilled,
            int itemUomId, int partUomId, String uomCode, Date dateScheduled) {
        this.id = id;
        this.num = num;
        this.qtyToFulfill = qtyToFulfill;
        this.qtyFulfilled = qtyFulfilled;
        this.itemUomId = itemUomId;
        this.partUomId = partUomId;
        this.uomCode = uomCode;
        this.dateScheduled = dateScheduled;
    }

    public int getId() {
        return id;
    }

    public String getNum() {
        return num;
    }

    public Quantity getQtyToFulfill() {
        return qtyToFulfill;
    }

    public Quantity getQtyFulfilled() {
        return qtyFulfilled;
    }

    public int getItemUomId() {
        return itemUomId;
    }

    public int getPartUomId() {
        return partUomId;
    }

    public String getUomCode() {
        return uomCode;
    }

    public Date getDateScheduled() {
        return dateScheduled;
    }
}
