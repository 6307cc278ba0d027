/*
 * Expands the numbered placeholders in an FbiMessage's pattern in a single left-to-right scan.
 * Plain characters are copied as they are, and each {digits} token is replaced by the matching
 * argument's string form or dropped. isIndex decides whether the text between the braces counts as
 * a placeholder.
 */
package com.peldatec.util;

/**
 * Builds the text of an {@link FbiMessage}.
 */
public final class UtilFbiMessage {

    private UtilFbiMessage() {
    }

    /**
     * Fills the placeholders {0}, {1} ... of the message with the given values, e.g. TAG_NOT_FOUND
     * with 25 gives "Tag 25 was not found.". Values are written as they are, so numbers get no
     * grouping. A placeholder with no value is left out together with the space before it, e.g.
     * TAG_NOT_FOUND without values gives "Tag was not found.".
     *
     * @param message the message
     * @param args    the values of the placeholders, in order
     * @return the message text
     */
    public static String formatMessage(FbiMessage message, Object... args) {
        String pattern = message.getPattern();
        StringBuilder text = new StringBuilder(pattern.length() + 32);
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            // A brace is a candidate only when a closing brace follows it with at least one
            // character between them. So "{}" and an unclosed "{" are copied literally, as is
            // "{a}", which fails isIndex.
            int close = c == '{' ? pattern.indexOf('}', i) : -1;
            if (close > i + 1 && isIndex(pattern, i + 1, close)) {
                int index = Integer.parseInt(pattern.substring(i + 1, close));
                if (args != null && index < args.length) {
                    text.append(args[index]);
                }
                else if (text.length() > 0 && text.charAt(text.length() - 1) == ' ') {
                    text.setLength(text.length() - 1);
                }
                i = close + 1;
            }
            else {
                text.append(c);
                i++;
            }
        }
        return text.toString();
    }

    private static boolean isIndex(String text, int start, int end) {
        for (int i = start; i < end; i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
