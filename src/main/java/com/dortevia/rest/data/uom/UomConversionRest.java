/*
 * Describes one conversion from a unit to a target unit as a ratio of two Quantity values,
 * starting at one to one.
 */
package com.dortevia.rest.data.uom;

import com.dortevia.rest.data.common.ReferenceObjectAbbreviationRest;
import com.peldatec.util.Quantity;

import java.io.Serializable;

/**
 * A conversion from a unit of measure to the target unit: one source unit is multiplier / divisor
 * target units (12 / 1, or 1 / 12 the other way round).
 */
public class UomConversionRest implements Serializable {

    private static final long serialVersionUID = 1L;

    private ReferenceObjectAbbreviationRest targetUom;
    /**
     * Both parts start at Quantity.ONE, so a body that gives neither converts one to one. A body
     * that gives only a multiplier of 12 means 12 / 1.
     */
    private Quantity multiplier = Quantity.ONE;
    private Quantity divisor = Quantity.ONE;

    public ReferenceObjectAbbreviationRest getTargetUom() {
        return targetUom;
    }

    public void setTargetUom(ReferenceObjectAbbreviationRest targetUom) {
        this.targetUom = targetUom;
    }

    public Quantity getMultiplier() {
        return multiplier;
    }

    public void setMultiplier(Quantity multiplier) {
        this.multiplier = multiplier;
    }

    public Quantity getDivisor() {
        return divisor;
    }

    public void setDivisor(Quantity divisor) {
        this.divisor = divisor;
    }
}
