/*
 * Carries one result row of an inventory search. The one-argument constructor builds it from an
 * InventorySearch record, folding the record's flat part and unit columns into two reference
 * objects and copying the two quantities. The empty constructor and setters serve when the row is
 * filled field by field instead.
 */
package com.dortevia.rest.data.inventory;

import com.dortevia.fbdata.inventory.InventorySearch;
import com.dortevia.rest.data.common.ReferenceObjectAbbreviationRest;
import com.dortevia.rest.data.common.ReferenceObjectRest;
import com.peldatec.util.Quantity;

import java.io.Serializable;

/**
 * A row of the inventory search: the part, its unit of measure, and its quantity on hand and
 * committed in the locations searched.
 */
public class InventorySearchRest implements Serializable {

    private static final long serialVersionUID = 1L;

    private ReferenceObjectRest part;
    private ReferenceObjectAbbreviationRest uom;
    private Quantity qtyOnHand;
    private Quantity qtyCommitted;

    public InventorySearchRest() {
    }

    public InventorySearchRest(InventorySearch inventorySearch) {
        // Builds the part reference from three of the record's part columns in the order id, part
        // number, description.
        this.part = new ReferenceObjectRest(inventorySearch.getPartId(), inventorySearch.getPartNum(),
                inventorySearch.getPartDescription());
        // Passes null as the second of the three arguments, so only the uom id and code come from
        // the record.
        this.uom = new ReferenceObjectAbbreviationRest(inventorySearch.getUomId(), null, inventorySearch.getUomCode());
        // Both quantities are taken from the record as they are, with no unit conversion here.
        this.qtyOnHand = inventorySearch.getQtyOnHand();
        this.qtyCommitted = inventorySearch.getQtyCommitted();
    }

    public ReferenceObjectRest getPart() {
        return part;
    }

    public void setPart(ReferenceObjectRest part) {
        this.part = part;
    }

    public ReferenceObjectAbbreviationRest getUom() {
        return uom;
    }

    public void setUom(ReferenceObjectAbbreviationRest uom) {
        this.uom = uom;
    }

    public Quantity getQtyOnHand() {
        return qtyOnHand;
    }

    public void setQtyOnHand(Quantity qtyOnHand) {
        this.qtyOnHand = qtyOnHand;
    }

    public Quantity getQtyCommitted() {
        return qtyCommitted;
    }

    public void setQtyCommitted(Quantity qtyCommitted) {
        this.qtyCommitted = qtyCommitted;
    }
}
