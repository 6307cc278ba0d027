package com.peldatec.common.data.poitem;

import com.peldatec.util.Quantity;
import com.dortevia.fbdata.part.PartFpo;

/**
 * One purchase order line to be created from sales order items: the vendor and part to order,
 * the quantity in the given unit of measure, and the note and description to put on the line.
 */
public class PoItemDto {
    private int vendorId;
    private PartFpo partFpo;
    private int uomId;
    private Quantity qty;
    private String note;
    private String description;

    public int getVendorId() {
        return vendorId;
    }

    public void setVendorId(int vendorId) {
        this.vendorId = vendorId;
    }

    public PartFpo getPartFpo() {
        return partFpo;
    }

    public void setPartFpo(PartFpo partFpo) {
        this.partFpo = partFpo;
    }

    public int getUomId() {
        return uomId;
    }

    public void setUomId(int uomId) {
        this.uomId = uomId;
    }

    /**
     * Quantity in the unit of {@link #getUomId()}.
     */
    public Quantity getQty() {
        return qty;
    }

    public void setQty(Quantity qty) {
        this.qty = qty;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
