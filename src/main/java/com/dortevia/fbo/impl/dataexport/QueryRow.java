/*
 * Wraps one result row as raw column bytes. get returns a column unchanged, and getBoolean reads
 * it as a flag by testing for a single bit byte first and for text second.
 */
package com.dortevia.fbo.impl.dataexport;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One row of a query run for a plugin: each column value as the bytes of a binary value or the
 * UTF-8 bytes of the text of any other value (numbers, dates, text), null for a NULL value.
 * Plugins read the values and turn them into what they need.
 */
public class QueryRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<byte[]> columns;

    public QueryRow(List<byte[]> columns) {
        // The list is copied, so later changes to the caller's list leave the row alone. The byte
        // arrays inside are not copied, and get hands them out as they are.
        this.columns = new ArrayList<>(columns);
    }

    /** The bytes of the column at the given position (0 for the first); null for NULL. */
    public byte[] get(int column) {
        // An index below 0, or at or above size(), makes List.get throw IndexOutOfBoundsException.
        return columns.get(column);
    }

    /**
     * The column as a flag: true for a bit value of 1 or the text "1" (or "true"), false for
     * anything else, including NULL.
     */
    public boolean getBoolean(int column) {
        byte[] value = columns.get(column);
        if (value == null || value.length == 0) {
            return false;
        }
        // A bit column arrives as the single byte 1, which is not the text "1" (byte 0x31), so it
        // needs its own test. The byte 0 falls through to the text test, trims to "" and gives
        // false, while " TRUE " trims and matches.
        if (value.length == 1 && value[0] == 1) {
            return true;
        }
        String text = new String(value, StandardCharsets.UTF_8).trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    /** The number of columns in the row. */
    public int size() {
        return columns.size();
    }
}
