/*
 * Turns a report parameter's default text into a boolean.
 */
package com.peldatec.util;

import java.util.Locale;

/**
 * Helpers for report parameters.
 */
public final class ReportHelper {

    private ReportHelper() {
    }

    /**
     * The truth of a boolean parameter's default value. The value may be plain text ("true",
     * "yes", "y", "1") or the Java expression a report holds as its default, e.g. "Boolean.TRUE"
     * or "new Boolean(true)"; any other value, also a blank one, is false.
     */
    public static boolean resolveBooleanDefault(String value) {
        if (value == null) {
            return false;
        }
        String text = value.trim().toLowerCase(Locale.ROOT);
        if (text.equals("1") || text.equals("yes") || text.equals("y")) {
            return true;
        }
        // The text is lower-cased, so "Boolean.TRUE" becomes "boolean.true". The word true must
        // stand alone, so "untrue" fails, and any "false" vetoes it, so "x ? true : false" gives
        // false.
        return text.matches("(.*\\W)?true(\\W.*)?") && !text.contains("false");
    }
}
