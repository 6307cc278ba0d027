/*
 * Immutable row for the tax rate list that joins a tax rate's own columns with the id and name of
 * the vendor it is paid to. Every value arrives through the constructor and is read back through
 * getters.
 */
package com.dortevia.fbdata.transformers.accounting;

import com.peldatec.util.Money;

import java.io.Serializable;

/**
 * One row of the tax rate list: a tax rate (a percentage rate or a flat unit cost) with the
 * vendor (tax agency) it is paid to.
 */
public class TaxRateTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int id;

    private final String name;

    private final String description;

    /**
     * Held as a double, so the percentage carries binary rounding, while the flat amount in
     * unitCost uses Money.
     */
    private final double rate;

    /**
     * Flat per-unit amount, stored without a null check.
     */
    private final Money unitCost;

    /**
     * Whether this is the default tax rate; it is read through getDefaultFlag, not an is-prefixed
     * getter.
     */
    private final boolean defaultFlag;

    /**
     * Id of the vendor the tax is paid to; vendorName holds that vendor's name.
     */
    private final int vendorId;

    private final String vendorName;

    /**
     * Eight positional arguments, with two Strings next to each other; swapping name and
     * description compiles without error.
     */
    public TaxRateTransformer(int id, String name, String description, double rate, Money unitCost, boolean defaultFlag,
            int vendorId, String vendorName) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.rate = rate;
        this.unitCost = unitCost;
        this.defaultFlag = defaultFlag;
        this.vendorId = vendorId;
        this.vendorName = vendorName;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public double getRate() {
        return rate;
    }

    public Money getUnitCost() {
        return unitCost;
    }

    public boolean getDefaultFlag() {
        return defaultFlag;
    }

    public int getVendorId() {
        return vendorId;
    }

    public String getVendorName() {
        return vendorName;
    }
}
