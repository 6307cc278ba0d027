package com.peldatec.ui;

import java.util.regex.Pattern;

/**
 * Checks email addresses entered by users.
 */
public final class EmailUtil {

    /**
     * A plain address: a local part of letters, digits and . _ % + ' -, an @, and a domain of dot
     * separated labels ending in a top level domain of at least two letters (name@example.com).
     */
    private static final Pattern EMAIL = Pattern.compile(
            "^[A-Za-z0-9._%+'-]+@(?:[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z]{2,}$");

    private EmailUtil() {
    }

    /**
     * @return true when the text, without surrounding blanks, is one plain email address; false for
     *         null or empty text
     */
    public static boolean validateEmail(String email) {
        if (email == null) {
            return false;
        }
        String trimmed = email.trim();
        return !trimmed.isEmpty() && EMAIL.matcher(trimmed).matches();
    }
}
