/*
 * Stand-in for com.dortevia.qbfc.jibx.vendor.VendorCreditAddRq, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.vendor;

import com.dortevia.qbfc.jibx.base.RequestBase;

/**
 * The request to add a vendor credit.
 */
public class VendorCreditAddRq extends RequestBase {

    private VendorCreditAdd vendorCreditAdd;

    public void setVendorCreditAdd(VendorCreditAdd vendorCreditAdd) {
        this.vendorCreditAdd = vendorCreditAdd;
    }
}
