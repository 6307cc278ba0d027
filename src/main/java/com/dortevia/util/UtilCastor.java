/*
 * Removes every element whose name ends in "Ret" from a QBXML reply with a single
 * regular-expression replacement and keeps the rest of the text; a null reply gives null.
 */
package com.dortevia.util;

import java.util.regex.Pattern;

/**
 * Helpers for the QBXML replies that the Castor-bound QuickBooks message classes read.
 */
public final class UtilCastor {

    /**
     * A returned record of a QBXML reply, e.g. {@code <CustomerRet>...</CustomerRet>} or an empty
     * {@code <CustomerRet/>}.
     */
    private static final Pattern RET_ELEMENT = Pattern.compile(
            "<(\\w+Ret)(\\s[^>]*)?>.*?</\\1\\s*>|<\\w+Ret(\\s[^>]*)?/>", Pattern.DOTALL);

    private UtilCastor() {
    }

    /**
     * The reply without the records it returned (the ...Ret elements), leaving the sign-on and the
     * status of each request. A reply whose records do not match the message classes can then
     * still be read for its status codes and messages.
     */
    public static String cleanUpQBXMLRet(String response) {
        if (response == null) {
            return null;
        }
        // The first alternative matches from an opening tag ending in "Ret" to the closing tag
        // with the same name, using a backreference. It matches lazily and, with DOTALL, across
        // line breaks. The second alternative matches self-closed ones.
        // "<CustomerRet><Name>A</Name></CustomerRet>" is removed whole, including any inner ...Ret
        // elements.
        return RET_ELEMENT.matcher(response).replaceAll("");
    }
}
