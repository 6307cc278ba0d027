/*
 * Adds a rate to the id and name held by the parent reference object, for tax rates in REST
 * bodies.
 */
package com.dortevia.rest.data.tax;

import com.dortevia.rest.data.common.ReferenceObjectRest;

/**
 * The tax rate of an order or an order item, with the rate as a fraction (0.0725 for 7.25%).
 */
public class ReferenceObjectTaxRest extends ReferenceObjectRest {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so a body can leave the rate out as null, which is not the same as a rate of 0.0.
     */
    private Double rate;

    public ReferenceObjectTaxRest() {
    }

    /**
     * Passes the id and name to the parent constructor and stores the rate as given, null
     * included.
     */
    public ReferenceObjectTaxRest(int id, String name, Double rate) {
        super(id, name);
        this.rate = rate;
    }

    public Double getRate() {
        return rate;
    }

    public void setRate(Double rate) {
        this.rate = rate;
    }
}
