/*
 * Turns a CodeErrorConst text into a finished sentence: it picks the text by argument count,
 * formats the arguments with MessageFormat, fills in the object name and cause message, then
 * tidies the spaces left by missing values.
 */
package com.dortevia.util.exception;

import java.text.MessageFormat;
import java.util.Arrays;

/**
 * Builds the message of an error from its codes and arguments, as {@link ExceptionMain} shows it.
 */
public final class ExceptionMainUtil {

    private static final String OBJECT = "%OBJECT%";
    private static final String CAUSE = "%CAUSE%";

    private ExceptionMainUtil() {
    }

    /**
     * The message of the error {@code error} about {@code object} raised with these arguments, e.g.
     * "The UOM ea of the Kit Item K-100 is inactive.".
     */
    public static String getErrorMessage(CodeObjectConst object, CodeErrorConst error, Object... args) {
        return getErrorMessage(object, error, null, args);
    }

    /**
     * As {@link #getErrorMessage(CodeObjectConst, CodeErrorConst, Object...)}, with the message of
     * the exception that caused the error where the error's text asks for it.
     * <p>
     * Numbers are written as given (no digit grouping, so an id stays an id); dates and times in the
     * local format. Runs of spaces become one. A placeholder without an argument, or with an empty
     * one, is left out together with its space, so "The Tax Rate {0} already exists." reads "The Tax
     * Rate already exists." when raised without a name.
     */
    static String getErrorMessage(CodeObjectConst object, CodeErrorConst error, Throwable cause, Object[] args) {
        Object[] given = args == null ? new Object[0] : args;
        // The text is chosen by how many arguments were given, not by how many it uses.
        MessageFormat format = new MessageFormat(error.getMessage(given.length));
        // One more than the highest placeholder index: a text with "{0} ... {2}" gives 3.
        int needed = format.getFormatsByArgumentIndex().length;

        // Pads with nulls up to that count; MessageFormat would print a missing argument as the
        // literal "{1}", whereas here it becomes an empty string.
        Object[] values = Arrays.copyOf(given, Math.max(given.length, needed));
        boolean blanks = false;
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            if (value == null) {
                value = "";
            } else if (value instanceof Number) {
                value = value.toString();
            }
            // Only placeholders the text uses count as left out; arguments beyond them are
            // ignored.
            if (i < needed && "".equals(value)) {
                blanks = true;
            }
            values[i] = value;
        }

        String objectName = object == null ? "" : object.getName();
        String causeMessage = cause == null || cause.getMessage() == null ? "" : cause.getMessage();
        String pattern = format.toPattern();
        blanks |= pattern.contains(OBJECT) && objectName.isEmpty();
        blanks |= pattern.contains(CAUSE) && causeMessage.isEmpty();

        String message = format.format(values).replace(OBJECT, objectName).replace(CAUSE, causeMessage)
                .replaceAll(" {2,}", " ");
        if (blanks) {
            // DB_DEPENDENCIES with no argument formats to "...other records use it .", and this
            // turns it into "...use it.".
            message = message.replaceAll(" +([.,:;])", "$1");
        }
        return message.trim();
    }
}
