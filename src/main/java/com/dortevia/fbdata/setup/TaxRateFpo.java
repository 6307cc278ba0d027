/*
 * Maps the taxrate table as an entity. All stored fields and accessors are inherited from
 * TaxRateFPO, so this subclass adds only the table binding and its serialization version.
 */
package com.dortevia.fbdata.setup;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A sales tax rate. A percentage rate (TaxRateTypeConst) charges the rate as a fraction of the
 * taxable amount; a flat rate charges the unit cost. The tax is paid to the vendor (the tax agency)
 * and may be limited to one order type (0 for any). The rate with id 1 is the "None" rate that
 * parts, products and customers without a tax rate point to.
 */
@Entity
@Table(name = "taxrate")
public class TaxRateFpo extends TaxRateFPO {

    private static final long serialVersionUID = 1L;
}
