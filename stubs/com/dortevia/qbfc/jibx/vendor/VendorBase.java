/*
 * Stand-in for com.dortevia.qbfc.jibx.vendor.VendorBase, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.vendor;

import com.dortevia.qbfc.jibx.AddressData;
import com.dortevia.qbfc.jibx.GenericListRef;

/**
 * The common part of new and modified vendors.
 */
public abstract class VendorBase {

    private String name;
    private AddressData vendorAddress;
    private String phone;
    private String altPhone;
    private String fax;
    private String email;
    private GenericListRef currencyRef;

    public void setName(String name) {
        this.name = name;
    }

    public void setVendorAddress(AddressData vendorAddress) {
        this.vendorAddress = vendorAddress;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setAltPhone(String altPhone) {
        this.altPhone = altPhone;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public GenericListRef getCurrencyRef() {
        return currencyRef;
    }

    public void setCurrencyRef(GenericListRef currencyRef) {
        this.currencyRef = currencyRef;
    }
}
