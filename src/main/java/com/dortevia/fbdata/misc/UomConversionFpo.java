/*
 * Maps the uomconversion table as an entity; every stored field and accessor comes from
 * UOMConversionFPO, and this subclass adds only the entity and table mapping.
 */
package com.dortevia.fbdata.misc;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * Converts quantities from one unit of measure to another: a quantity in the from unit times
 * multiply divided by factor is the quantity in the to unit, so "1 Foot = 12 Inch" has multiply 12
 * and factor 1. Conversions go one way; the reverse is its own row.
 */
@Entity
@Table(name = "uomconversion")
public class UomConversionFpo extends UOMConversionFPO {

    private static final long serialVersionUID = 1L;
}
