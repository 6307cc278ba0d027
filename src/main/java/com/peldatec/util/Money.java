/*
 * Represents a money amount as an immutable BigDecimal normalized to five decimals by the single
 * constructor the others call, so every arithmetic result is rescaled half up. Formatting and
 * parsing read a static, volatile currency locale at call time. getCurrencyDigits turns that
 * locale into the decimal count used by round, format and LocalizedMoney. format builds a
 * DecimalFormat on each call from three switches, and parse reverses it by stripping symbols and
 * separators before building a BigDecimal. Comparison, equals and hashCode ignore scale.
 */
package com.peldatec.util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

/**
 * An amount of money. The value is a BigDecimal kept to {@link #SCALE} decimal places, the
 * precision the database stores, so an amount reads back from the database as it was written.
 * Instances are immutable: every operation returns a new Money.
 * <p>
 * Text is formatted and parsed with the currency locale, which the server sets from the home
 * currency ({@link #setLocale(Locale)}). The plain "full" forms show every stored decimal (at least
 * two); the other forms are rounded to the currency's decimals.
 */
public class Money implements Serializable, Comparable<Money>, Cloneable {

    private static final long serialVersionUID = 1L;

    /** Decimal places kept for every amount. */
    public static final int SCALE = 5;

    /** Context used for the divisions that produce a ratio rather than an amount. */
    private static final MathContext RATIO_CONTEXT = MathContext.DECIMAL64;

    /** Currency locale used to format and parse amounts. */
    private static volatile Locale locale = Locale.getDefault(Locale.Category.FORMAT);

    public static final Money ZERO = new Money(BigDecimal.ZERO);

    /** Same value as {@link #ZERO}; kept for the callers that use this name. */
    public static final Money moneyZero = ZERO;

    private final BigDecimal value;

    public Money(BigDecimal value) {
        // Null becomes zero, and setScale(5, HALF_UP) rounds any longer input, e.g. 1.234565
        // becomes 1.23457.
        this.value = normalize(value == null ? BigDecimal.ZERO : value);
    }

    /**
     * A copy of another amount.
     */
    public Money(Money other) {
        this(other.value);
    }

    public Money(double value) {
        // BigDecimal.valueOf goes through the double's shortest decimal text, so 0.1 becomes
        // exactly 0.10000 rather than its binary expansion.
        this(BigDecimal.valueOf(value));
    }

    /**
     * A whole amount, e.g. {@code new Money(5L)} is 5.00.
     */
    public Money(long value) {
        this(BigDecimal.valueOf(value));
    }

    /**
     * Parses an amount as the formatting methods write it, with or without currency symbol, code
     * and grouping, in the currency locale. A negative amount may be written with a minus sign or
     * in parentheses. Blank text is zero.
     *
     * @throws NumberFormatException when the text is not an amount
     */
    public Money(String text) {
        // parse is called with monetary true, so it reads the monetary decimal and grouping
        // separators of the locale current at the call.
        this(parse(text, getSymbols(), true));
    }

    private static BigDecimal normalize(BigDecimal value) {
        // Every constructor ends here, so the result of any operation below comes back at scale
        // five.
        return value.setScale(SCALE, RoundingMode.HALF_UP);
    }

    // ---------------------------------------------------------------- locale

    /**
     * Sets the currency locale used to format and parse every amount.
     */
    public static void setLocale(Locale newLocale) {
        // A null locale is ignored and the previous one kept. Because no Money stores a locale,
        // the change applies at once to every amount, including ones already created.
        if (newLocale != null) {
            locale = newLocale;
        }
    }

    public static Locale getLocale() {
        return locale;
    }

    private static DecimalFormatSymbols getSymbols() {
        // Fetched on each call, so a setLocale change is seen at once.
        return DecimalFormatSymbols.getInstance(locale);
    }

    /**
     * The decimal separator of amounts in the currency locale.
     */
    public static char getDecimalSeparatorSymbol() {
        return getSymbols().getMonetaryDecimalSeparator();
    }

    /**
     * Decimal places of the currency of the given locale; two when the locale names no currency.
     */
    static int getCurrencyDigits(Locale forLocale) {
        try {
            // Currency.getInstance throws IllegalArgumentException for a locale without a country,
            // e.g. Locale.ENGLISH. Pseudo-currencies report -1 digits. Both cases fall back to
            // two.
            Currency currency = Currency.getInstance(forLocale);
            if (currency != null && currency.getDefaultFractionDigits() >= 0) {
                return currency.getDefaultFractionDigits();
            }
        }
        catch (IllegalArgumentException e) {
            // a locale without a country has no currency
        }
        return 2;
    }

