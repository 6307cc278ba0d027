/*
 * Stand-in for com.dortevia.qbfc.jibx.vendor.VendorQueryRs, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.vendor;

import com.dortevia.qbfc.jibx.base.ResponseRetCountBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to a vendor query.
 */
public class VendorQueryRs extends ResponseRetCountBase {

    private final List<VendorRet> vendorRetList = new ArrayList<>();

    public List<VendorRet> getVendorRetList() {
        return vendorRetList;
    }

    /**
     * The element at the index, or null past the end of the list.
     */
    public VendorRet getVendorRet(int index) {
        return index < vendorRetList.size() ? vendorRetList.get(index) : null;
    }
}
