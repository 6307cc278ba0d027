/*
 * Maps the vendor table as a JPA entity whose persisted fields and accessors all come from
 * VendorFPO, adding only a serialization version.
 */
package com.dortevia.fbdata.vendor;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A vendor (table vendor); the fields are kept by VendorFPO.
 */
@Entity
@Table(name = "vendor")
public class VendorFpo extends VendorFPO {

    private static final long serialVersionUID = 1L;
}
