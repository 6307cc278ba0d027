/*
 * Plain data holder for a single vendor part number string, with no checks.
 */
package com.dortevia.fbo.impl;

import com.dortevia.fbo.VendorPartNumber;

/**
 * The {@link VendorPartNumber} held in plain fields; it travels to clients by serialization.
 */
public class VendorPartNumberImpl implements VendorPartNumber {

    private static final long serialVersionUID = 1L;

    private String vendorPartNumber;

    /**
     * Leaves the part number null until setVendorPartNumber is called.
     */
    public VendorPartNumberImpl() {
    }

    public VendorPartNumberImpl(String vendorPartNumber) {
        this.vendorPartNumber = vendorPartNumber;
    }

    @Override
    public String getVendorPartNumber() {
        return vendorPartNumber;
    }

    @Override
    public void setVendorPartNumber(String vendorPartNumber) {
        this.vendorPartNumber = vendorPartNumber;
    }
}
