/*
 * Stand-in for com.dortevia.qbfc.jibx.vendor.VendorModRq, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.vendor;

import com.dortevia.qbfc.jibx.base.RequestBase;

/**
 * The request to modify a vendor.
 */
public class VendorModRq extends RequestBase {

    private VendorMod vendorMod;

    public void setVendorMod(VendorMod vendorMod) {
        this.vendorMod = vendorMod;
    }
}
