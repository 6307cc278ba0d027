/*
 * Stand-in for com.dortevia.qbfc.jibx.vendor.VendorAddRq, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.vendor;

import com.dortevia.qbfc.jibx.base.RequestBase;

/**
 * The request to add a vendor.
 */
public class VendorAddRq extends RequestBase {

    private VendorAdd vendorAdd;

    public void setVendorAdd(VendorAdd vendorAdd) {
        this.vendorAdd = vendorAdd;
    }
}
