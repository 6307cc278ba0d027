/*
 * Declares a quantity tied to a base UOM. When units are mixed, the other quantity is brought into
 * this base unit before the arithmetic. For example, with 12 each to a box, 1 box plus 6 each
 * gives 1 + 6 / 12 = 1.5 box. Because results keep this object's unit, a.add(b) and b.add(a) hold
 * the same amount in different units.
 */
package com.dortevia.fbo;

import com.peldatec.util.Quantity;

import java.io.Serializable;

/**
 * A quantity together with the unit it is counted in (the base unit). It can be read in any unit
 * the base unit converts to, and quantities in different units can be added, subtracted and
 * compared as long as a conversion joins their units. Arithmetic returns new objects in this
 * object's base unit.
 */
public interface UOMQuantity extends Serializable {

    /**
     * The interface has no setters; arithmetic and roundUp produce new objects.
     */
    UOM getBaseUOM();

    /**
     * The quantity counted in the given unit, or null when no conversion joins that unit and the
     * base unit.
     */
    Quantity getQuantity(UOM uom);

    /**
     * The quantity counted in the unit with the given id, or null when no conversion joins that
     * unit and the base unit.
     */
    Quantity getQuantity(int uomId);

    /**
     * @throws IllegalArgumentException when the other quantity's unit cannot be converted to this
     *                                  base unit
     */
    UOMQuantity add(UOMQuantity other);

    /**
     * @throws IllegalArgumentException when the other quantity's unit cannot be converted to this
     *                                  base unit
     */
    UOMQuantity subtract(UOMQuantity other);

    /**
     * How many times the other quantity fits into this one, e.g. 7 each divided by 3 each gives
     * 2.33333. The result is kept in this base unit.
     *
     * @throws IllegalArgumentException when the other quantity's unit cannot be converted to this
     *                                  base unit
     */
    UOMQuantity divide(UOMQuantity other);

    boolean lessThan(UOMQuantity other);

    boolean greaterThanZero();

    boolean lessThanOrEqualToZero();

    /** True when the quantity is a whole number in its base unit. */
    boolean isIntegral();

    /** The quantity rounded up to a whole number in its base unit. */
    UOMQuantity roundUp();
}
