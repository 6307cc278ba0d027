/*
 * Stand-in for com.dortevia.qbfc.jibx.vendor.VendorAddRs, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.vendor;

import com.dortevia.qbfc.jibx.base.ResponseBase;

/**
 * The answer to a vendor add.
 */
public class VendorAddRs extends ResponseBase {

    private VendorRet vendorRet;

    public VendorRet getVendorRet() {
        return vendorRet;
    }
}
