/*
 * Stand-in for com.dortevia.qbfc.jibx.vendor.VendorMod, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.vendor;

/**
 * Changes to a vendor, named by its list ID and the edit sequence it was read with.
 */
public class VendorMod extends VendorBase {

    private String listID;
    private String editSequence;

    public void setListID(String listID) {
        this.listID = listID;
    }

    public void setEditSequence(String editSequence) {
        this.editSequence = editSequence;
    }
}
