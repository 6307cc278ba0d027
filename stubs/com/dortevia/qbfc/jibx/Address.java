/*
 * Stand-in for com.dortevia.qbfc.jibx.Address, one of the qbXML message objects of the QuickBooks
 * desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx;

/**
 * An address of the company record, holding its lines.
 */
public class Address {

    private AddressData addressData;

    public AddressData getAddressData() {
        return addressData;
    }
}
