/*
 * Holds the purchase order identity, notes and vendor data attached to one pick item, as eight
 * final fields fixed by the constructor and returned unchanged by the getters.
 */
package com.dortevia.fbdata.transformers.pick;

import java.io.Serializable;

/**
 * The purchase order, line and vendor of a pick item of a purchase order return.
 */
public class PurchaseOrderPickItemTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The int ids cannot be null, while the String fields can; a missing number or note comes back
     * as null, not as an empty string.
     */
    private final int poId;
    private final int poItemId;
    private final String poNum;
    private final String poNote;
    private final String poItemNote;
    private final int vendorId;
    private final String vendorName;
    /**
     * Stored as its own String beside vendorName; nothing here links it to any other part number.
     */
    private final String vendorPartNumber;

    public PurchaseOrderPickItemTransformer(int poId, int poItemId, String poNum, String poNote,
            String poItemNote, int vendorId, String vendorName, String vendorPartNumber) {
        this.poId = poId;
        this.poItemId = poItemId;
        this.poNum = poNum;
        this.poNote = poNote;
        this.poItemNote = poItemNote;
        this.vendorId = vendorId;
        this.vendorName = vendorName;
        this.vendorPartNumber = vendorPartNumber;
    }

    public int getPoId() {
        return poId;
    }

    public int getPoItemId() {
        return poItemId;
    }

    public String getPoNum() {
        return poNum;
    }

    public String getPoNote() {
        return poNote;
    }

    public String getPoItemNote() {
        return poItemNote;
    }

    public int getVendorId() {
        return vendorId;
    }

    public String getVendorName() {
        return vendorName;
    }

    public String getVendorPartNumber() {
        return vendorPartNumber;
    }
}