    // ---------------------------------------------------------------- arithmetic

    public Money add(Money other) {
        return new Money(value.add(other.value));
    }

    /**
     * Adds every amount of the list to this one. Null entries are skipped.
     */
    public Money add(List<Money> amounts) {
        // Sums raw BigDecimals and normalizes once at the end; a null or empty list gives an equal
        // new amount.
        BigDecimal sum = value;
        if (amounts != null) {
            for (Money amount : amounts) {
                if (amount != null) {
                    sum = sum.add(amount.value);
                }
            }
        }
        return new Money(sum);
    }

    public Money subtract(Money other) {
        return new Money(value.subtract(other.value));
    }

    public Money multiply(Quantity quantity) {
        // The product is normalized back to five decimals, e.g. 1.23456 × 2.5 = 3.086400, which
        // becomes 3.08640.
        return new Money(value.multiply(quantity.bigDecimalValue()));
    }

    public Money multiply(double factor) {
        return new Money(value.multiply(BigDecimal.valueOf(factor)));
    }

    /**
     * Amount per unit of the quantity.
     *
     * @throws ArithmeticException when the quantity is zero
     */
    public Money divide(Quantity quantity) {
        // Divides straight to five decimals half up, e.g. 10.00000 / 3 gives 3.33333.
        return new Money(value.divide(quantity.bigDecimalValue(), SCALE, RoundingMode.HALF_UP));
    }

    /**
     * @throws ArithmeticException when the divisor is zero
     */
    public Money divide(double divisor) {
        return new Money(value.divide(BigDecimal.valueOf(divisor), SCALE, RoundingMode.HALF_UP));
    }

    /**
     * The ratio of this amount to another, e.g. 25.00 / 100.00 gives 0.25.
     *
     * @throws ArithmeticException when the other amount is zero
     */
    public double divide(Money other) {
        // DECIMAL64 keeps 16 significant digits, so a ratio that does not terminate, such as 1/3,
        // gives 0.3333333333333333 instead of the exception an exact divide throws.
        return value.divide(other.value, RATIO_CONTEXT).doubleValue();
    }

    public Money negate() {
        return new Money(value.negate());
    }

    public Money abs() {
        // Returns this same instance when the amount is not negative.
        return value.signum() < 0 ? negate() : this;
    }

    /**
     * Rounds half up to the decimals of the home currency (two for most currencies, e.g. 10.005
     * becomes 10.01).
     */
    public Money round() {
        return round(getCurrencyDigits(locale));
    }

    Money round(int digits) {
        // The rounded value goes back through the constructor, which restores scale five: 10.005
        // becomes 10.01, stored as 10.01000.
        return new Money(value.setScale(digits, RoundingMode.HALF_UP));
    }

    /**
     * Rounds toward zero to a multiple of the given step, e.g. 9.004 with a step of 0.01 gives 9.00
     * and -9.004 gives -9.00. A zero step leaves the amount unchanged.
     */
    public Money roundDownToNearest(Money step) {
        if (step == null || step.isZero()) {
            return this;
        }
        // Divides by the step's absolute value to a whole count truncated toward zero, then
        // multiplies back: 9.004 / 0.01 gives 900 steps, so 9.00. A negative step acts like its
        // absolute value.
        BigDecimal steps = value.divide(step.value.abs(), 0, RoundingMode.DOWN);
        return new Money(steps.multiply(step.value.abs()));
    }

    // ---------------------------------------------------------------- values and tests

    public BigDecimal bigDecimalValue() {
        return value;
    }

