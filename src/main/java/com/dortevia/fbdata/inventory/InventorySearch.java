/*
 * Holds one read-only result row of the inventory search: a part's ids, number, description and
 * UOM, together with two quantities. All fields are final and are set once by the constructor.
 * There are only getters, so a row cannot change after it is built and can be serialized as is.
 */
package com.dortevia.fbdata.inventory;

import com.peldatec.util.Quantity;

import java.io.Serializable;

/**
 * A part as found by the inventory search, with its quantity on hand and committed in the
 * locations searched.
 */
public class InventorySearch implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int partId;
    private final String partNum;
    private final String partDescription;
    private final int uomId;
    private final String uomCode;
    private final Quantity qtyOnHand;
    private final Quantity qtyCommitted;

    /**
     * Takes every value as given with no checks, so a null text or quantity stays null in the row.
     */
    public InventorySearch(int partId, String partNum, String partDescription, int uomId, String uomCode,
            Quantity qtyOnHand, Quantity qtyCommitted) {
        this.partId = partId;
        this.partNum = partNum;
        this.partDescription = partDescription;
        this.uomId = uomId;
        this.uomCode = uomCode;
        this.qtyOnHand = qtyOnHand;
        this.qtyCommitted = qtyCommitted;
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

    public int getUomId() {
        return uomId;
    }

    public String getUomCode() {
        return uomCode;
    }

    public Quantity getQtyOnHand() {
        return qtyOnHand;
    }

    public Quantity getQtyCommitted() {
        return qtyCommitted;
    }
}
