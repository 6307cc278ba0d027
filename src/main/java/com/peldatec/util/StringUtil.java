package com.peldatec.util;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Text helpers for names sent to other systems.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Plain text for systems that reject accents and control characters: accents are removed
     * (e.g. "Café" becomes "Cafe"), compatibility characters are replaced by their plain form
     * (e.g. a non-breaking space by a space), control characters other than line breaks and tabs
     * are dropped, and surrounding white space is trimmed. Null stays null.
     */
    public static String normalizeText(String text) {
        if (text == null) {
            return null;
        }
        String decomposed = Normalizer.normalize(text, Normalizer.Form.NFKD);
        StringBuilder plain = new StringBuilder(decomposed.length());
        for (int i = 0; i < decomposed.length(); i++) {
            char c = decomposed.charAt(i);
            int type = Character.getType(c);
            if (type == Character.NON_SPACING_MARK || type == Character.ENCLOSING_MARK
                    || type == Character.COMBINING_SPACING_MARK) {
                continue;
            }
            if (Character.isISOControl(c) && c != '\n' && c != '\r' && c != '\t') {
                continue;
            }
            plain.append(c);
        }
        return plain.toString().trim();
    }

    /**
     * The words of the text in camel case: the first word in lower case, each later word with a
     * capital, e.g. "Business Checking" or "BUSINESS_CHECKING" gives "businessChecking". Words are
     * separated by anything other than a letter or digit. Null stays null.
     */
    public static String toCamelCase(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder camel = new StringBuilder(text.length());
        for (String word : text.split("[^\\p{L}\\p{N}]+")) {
            if (word.isEmpty()) {
                continue;
            }
            String lower = word.toLowerCase(Locale.ROOT);
            if (camel.length() == 0) {
                camel.append(lower);
            }
            else {
                camel.append(Character.toUpperCase(lower.charAt(0))).append(lower.substring(1));
            }
        }
        return camel.toString();
    }
}