    public double doubleValue() {
        return value.doubleValue();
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

    public boolean greaterThan(Money other) {
        return compareTo(other) > 0;
    }

    public boolean greaterThan(double other) {
        // The double goes through BigDecimal.valueOf, so greaterThan(0.1) compares with exactly
        // 0.1; the other double overloads below do the same.
        return value.compareTo(BigDecimal.valueOf(other)) > 0;
    }

    public boolean greaterThanOrEqualTo(Money other) {
        return compareTo(other) >= 0;
    }

    public boolean greaterThanOrEqualTo(double other) {
        return value.compareTo(BigDecimal.valueOf(other)) >= 0;
    }

    public boolean lessThan(Money other) {
        return compareTo(other) < 0;
    }

    public boolean lessThan(double other) {
        return value.compareTo(BigDecimal.valueOf(other)) < 0;
    }

    public boolean lessThanOrEqualTo(Money other) {
        return compareTo(other) <= 0;
    }

    public boolean lessThanOrEqualTo(double other) {
        return value.compareTo(BigDecimal.valueOf(other)) <= 0;
    }

    @Override
    public int compareTo(Money other) {
        // Scale plays no part, and a null other throws NullPointerException at other.value.
        return value.compareTo(other.value);
    }

    /**
     * Equal when the amounts are equal, whatever their scale; a Number compares by its value, so
     * {@code amount.equals(0)} tests for zero.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof Money) {
            // Compares by value, so 1.5 and 1.50000 are equal, unlike BigDecimal.equals.
            return value.compareTo(((Money) obj).value) == 0;
        }
        if (obj instanceof Number) {
            // A Number is compared by value, e.g. new Money(5L).equals(5) is true.
            return value.compareTo(Quantity.toBigDecimal((Number) obj)) == 0;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // stripTrailingZeros gives equal amounts of any scale the same hash, matching equals
        // between Money values.
        return value.stripTrailingZeros().hashCode();
    }

    @Override
    public Money clone() {
        try {
            // Object.clone copies the single final field, so the copy shares the same immutable
            // BigDecimal.
            return (Money) super.clone();
        }
        catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- text

    /**
     * Currency symbol and grouping, rounded to the currency's decimals, e.g. "$1,234.50".
     */
    @Override
    public String toString() {
        return format(true, true, false);
    }

    /**
     * Currency symbol, no grouping, rounded, e.g. "$1234.50".
     */
    public String toStringNoGrouping() {
        return format(true, false, false);
    }

    /**
     * Grouping without the currency symbol, rounded, e.g. "1,234.50".
     */
    public String toStringNoSymbol() {
        return format(false, true, false);
    }

    /**
     * No symbol, no grouping, rounded, e.g. "1234.50".
     */
    public String toStringNoSymbolNoGrouping() {
        return format(false, false, false);
    }

    /**
     * Currency symbol and grouping with every stored decimal, e.g. "$1,234.56789".
     */
    public String toFullString() {
        return format(true, true, true);
    }

    /**
     * Currency symbol, no grouping, every stored decimal, e.g. "$1234.56789".
     */
    public String toFullStringNoGrouping() {
        return format(true, false, true);
    }

    /**
     * No symbol, no grouping, every stored decimal, e.g. "1234.56789".
     */
    public String toFullStringNoSymbolNoGrouping() {
        return format(false, false, true);
    }

    /**
     * Every stored decimal with '.' as the decimal point whatever the locale, no symbol and no
     * grouping, e.g. "1234.5".
     */
    public String toFullStringNoSymbolNoGroupingDotIsDecimal() {
        // With a minimum of two decimals, 1234.50000 strips to 1234.5 and is padded back to
        // 1234.50.
        return plain(value, 2);
    }

    /**
     * The value as stored: '.' as the decimal point, no symbol, no grouping and no rounding, e.g.
     * "1234.56789" or "0".
     */
    public String toStringStorageValue() {
        // With a minimum of zero, 1234.50000 gives 1234.5 and 0.00000 gives 0.
        return plain(value, 0);
    }

    /**
     * Every stored decimal followed by the ISO code of the home currency, e.g. "1,234.56789 USD".
     */
    public String toFullStringWithCode() {
        String code = currencyCode();
        String number = format(false, true, true);
        // currencyCode is null for a locale without a country, and then the number is returned
        // alone.
        return code == null ? number : number + " " + code;
    }

    private static String currencyCode() {
        try {
            return Currency.getInstance(locale).getCurrencyCode();
        }
        catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Plain decimal text without trailing zeros beyond the given minimum of decimals.
     */
    static String plain(BigDecimal number, int minDecimals) {
        BigDecimal stripped = number.stripTrailingZeros();
        // Pads short results up to the minimum, e.g. 5 becomes 5.00 for a minimum of two.
        if (stripped.scale() < minDecimals) {
            stripped = stripped.setScale(minDecimals);
        }
        // stripTrailingZeros can leave a negative scale, e.g. 1200 becomes 1.2E+3; setScale(0)
        // brings it back so toPlainString gives 1200.
        if (stripped.scale() < 0) {
            stripped = stripped.setScale(0);
        }
        return stripped.toPlainString();
    }

    private String format(boolean symbol, boolean grouping, boolean full) {
        // The locale is read once, so one call formats with a single locale even if setLocale runs
        // meanwhile.
        Locale current = locale;
        int digits = getCurrencyDigits(current);
        DecimalFormat format;
        if (symbol) {
            format = (DecimalFormat) NumberFormat.getCurrencyInstance(current);
        }
        else {
            format = (DecimalFormat) NumberFormat.getNumberInstance(current);
            DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
            // A number instance uses the plain decimal separator. Swapping in the monetary one
            // keeps text without a symbol readable by parse, which expects the monetary separator
            // when monetary is true.
            symbols.setDecimalSeparator(symbols.getMonetaryDecimalSeparator());
            format.setDecimalFormatSymbols(symbols);
        }
        format.setGroupingUsed(grouping);
        format.setRoundingMode(RoundingMode.HALF_UP);
        // Rounded forms fix both limits at the currency digits, while full forms allow up to five.
        // In dollars, 1234.56789 shows 1234.57 rounded and 1234.56789 full, and 1234.50000 full
        // shows 1234.50 because zeros beyond the minimum are dropped.
        format.setMinimumFractionDigits(digits);
        format.setMaximumFractionDigits(full ? Math.max(digits, SCALE) : digits);
        return format.format(value);
    }

    /**
     * Reads a number written in the given symbols: currency symbols and codes, grouping
     * separators, spaces and a trailing percent sign are dropped, the decimal separator becomes
     * '.', and text in parentheses is negative. Blank text is zero.
     *
     * @param monetary use the monetary decimal separator of the symbols
     * @throws NumberFormatException when what is left is not a number
     */
    static BigDecimal parse(String text, DecimalFormatSymbols symbols, boolean monetary) {
        if (text == null) {
            return BigDecimal.ZERO;
        }
        String s = text.trim();
        if (s.isEmpty()) {
            return BigDecimal.ZERO;
        }
        boolean negative = false;
        // Parentheses are tested before symbols are removed, so "($5.00)" reads as negative.
        // "$(5.00)" keeps its parentheses and fails in new BigDecimal.
        if (s.startsWith("(") && s.endsWith(")")) {
            negative = true;
            s = s.substring(1, s.length() - 1);
        }
        String currencySymbol = symbols.getCurrencySymbol();
        if (currencySymbol != null && !currencySymbol.isEmpty()) {
            // The symbol is removed wherever it occurs, not only at the ends. '$' is also dropped
            // in the loop below whatever the locale's symbol, so dollar text parses in any locale.
            s = s.replace(currencySymbol, "");
        }
        String code = symbols.getInternationalCurrencySymbol();
        if (code != null && !code.isEmpty()) {
            // The ISO code is removed as well, so text written by toFullStringWithCode, e.g.
            // "1,234.56789 USD", parses back.
            s = s.replace(code, "");
        }
        char decimal = monetary ? symbols.getMonetaryDecimalSeparator() : symbols.getDecimalSeparator();
        char grouping = monetary ? symbols.getMonetaryGroupingSeparator() : symbols.getGroupingSeparator();
        StringBuilder number = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == decimal) {
                number.append('.');
            }
            else if (c == grouping || Character.isSpaceChar(c) || c == '$') {
                continue;
            }
            else if (c == '%' && i == s.length() - 1) {
                continue;
            }
            else {
                // Everything else, including a minus sign, letters or a second decimal point, is
                // passed through. new BigDecimal then throws NumberFormatException on text that is
                // not a number.
                number.append(c);
            }
        }
        // Text that held only symbols, e.g. "$", leaves nothing and is rejected rather than read
        // as zero.
        if (number.length() == 0) {
            throw new NumberFormatException("Not a number: " + text);
        }
        BigDecimal result = new BigDecimal(number.toString());
        // Negation applies on top of any sign inside the parentheses: "(-5)" gives 5.
        return negative ? result.negate() : result;
    }
}
