/*
 * Holds a percentage as a Quantity kept to nine decimal places instead of five. Every constructor
 * ends in the protected Quantity constructor with Percent's own SCALE of 9, which hides
 * Quantity's. The constructors given percent points divide by 100 first, which always gives a
 * finite decimal, so BigDecimal.divide needs no scale.
 */
package com.peldatec.util;

import java.math.BigDecimal;

/**
 * A percentage held as a fraction: 8.25% is 0.0825. As a Quantity it can stand for the quantity of
 * a percentage line and be multiplied into an amount ({@code money.multiply(percent)}). It keeps
 * {@link #SCALE} decimal places so rates such as 8.375% stay exact.
 * <p>
 * Text is read as percent points, with or without a trailing '%': "10%" and "10" are both 0.10.
 * {@link #toString()} writes the fraction, like any Quantity.
 */
public class Percent extends Quantity {

    private static final long serialVersionUID = 1L;

    /** Decimal places kept for a percentage fraction. */
    public static final int SCALE = 9;

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    public static final Percent percentZero = new Percent(BigDecimal.ZERO);

    /**
     * @param fraction the percentage as a fraction, e.g. 0.0825 for 8.25%
     */
    public Percent(BigDecimal fraction) {
        super(fraction, SCALE);
    }

    /**
     * @param fraction the percentage as a fraction, e.g. 0.0825 for 8.25%
     */
    public Percent(double fraction) {
        this(BigDecimal.valueOf(fraction));
    }

    /**
     * @param value the percentage, in percent points when percentPoints is set (8.25), else as a
     *              fraction (0.0825)
     */
    public Percent(double value, boolean percentPoints) {
        // With percentPoints set, 8.25 goes through BigDecimal.valueOf as 8.25, is divided by 100
        // to 0.0825, and is stored as 0.082500000.
        this(percentPoints ? BigDecimal.valueOf(value).divide(HUNDRED) : BigDecimal.valueOf(value));
    }

    /**
     * @param fraction the percentage as a fraction, so 1 is 100%
     */
    public Percent(long fraction) {
        this(BigDecimal.valueOf(fraction));
    }

    /**
     * Reads percent points, e.g. "8.25" or "8.25%" is 0.0825. Blank text is zero.
     *
     * @throws NumberFormatException when the text is not a number
     */
    public Percent(String percentPoints) {
        // The text is first parsed as a Quantity, which rounds the percent points to five places,
        // so "8.1234567" becomes 8.12346 and then 0.081234600.
        this(new Quantity(percentPoints).bigDecimalValue().divide(HUNDRED));
    }

    @Override
    public Percent negate() {
        // Overridden so the result stays a Percent at nine places; Quantity.negate would round it
        // to five.
        return new Percent(bigDecimalValue().negate());
    }
}
