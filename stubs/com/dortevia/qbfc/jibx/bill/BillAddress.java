/*
 * Stand-in for com.dortevia.qbfc.jibx.bill.BillAddress, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.bill;

import com.dortevia.qbfc.jibx.AddressData;

/**
 * A bill-to address.
 */
public class BillAddress {

    private AddressData addressData;

    public AddressData getAddressData() {
        return addressData;
    }

    public void setAddressData(AddressData addressData) {
        this.addressData = addressData;
    }
}
