/*
 * Maps the vendorparts table as a JPA entity over VendorPartFPO's fields and adds a public, typed
 * clone.
 */
package com.dortevia.fbdata.vendor;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A vendor part (table vendorparts); the fields are kept by VendorPartFPO.
 */
@Entity
@Table(name = "vendorparts")
public class VendorPartFpo extends VendorPartFPO implements Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * @return a copy of this vendor part that is not tied to the persistence context
     */
    @Override
    public VendorPartFpo clone() {
        try {
            // Object.clone copies the fields shallowly, so the copy shares its Money, Quantity and
            // Date objects with this one.
            return (VendorPartFpo) super.clone();
        } catch (CloneNotSupportedException e) {
            // This cannot happen while the class implements Cloneable; wrapping it spares callers
            // a checked exception.
            throw new IllegalStateException(e);
        }
    }
}
