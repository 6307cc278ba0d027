/*
 * Serializable holder of a single string: the vendor's own number for a part.
 */
package com.dortevia.fbo;

import java.io.Serializable;

/**
 * The number a vendor uses for one of our parts.
 */
public interface VendorPartNumber extends Serializable {

    String getVendorPartNumber();

    void setVendorPartNumber(String vendorPartNumber);
}
