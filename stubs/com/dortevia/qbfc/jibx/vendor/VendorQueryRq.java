/*
 * Stand-in for com.dortevia.qbfc.jibx.vendor.VendorQueryRq, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.vendor;

import com.dortevia.qbfc.jibx.base.RequestIteratorBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The query of vendors.
 */
public class VendorQueryRq extends RequestIteratorBase {

    private VendorListQuery vendorListQuery;
    private final List<String> ownerIDList = new ArrayList<>();
    private Integer maxReturned;

    public void setVendorListQuery(VendorListQuery vendorListQuery) {
        this.vendorListQuery = vendorListQuery;
    }

    public void addOwnerID(String ownerID) {
        ownerIDList.add(ownerID);
    }

    public void setMaxReturned(Integer maxReturned) {
        this.maxReturned = maxReturned;
    }
}
