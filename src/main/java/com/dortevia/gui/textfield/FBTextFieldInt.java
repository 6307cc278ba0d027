/*
 * Keeps one integer NumberFormat of the default locale for both directions: setInt formats with
 * it, getInt parses with it, and acceptsInput lets through the grouping separator only while that
 * format groups. setGroupingUsed switches the setting and rewrites the text, so the field keeps
 * showing the same number.
 */
package com.dortevia.gui.textfield;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;

/**
 * A text field for a whole number. It takes only digits, a minus sign and, where the number is
 * shown grouped, the grouping separator of the user's locale (1,234 in the US). Grouping is on
 * until turned off.
 */
public class FBTextFieldInt extends FBTextField {

    private static final long serialVersionUID = 1L;

    private final NumberFormat format = NumberFormat.getIntegerInstance();
    /**
     * Read once from the default locale when the field is made.
     */
    private final char groupingSeparator = DecimalFormatSymbols.getInstance().getGroupingSeparator();

    public FBTextFieldInt() {
        format.setGroupingUsed(true);
        // Parsing stops at a decimal separator, so getInt finds text left over and gives 0.
        format.setParseIntegerOnly(true);
    }

    /**
     * The number in the field; 0 when it is empty or holds no number.
     */
    public int getInt() {
        String text = getText() == null ? "" : getText().trim();
        if (text.isEmpty()) {
            return 0;
        }
        try {
            ParsePosition position = new ParsePosition(0);
            Number number = format.parse(text, position);
            // The whole text must parse: "12ab" stops at index 2 and gives 0. A number outside the
            // int range also gives 0; for 3,000,000,000 the long and int values differ.
            if (number == null || position.getIndex() != text.length()
                    || number.longValue() != number.intValue()) {
                throw new ParseException(text, position.getErrorIndex());
            }
            return number.intValue();
        } catch (ParseException e) {
            return 0;
        }
    }

    public void setInt(int value) {
        setText(format.format(value));
    }

    /**
     * Turns grouping of the digits on or off and shows the number in the field that way.
     */
    public void setGroupingUsed(boolean groupingUsed) {
        String text = getText() == null ? "" : getText().trim();
        // Read before the format changes, since the text was written under the old grouping
        // setting.
        int value = getInt();
        format.setGroupingUsed(groupingUsed);
        if (!text.isEmpty()) {
            setInt(value);
        }
    }

    @Override
    protected boolean acceptsInput(String text) {
        for (char c : text.toCharArray()) {
            // A single character outside the set rejects the whole insert, so a paste of "12a"
            // adds nothing. A minus sign is taken anywhere; where it makes the text unparsable, as
            // in "12-3", getInt gives 0.
            if (!Character.isDigit(c) && c != '-' && !(format.isGroupingUsed() && c == groupingSeparator)) {
                return false;
            }
        }
        return true;
    }
}
