/*
 * Plain data holder for one conversion from a main unit to a target unit. UOMQuantityImpl reads
 * multiply and factor from it: a forward conversion is qty * multiply / factor and a backward one
 * is qty * factor / multiply.
 */
package com.dortevia.fbo.impl;

import com.dortevia.fbo.UOMConversion;

/**
 * The {@link UOMConversion} held in plain fields; it travels to clients by serialization.
 */
public class UOMConversionImpl implements UOMConversion {

    private static final long serialVersionUID = 1L;

    /**
     * The unit this conversion starts from; UOMImpl.getConversionTo matches entries by toUOMID
     * only, not by this value.
     */
    private int mainUOMID;
    private int toUOMID;
    private String toUOMCode;
    private boolean toIsIntegral;
    /**
     * Boxed and may be null, but the conversion code unboxes both multiply and factor, so both
     * must be set before the object is used for converting.
     */
    private Double multiply;
    /**
     * Used as the divisor going forward and as the multiplier going backward; a zero factor makes
     * the forward result undefined.
     */
    private Double factor;

    @Override
    public int getMainUOMID() {
        return mainUOMID;
    }

    @Override
    public void setMainUOMID(int mainUOMID) {
        this.mainUOMID = mainUOMID;
    }

    @Override
    public int getToUOMID() {
        return toUOMID;
    }

    @Override
    public void setToUOMID(int toUOMID) {
        this.toUOMID = toUOMID;
    }

    @Override
    public String getToUOMCode() {
        return toUOMCode;
    }

    @Override
    public void setToUOMCode(String toUOMCode) {
        this.toUOMCode = toUOMCode;
    }

    @Override
    public boolean getToIsIntegral() {
        return toIsIntegral;
    }

    @Override
    public void setToIsIntegral(boolean toIsIntegral) {
        this.toIsIntegral = toIsIntegral;
    }

    @Override
    public Double getMultiply() {
        return multiply;
    }

    @Override
    public void setMultiply(Double multiply) {
        this.multiply = multiply;
    }

    @Override
    public Double getFactor() {
        return factor;
    }

    @Override
    public void setFactor(Double factor) {
        this.factor = factor;
    }
}
