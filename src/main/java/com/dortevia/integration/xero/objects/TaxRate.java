/*
 * Holds one tax rate read from Xero: its name, tax type code, components, status and effective
 * rate in percent. The components sit in an ArrayOfTaxComponent wrapper that getTaxComponents
 * returns as it is, null when unset.
 */
package com.dortevia.integration.xero.objects;

import java.math.BigDecimal;

/**
 * A Xero tax rate.
 */
public class TaxRate {

    private String name;
    private String taxType;
    private ArrayOfTaxComponent taxComponents;
    private TaxRateStatus status;
    /**
     * The rate in percent, e.g. 10.0000.
     */
    private BigDecimal effectiveRate;

    public String getName() {
        return name;
    }

    public String getTaxType() {
        return taxType;
    }

    public ArrayOfTaxComponent getTaxComponents() {
        return taxComponents;
    }

    public TaxRateStatus getStatus() {
        return status;
    }

    public BigDecimal getEffectiveRate() {
        return effectiveRate;
    }
}
