/*
 * Stand-in for com.dortevia.qbfc.jibx.vendor.VendorListRef, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.vendor;

/**
 * A reference to a vendor.
 */
public class VendorListRef {

    private String fullName;

    public String getFullName() {
        return fullName;
    }
}
