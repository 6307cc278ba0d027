/*
 * Stand-in for com.dortevia.qbfc.jibx.ShipAddress, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx;

/**
 * A ship-to address.
 */
public class ShipAddress {

    private AddressData addressData;

    public AddressData getAddressData() {
        return addressData;
    }

    public void setAddressData(AddressData addressData) {
        this.addressData = addressData;
    }
}
