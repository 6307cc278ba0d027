/*
 * Declares a conversion between two units of measure for the UomConversionFpo entity, as a mapped
 * superclass without its own table. A conversion is the ratio multiply / factor, applied one way
 * to quantities and the other way to per-unit amounts. Both parts of the ratio default to 1, so a
 * new conversion leaves values unchanged until it is set.
 */
package com.dortevia.fbdata.misc;

import com.dortevia.fbdata.FbEntity;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;

/**
 * The stored fields of the uomconversion table; UomConversionFpo is the entity. This class also
 * serves the callers that still name the record UOMConversionFPO.
 */
@MappedSuperclass
public class UOMConversionFPO extends FbEntity<UomConversionFpo> {

    private static final long serialVersionUID = 1L;

    @Column(nullable = false)
    private int fromUomId;

    @Column(nullable = false)
    private int toUomId;

    /**
     * Numerator of the conversion ratio; it defaults to 1.
     */
    @Column(nullable = false)
    private double multiply = 1;

    /**
     * Denominator of the conversion ratio; it defaults to 1. Both convert methods divide by one of
     * these two values, so they need to be non-zero.
     */
    @Column(nullable = false)
    private double factor = 1;

    private String description;

    /**
     * @return the quantity in the to unit for a quantity in the from unit
     */
    public Quantity convertTo(Quantity quantity) {
        // Multiplies by multiply, then divides by factor. For example, with multiply 12 and factor
        // 1, a quantity of 3 becomes 36.
        return quantity.multiply(multiply).divide(factor);
    }

    /**
     * @return the amount per to unit for an amount per from unit, which scales inversely to the
     *         quantity
     */
    public Money convertFrom(Money amount) {
        // Applies the ratio the other way, multiplying by factor and dividing by multiply. With
        // multiply 12 and factor 1, an amount of 24 becomes 2, since the same money is spread over
        // twelve times as many units.
        return amount.multiply(factor).divide(multiply);
    }

    public int getFromUomId() {
        return fromUomId;
    }

    public void setFromUomId(int fromUomId) {
        this.fromUomId = fromUomId;
    }

    public int getToUomId() {
        return toUomId;
    }

    public void setToUomId(int toUomId) {
        this.toUomId = toUomId;
    }

    public double getMultiply() {
        return multiply;
    }

    public void setMultiply(double multiply) {
        this.multiply = multiply;
    }

    public double getFactor() {
        return factor;
    }

    public void setFactor(double factor) {
        this.factor = factor;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
