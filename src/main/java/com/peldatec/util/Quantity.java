/*
 * Wraps a BigDecimal rounded half up to a fixed number of places, plus a settable unit id. The
 * scale is five unless a subclass such as Percent passes its own. Every arithmetic method builds a
 * new Quantity from the BigDecimal result, so the result is rounded back to five places, carries
 * no unit, and is a plain Quantity even for a Percent. Comparisons and equals go through
 * BigDecimal.compareTo, so scale never matters. Parsing and formatting read the default format
 * locale's symbols on every call.
 */
package com.peldatec.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * A quantity, e.g. of a part in some unit of measure. The value is a BigDecimal kept to
 * {@link #SCALE} decimal places, the precision the database stores; a quantity left just below a
 * whole number by a unit conversion therefore shows as e.g. 2.99996. Arithmetic returns new
 * objects; only the unit id can be set on an existing quantity.
 * <p>
 * Quantity is a Number, so it can be given to a {@link java.text.NumberFormat} directly.
 */
public class Quantity extends Number implements Comparable<Quantity>, Cloneable {

    private static final long serialVersionUID = 1L;

    /** Decimal places kept for every quantity. */
    public static final int SCALE = 5;

    public static final Quantity ZERO = new Quantity(BigDecimal.ZERO);

    public static final Quantity ONE = new Quantity(BigDecimal.ONE);

    /** Same value as {@link #ZERO}; kept for the callers that use this name. */
    public static final Quantity quantityZero = ZERO;

    /** Same value as {@link #ONE}; kept for the callers that use this name. */
    public static final Quantity quantityOne = ONE;

    /**
     * Always held at the scale given to the constructor; all arithmetic and comparison read this
     * field and never uomId.
     */
    private final BigDecimal value;

    /** Unit of measure of the quantity, 0 when not set. */
    private int uomId;

    public Quantity(BigDecimal value) {
        this(value, SCALE);
    }

    /**
     * A quantity kept to the given number of decimal places.
     */
    protected Quantity(BigDecimal value, int scale) {
        // A null value counts as zero. HALF_UP rounding at five places turns 1.234565 into 1.23457
        // and 2.999995 into 3.00000.
        this.value = (value == null ? BigDecimal.ZERO : value).setScale(scale, RoundingMode.HALF_UP);
    }

    /**
     * A copy of the value of another quantity (without its unit).
     */
    public Quantity(Quantity other) {
        this(other.value);
    }

    public Quantity(double value) {
        this(BigDecimal.valueOf(value));
    }

    public Quantity(long value) {
        this(BigDecimal.valueOf(value));
    }

    public Quantity(int value) {
        this(BigDecimal.valueOf(value));
    }

    /**
     * Parses a quantity as {@link #toString()} writes it, with or without grouping, in the
     * default locale. Blank text is zero.
     *
     * @throws NumberFormatException when the text is not a number
     */
    public Quantity(String text) {
        // Parsing goes through Money.parse with the current default format locale's separators, so
        // the same text can read differently after the default locale changes.
        this(Money.parse(text, getSymbols(), false));
    }

    private static DecimalFormatSymbols getSymbols() {
        return DecimalFormatSymbols.getInstance(Locale.getDefault(Locale.Category.FORMAT));
    }

    /**
     * The decimal separator of quantities in the default locale.
     */
    public static char getDecimalSeparatorSymbol() {
        return getSymbols().getDecimalSeparator();
    }

    /**
     * The value of any Number as a BigDecimal.
     */
    static BigDecimal toBigDecimal(Number number) {
        if (number instanceof BigDecimal) {
            return (BigDecimal) number;
        }
        if (number instanceof Quantity) {
            return ((Quantity) number).value;
        }
        if (number instanceof BigInteger) {
            return new BigDecimal((BigInteger) number);
        }
        // Whole-number types go through longValue so no digits are lost to double rounding. Any
        // other Number, e.g. a Double, goes through doubleValue and BigDecimal.valueOf, which uses
        // the double's shortest decimal text, so 0.1 becomes exactly 0.1.
        if (number instanceof Long || number instanceof Integer || number instanceof Short || number instanceof Byte) {
            return BigDecimal.valueOf(number.longValue());
        }
        return BigDecimal.valueOf(number.doubleValue());
    }

    /**
     * The smaller of two quantities; the first when they are equal.
     */
    public static Quantity min(Quantity a, Quantity b) {
        return b.compareTo(a) < 0 ? b : a;
    }

    /**
     * The unit is not part of equals, hashCode or compareTo, is not copied by Quantity(Quantity)
     * or any arithmetic result, and is carried over only by clone.
     */
    public void setUOMID(int uomId) {
        this.uomId = uomId;
    }

    // ---------------------------------------------------------------- arithmetic

    public Quantity add(Quantity other) {
        return new Quantity(value.add(other.value));
    }

    public Quantity add(double other) {
        return new Quantity(value.add(BigDecimal.valueOf(other)));
    }

    public Quantity subtract(Quantity other) {
        return new Quantity(value.subtract(other.value));
    }

    public Quantity subtract(double other) {
        return new Quantity(value.subtract(BigDecimal.valueOf(other)));
    }

    public Quantity multiply(Quantity other) {
        return new Quantity(value.multiply(other.value));
    }

    public Quantity multiply(double factor) {
        return new Quantity(value.multiply(BigDecimal.valueOf(factor)));
    }

    /**
     * @throws ArithmeticException when the divisor is zero
     */
    public Quantity divide(Quantity divisor) {
        // The quotient is rounded half up to five places before the constructor sees it, so 10
        // divided by 3 gives 3.33333; without a scale BigDecimal.divide would throw for such a
        // non-terminating result.
        return new Quantity(value.divide(divisor.value, SCALE, RoundingMode.HALF_UP));
    }

    /**
     * @throws ArithmeticException when the divisor is zero
     */
    public Quantity divide(double divisor) {
        return new Quantity(value.divide(BigDecimal.valueOf(divisor), SCALE, RoundingMode.HALF_UP));
    }

    public Quantity negate() {
        return new Quantity(value.negate());
    }

    public Quantity abs() {
        return new Quantity(value.abs());
    }

    /**
     * Rounds half up to a whole number, e.g. 3.5 becomes 4 and 3.4 becomes 3.
     */
    public Quantity round() {
        // HALF_UP rounds away from zero on a tie, so -3.5 becomes -4.
        return new Quantity(value.setScale(0, RoundingMode.HALF_UP));
    }

    /**
     * Rounds half up to the given number of decimal places, e.g. 1.00001 to 4 places is 1.
     */
    public Quantity round(int decimals) {
        // The result is rounded to the given places and then stored back at five. For example,
        // 1.23456 with 2 gives 1.23000, a negative count rounds to tens and beyond (1234 with -1
        // gives 1230.00000), and more than five places changes nothing on a five-place value.
        return new Quantity(value.setScale(decimals, RoundingMode.HALF_UP));
    }

    /**
     * Rounds up to the next whole number, e.g. 2.1 becomes 3; a whole number stays as it is.
     */
    public Quantity roundUp() {
        // CEILING rounds toward positive infinity, so -2.1 becomes -2, not -3.
        return new Quantity(value.setScale(0, RoundingMode.CEILING));
    }

    // ---------------------------------------------------------------- values and tests

    public BigDecimal bigDecimalValue() {
        return value;
    }

    @Override
    public double doubleValue() {
        return value.doubleValue();
    }

    /**
     * The value as it is shown, i.e. to the kept decimal places.
     */
    public double doubleDisplayValue() {
        // For a Quantity this changes nothing; for a Percent kept at nine places it rounds to five
        // first, e.g. 0.123456789 shows as 0.12346.
        return value.setScale(SCALE, RoundingMode.HALF_UP).doubleValue();
    }

    @Override
    public float floatValue() {
        return value.floatValue();
    }

    /**
     * The whole part; the fraction is dropped.
     */
    @Override
    public int intValue() {
        // BigDecimal.intValue drops the fraction toward zero, so -2.7 gives -2.
        return value.intValue();
    }

    @Override
    public long longValue() {
        return value.longValue();
    }

    /**
     * True when the quantity is a whole number.
     */
    public boolean isIntegral() {
        // A whole value strips to scale zero or below: 3.00000 becomes 3, and 300.00000 becomes
        // 3E+2 with scale -2, hence the <= 0. Zero is tested on its own so that it counts as whole
        // at any scale.
        return value.signum() == 0 || value.stripTrailingZeros().scale() <= 0;
    }

    public boolean isZero() {
        return value.signum() == 0;
    }

    public boolean isNegative() {
        return value.signum() < 0;
    }

    public boolean isPositive() {
        return value.signum() > 0;
    }

    public boolean greaterThanZero() {
        return value.signum() > 0;
    }

    public boolean lessThanOrEqualToZero() {
        return value.signum() <= 0;
    }

    public boolean greaterThan(Quantity other) {
        return compareTo(other) > 0;
    }

    public boolean greaterThan(double other) {
        return value.compareTo(BigDecimal.valueOf(other)) > 0;
    }

    public boolean greaterThanOrEqualTo(Quantity other) {
        return compareTo(other) >= 0;
    }

    public boolean greaterThanOrEqualTo(double other) {
        return value.compareTo(BigDecimal.valueOf(other)) >= 0;
    }

    public boolean lessThan(Quantity other) {
        return compareTo(other) < 0;
    }

    public boolean lessThan(double other) {
        return value.compareTo(BigDecimal.valueOf(other)) < 0;
    }

    public boolean lessThanOrEqualTo(Quantity other) {
        return compareTo(other) <= 0;
    }

    public boolean lessThanOrEqualTo(double other) {
        return value.compareTo(BigDecimal.valueOf(other)) <= 0;
    }

    @Override
    public int compareTo(Quantity other) {
        return value.compareTo(other.value);
    }

    /**
     * Equal when the values are equal, whatever their scale or unit; any Number compares by its
     * value, so {@code qty.equals(0)} tests for zero.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof Number) {
            // compareTo ignores scale, so a Quantity of 2.00000 equals Integer 2, a BigDecimal 2.0
            // and a Double 2.0.
            return value.compareTo(toBigDecimal((Number) obj)) == 0;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Trailing zeros are stripped so that values equal under compareTo but held at different
        // scales, such as a Quantity and a Percent of the same value, give the same hash.
        return value.stripTrailingZeros().hashCode();
    }

    @Override
    public Quantity clone() {
        try {
            return (Quantity) super.clone();
        }
        catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- text

    /**
     * The value with grouping and without trailing zeros, e.g. "1,234.5" or "3".
     */
    @Override
    public String toString() {
        return format(true);
    }

    /**
     * The value without grouping and without trailing zeros, e.g. "1234.5".
     */
    public String toStringNoGrouping() {
        return format(false);
    }

    /**
     * The value as stored: '.' as the decimal point, no grouping and no trailing zeros, e.g.
     * "1234.5" or "0".
     */
    public String toStringStorageValue() {
        return value.stripTrailingZeros().toPlainString();
    }

    private String format(boolean grouping) {
        // A new format is built per call because DecimalFormat holds mutable state and the symbols
        // follow the current default locale. The optional '#' after the point drops trailing
        // zeros.
        DecimalFormat format = new DecimalFormat("#,##0.#", getSymbols());
        // Allows at least five fraction digits, and more when the value holds more, so a Percent's
        // nine places are shown in full; 0.082500000 prints as 0.0825.
        format.setMaximumFractionDigits(Math.max(SCALE, value.scale()));
        format.setGroupingUsed(grouping);
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value);
    }
}
