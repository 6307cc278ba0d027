/*
 * Holds a row as a list of strings and reads or writes a cell by position or, once a header row is
 * attached, by column name. Name lookups go through a lazily built map from trimmed, lower-cased
 * header text to position. The typed getters all start from getString, which turns a missing
 * column or blank cell into null, and then parse the text. toString joins the values into one
 * delimited line, using the delimiter the line constructor split on unless it is changed.
 */
package com.peldatec.util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One row of text values, as read from or written to a CSV file by the import and export. A row
 * can take its column names from a header row ({@link #setColumnNames(StringRowData)}); its values
 * are then read and written by column name, and the column order is that of the header.
 * <p>
 * {@link #toString()} writes the row as one line of the file: the values joined with the
 * delimiter (a comma unless set), each in double quotes with inner quotes doubled unless wrapping
 * is turned off.
 */
public class StringRowData implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * Every path in this class that adds a value turns null into "", except the line constructor,
     * which takes CSVUtil.splitLine's result as it is.
     */
    private ArrayList<String> values;

    /** The header row whose values name this row's columns; null when the row has none. */
    private StringRowData columnNames;

    private String delimiter = ",";
    private boolean wrap = true;

    /** Column positions by name, built from the header on first use. */
    private transient Map<String, Integer> columnIndex;

    public StringRowData() {
        this.values = new ArrayList<>();
    }

    /**
     * A row of the given number of empty values.
     */
    public StringRowData(int size) {
        // A negative size gives an empty row rather than an exception from nCopies.
        this.values = new ArrayList<>(Collections.nCopies(Math.max(size, 0), ""));
    }

    public StringRowData(String[] values) {
        this.values = new ArrayList<>(values.length);
        for (String value : values) {
            this.values.add(value == null ? "" : value);
        }
    }

    /**
     * A row of the text of each value; null values are empty.
     */
    public StringRowData(Object[] values) {
        this.values = new ArrayList<>(values.length);
        for (Object value : values) {
            this.values.add(value == null ? "" : value.toString());
        }
    }

    /**
     * A row read from one delimited line: values may be in double quotes, inside which the
     * delimiter is kept and a doubled quote stands for one quote.
     */
    public StringRowData(String line, char delimiter) {
        this.values = new ArrayList<>(CSVUtil.splitLine(line, delimiter));
        // The delimiter that was split on is kept, so toString writes the row back with it.
        this.delimiter = String.valueOf(delimiter);
    }

    // ---------------------------------------------------------------- columns

    /**
     * Names this row's columns by the values of the header row.
     */
    public void setColumnNames(StringRowData header) {
        // The header is kept by reference, not copied.
        this.columnNames = header;
        // The cached index belongs to the old header, so it is dropped. Being transient, it is
        // also null after deserialization, and it is rebuilt on the next lookup.
        this.columnIndex = null;
    }

    /**
     * The header row naming the columns; null when none was set.
     */
    public StringRowData getColumnNames() {
        return columnNames;
    }

    /**
     * The position of the column in the header, matched without regard to surrounding white space
     * or letter case; -1 when there is no such column.
     */
    private int indexOf(String column) {
        if (columnNames == null || column == null) {
            return -1;
        }
        Map<String, Integer> index = columnIndex;
        if (index == null) {
            index = new HashMap<>();
            for (int i = 0; i < columnNames.size(); i++) {
                // Names are trimmed and lower-cased with Locale.ROOT, so the match does not depend
                // on the default locale's case rules.
                String key = columnNames.get(i).trim().toLowerCase(Locale.ROOT);
                // On a duplicate name the first position wins: with a header of "Name" and " name
                // ", both map to "name" at position 0.
                if (!index.containsKey(key)) {
                    index.put(key, i);
                }
            }
            columnIndex = index;
        }
        Integer position = index.get(column.trim().toLowerCase(Locale.ROOT));
        return position == null ? -1 : position;
    }

    /**
     * True when the header names the column.
     */
    public boolean containsColumn(String column) {
        return indexOf(column) >= 0;
    }

    /**
     * True when the header names the column and this row has a value in that position.
     */
    public boolean hasColumn(String column) {
        int position = indexOf(column);
        // A row shorter than its header has header names with no value behind them. With five
        // header names and three values, the fourth column passes containsColumn but not
        // hasColumn.
        return position >= 0 && position < values.size();
    }

    // ---------------------------------------------------------------- values

    public int size() {
        return values.size();
    }

    /**
     * The value at the position; "" beyond the end of the row.
     */
    public String get(int position) {
        // Out-of-range positions, including the -1 that indexOf gives for an unknown name, read as
        // "", which get(String) relies on.
        return position >= 0 && position < values.size() ? values.get(position) : "";
    }

    /**
     * The value of the column; "" when the header does not name it or the row has no value there.
     */
    public String get(String column) {
        return get(indexOf(column));
    }

    /**
     * The value of the column; null when the header does not name it.
     */
    public String getIfExists(String column) {
        int position = indexOf(column);
        // Tells an unknown column (null) apart from a known one past the end of the row ("").
        return position < 0 ? null : get(position);
    }

    /**
     * The value of the column without surrounding white space; null when the header does not name
     * it or the value is blank, so that an empty cell (as the export writes a value that is not set)
     * counts as not given.
     */
    public String getString(String column) {
        String value = getIfExists(column);
        return value == null || value.isBlank() ? null : value.trim();
    }

    /**
     * Sets the value of the column, lengthening the row to the header as needed. A column the
     * header does not name is ignored, since the row has no place for it. Null is stored as "".
     */
    public void set(String column, String value) {
        int position = indexOf(column);
        if (position < 0) {
            // A name the header lacks, or any name when no header is set, changes nothing and
            // reports nothing.
            return;
        }
        // The row is padded with empty values up to the column: a header position of 4 on a
        // two-value row appends three "" before setting the fifth value.
        while (values.size() <= position) {
            values.add("");
        }
        values.set(position, value == null ? "" : value);
    }

    /**
     * Adds a value after the last one. Null is stored as "".
     */
    public void append(String value) {
        values.add(value == null ? "" : value);
    }

    /**
     * The values in column order.
     */
    public List<String> getStrings() {
        // A copy, so changes to the returned list do not reach the row.
        return new ArrayList<>(values);
    }

    public String[] toArray() {
        return values.toArray(new String[0]);
    }

    /**
     * The number of values that are not blank.
     */
    public int getNumOfColumnsWithValues() {
        int count = 0;
        for (String value : values) {
            if (!Util.isEmpty(value)) {
                count++;
            }
        }
        return count;
    }

    // ---------------------------------------------------------------- typed values

    /**
     * True when the value is true, t, yes, y or 1 (any case); false otherwise, also when blank or
     * missing.
     */
    public boolean getBoolean(String column) {
        return toBoolean(getString(column));
    }

    /**
     * As {@link #getBoolean(String)}, but the given default when the value is blank or missing.
     */
    public boolean getBoolean(String column, boolean defaultValue) {
        String value = getString(column);
        // Only a blank or missing value takes the default; any other text that is not a true word,
        // such as "no" or "maybe", gives false.
        return Util.isEmpty(value) ? defaultValue : toBoolean(value);
    }

    private static boolean toBoolean(String value) {
        if (value == null) {
            return false;
        }
        switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "true":
            case "t":
            case "yes":
            case "y":
            case "1":
                return true;
            default:
                return false;
        }
    }

    /**
     * The whole number in the column, e.g. "7" or "7.0"; null when blank or missing.
     *
     * @throws NumberFormatException when the value is not a whole number
     */
    public Integer getInteger(String column) {
        String value = getString(column);
        if (Util.isEmpty(value)) {
            return null;
        }
        // Reading through BigDecimal lets "7.0" and "1E3" give 7 and 1000. intValueExact throws
        // ArithmeticException for a fraction such as "7.5" or for a value outside int such as
        // "3000000000", which is why the defaulting overload catches that exception too.
        return toBigDecimal(value).intValueExact();
    }

    /**
     * The whole number in the column; the given default when blank, missing or not a whole
     * number.
     */
    public int getInteger(String column, int defaultValue) {
        try {
            Integer value = getInteger(column);
            return value == null ? defaultValue : value;
        }
        catch (NumberFormatException | ArithmeticException e) {
            return defaultValue;
        }
    }

    /**
     * The whole number in the column; null when blank or missing.
     *
     * @throws NumberFormatException when the value is not a whole number
     */
    public Long getLong(String column) {
        String value = getString(column);
        if (Util.isEmpty(value)) {
            return null;
        }
        // As in getInteger, a fraction or a value outside long throws ArithmeticException from
        // longValueExact.
        return toBigDecimal(value).longValueExact();
    }

    /**
     * The number in the column; null when blank or missing.
     *
     * @throws NumberFormatException when the value is not a number
     */
    public Double getDouble(String column) {
        String value = getString(column);
        if (Util.isEmpty(value)) {
            return null;
        }
        // Double.valueOf also accepts "NaN", "Infinity" and a trailing d or f, which the
        // BigDecimal-based getters reject.
        return Double.valueOf(value);
    }

    private static BigDecimal toBigDecimal(String value) {
        try {
            // Plain Java number syntax only: "1,234" with grouping throws, whatever the default
            // locale.
            return new BigDecimal(value.trim());
        }
        catch (NumberFormatException e) {
            // Rethrown so that the message carries the offending text.
            throw new NumberFormatException("Not a number: " + value);
        }
    }

    /**
     * The amount in the column, read as {@link Money#Money(String)} reads it; zero when blank,
     * missing or not an amount.
     */
    public Money getMoney(String column) {
        String value = getString(column);
        if (Util.isEmpty(value)) {
            // A blank cell, a missing column and unreadable text all give Money.ZERO, so a caller
            // cannot tell them from a real zero.
            return Money.ZERO;
        }
        try {
            return new Money(value);
        }
        catch (NumberFormatException e) {
            return Money.ZERO;
        }
    }

    /**
     * The quantity in the column; null when blank or missing.
     *
     * @throws NumberFormatException when the value is not a number
     */
    public Quantity getQuantity(String column) {
        String value = getString(column);
        // Quantity(String) parses with the default locale's separators, unlike getInteger, getLong
        // and getDouble, which expect plain Java syntax.
        return Util.isEmpty(value) ? null : new Quantity(value);
    }

    /**
     * The percentage in the column, in percent points with or without '%' (e.g. "8.25");
     * null when blank or missing.
     *
     * @throws NumberFormatException when the value is not a number
     */
    public Percent getPercent(String column) {
        String value = getString(column);
        // Percent(String) divides the percent points by 100, so "8.25" gives 0.082500000.
        return Util.isEmpty(value) ? null : new Percent(value);
    }

    /**
     * The date in the column, read by {@link Util#parse(String)}; null when blank, missing or not
     * a date.
     */
    public Date getDate(String column) {
        String value = getString(column);
        if (Util.isEmpty(value)) {
            return null;
        }
        try {
            return Util.parse(value);
        }
        catch (ParseException e) {
            // A parse failure is treated like a blank cell; getDateOrThrow tells the two apart.
            return null;
        }
    }

    /**
     * The date in the column; null when blank or missing.
     *
     * @throws IllegalArgumentException when the value is not a date
     */
    public Date getDateOrThrow(String column) {
        String value = getString(column);
        if (Util.isEmpty(value)) {
            return null;
        }
        try {
            return Util.parse(value);
        }
        catch (ParseException e) {
            throw new IllegalArgumentException("Invalid date in column " + column + ": " + value, e);
        }
    }

    // ---------------------------------------------------------------- writing

    /**
     * Sets the text between values and whether values are written in double quotes.
     */
    public void setDelimiter(String delimiter, boolean wrap) {
        this.delimiter = delimiter;
        this.wrap = wrap;
    }

    /**
     * Whether values are written in double quotes.
     */
    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    /**
     * The row as one line of a delimited file.
     */
    @Override
    public String toString() {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                line.append(delimiter);
            }
            String value = values.get(i);
            if (wrap) {
                // Inner quotes are doubled, so the row [x, a"b] with a comma is written as
                // "x","a""b".
                line.append('"').append(value.replace("\"", "\"\"")).append('"');
            }
            else {
                // Without wrapping, values are written as they are, so a value holding the
                // delimiter or a quote is not escaped.
                line.append(value);
            }
        }
        // An empty row gives an empty line.
        return line.toString();
    }

    /**
     * A copy with its own values, sharing the header.
     */
    @Override
    public StringRowData clone() {
        try {
            StringRowData copy = (StringRowData) super.clone();
            // The values list is copied so that edits to the copy leave this row alone; the
            // header, delimiter, wrapping and cached index are taken over as they are.
            copy.values = new ArrayList<>(values);
            return copy;
        }
        catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
