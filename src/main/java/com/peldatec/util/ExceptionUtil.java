package com.peldatec.util;

import java.util.Locale;

/**
 * Helpers for examining exceptions.
 */
public final class ExceptionUtil {

    private ExceptionUtil() {
    }

    /**
     * True when the message of the exception, or of any exception in its chain of causes,
     * contains the text, ignoring letter case; e.g. a database error wrapped in other exceptions
     * still tells of a "unique" constraint.
     */
    public static boolean contains(Throwable exception, String text) {
        String wanted = text.toLowerCase(Locale.ROOT);
        Throwable current = exception;
        int depth = 0;
        while (current != null && depth++ < 100) {
            String message = current.getMessage();
            if (message != null && message.toLowerCase(Locale.ROOT).contains(wanted)) {
                return true;
            }
            current = current.getCause() == current ? null : current.getCause();
        }
        return false;
    }
}
