/*
 * Pairs a Quantity with the unit it is counted in and never changes after construction. Reads in
 * another unit go through getQuantity, which tries the same unit, then the base unit's own
 * conversion, then the target unit's conversion, then UOMUtil. Arithmetic and comparison first
 * bring the other operand into this base unit through inBaseUnit, which calls the other object's
 * getQuantity, and then return a new instance in this base unit.
 */
package com.dortevia.fbo.impl;

import com.peldatec.util.Quantity;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.UOMConversion;
import com.dortevia.fbo.UOMQuantity;
import com.dortevia.sdk.UOMUtil;

import java.util.Objects;

/**
 * A quantity in its base unit. Conversions are taken from the units' own conversion lists first,
 * so objects that travelled to a client still convert there; otherwise from the cached conversion
 * table.
 */
public class UOMQuantityImpl implements UOMQuantity {

    private static final long serialVersionUID = 1L;

    private final Quantity quantity;
    private final UOM baseUOM;

    public UOMQuantityImpl(Quantity quantity, UOM baseUOM) {
        // Null becomes Quantity.ZERO so no method has to check the quantity; baseUOM is not
        // checked and is dereferenced by most methods.
        this.quantity = quantity == null ? Quantity.ZERO : quantity;
        this.baseUOM = baseUOM;
    }

    @Override
    public UOM getBaseUOM() {
        return baseUOM;
    }

    @Override
    public Quantity getQuantity(UOM uom) {
        if (uom == null) {
            // A null target means no unit was asked for, so the method returns null instead of
            // throwing.
            return null;
        }
        if (uom.getUomId() == baseUOM.getUomId()) {
            return quantity;
        }
        // Forward through the base unit's conversion to the target.
        UOMConversion forward = baseUOM.getConversionTo(uom.getUomId());
        if (forward != null) {
            return convertForward(quantity, forward);
        }
        // Backward through the target's conversion to the base unit.
        UOMConversion backward = uom.getConversionTo(baseUOM.getUomId());
        if (backward != null) {
            // Example: 24 in base unit "each", target "box" whose conversion to each has multiply
            // 12 and factor 1, gives 24 * 1 / 12 = 2 boxes.
            return convertBackward(quantity, backward);
        }
        // Reached only when neither unit's own list joins the two units.
        return UOMUtil.convertQty(quantity, baseUOM.getUomId(), uom.getUomId(), true);
    }

    @Override
    public Quantity getQuantity(int uomId) {
        // Takes only an ID, so there is no target unit object to search; it skips the backward
        // step and goes straight from the forward lookup to UOMUtil.
        if (uomId == baseUOM.getUomId()) {
            return quantity;
        }
        UOMConversion forward = baseUOM.getConversionTo(uomId);
        if (forward != null) {
            return convertForward(quantity, forward);
        }
        return UOMUtil.convertQty(quantity, baseUOM.getUomId(), uomId, true);
    }

    @Override
    public UOMQuantity add(UOMQuantity other) {
        // The result is counted in this object's base unit, whatever unit other is counted in.
        return new UOMQuantityImpl(quantity.add(inBaseUnit(other)), baseUOM);
    }

    @Override
    public UOMQuantity subtract(UOMQuantity other) {
        return new UOMQuantityImpl(quantity.subtract(inBaseUnit(other)), baseUOM);
    }

    @Override
    public UOMQuantity divide(UOMQuantity other) {
        // Divides this quantity by the other's quantity converted to this unit, and the result is
        // still labelled with this base unit.
        return new UOMQuantityImpl(quantity.divide(inBaseUnit(other)), baseUOM);
    }

    @Override
    public boolean lessThan(UOMQuantity other) {
        // Compares after converting, so 1 box against 12 each with multiply 12 is not less than.
        return quantity.lessThan(inBaseUnit(other));
    }

    @Override
    public boolean greaterThanZero() {
        return quantity.greaterThanZero();
    }

    @Override
    public boolean lessThanOrEqualToZero() {
        return quantity.lessThanOrEqualToZero();
    }

    @Override
    public boolean isIntegral() {
        return quantity.isIntegral();
    }

    @Override
    public UOMQuantity roundUp() {
        return new UOMQuantityImpl(quantity.roundUp(), baseUOM);
    }

    /**
     * Equal when both hold the same quantity in the same base unit.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UOMQuantity)) {
            return false;
        }
        UOMQuantity other = (UOMQuantity) obj;
        // No conversion is done here, so 1 box and 12 each are unequal even when a conversion
        // joins them; a missing base unit on either side also makes them unequal.
        return other.getBaseUOM() != null && baseUOM != null
                && other.getBaseUOM().getUomId() == baseUOM.getUomId()
                && quantity.equals(other.getQuantity(other.getBaseUOM()));
    }

    @Override
    public int hashCode() {
        // Built from the same quantity and unit ID that equals compares, so equal objects get
        // equal hashes.
        return Objects.hash(quantity, baseUOM == null ? 0 : baseUOM.getUomId());
    }

    @Override
    public String toString() {
        // Appends a space and the unit code, or nothing when there is no base unit.
        return quantity + (baseUOM == null ? "" : " " + baseUOM.getCode());
    }

    /**
     * The other quantity counted in this base unit.
     *
     * @throws IllegalArgumentException when no conversion joins the two units
     */
    private Quantity inBaseUnit(UOMQuantity other) {
        Quantity converted = other.getQuantity(baseUOM);
        // getQuantity returns null only when every step finds no conversion, so null here means
        // the units are not joined.
        if (converted == null) {
            throw new IllegalArgumentException("No UOM conversion from " + other.getBaseUOM().getName()
                    + " to " + baseUOM.getName() + ".");
        }
        return converted;
    }

    /** qty * multiply / factor, e.g. 2 boxes with multiply 12 and factor 1 give 24 each. */
    private static Quantity convertForward(Quantity qty, UOMConversion conversion) {
        return qty.multiply(conversion.getMultiply().doubleValue()).divide(conversion.getFactor().doubleValue());
    }

    /** The inverse of {@link #convertForward}: qty * factor / multiply. */
    private static Quantity convertBackward(Quantity qty, UOMConversion conversion) {
        // Example: 24 each through a box conversion with multiply 12 and factor 1 gives 24 * 1 /
        // 12 = 2.
        return qty.multiply(conversion.getFactor().doubleValue()).divide(conversion.getMultiply().doubleValue());
    }
}
