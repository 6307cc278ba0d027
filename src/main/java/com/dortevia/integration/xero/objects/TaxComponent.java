/*
 * Holds one named part of a tax rate and that part's rate, read-only, kept exact as a BigDecimal.
 */
package com.dortevia.integration.xero.objects;

import java.math.BigDecimal;

/**
 * A component of a tax rate, such as the state part of a sales tax.
 */
public class TaxComponent {

    private String name;
    private BigDecimal rate;

    public String getName() {
        return name;
    }

    public BigDecimal getRate() {
        return rate;
    }
}
