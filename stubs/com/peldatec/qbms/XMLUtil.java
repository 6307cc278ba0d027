/*
 * Stand-in for com.peldatec.qbms.XMLUtil of the QuickBooks Merchant Service payment library, which
 * no registry serves.
 */
package com.peldatec.qbms;

import java.util.regex.Pattern;

/**
 * XML text helpers for qbmsXML requests.
 */
public final class XMLUtil {

    /**
     * An element without content: self-closing, or an opening tag followed by its closing tag with
     * only white space between them.
     */
    private static final Pattern EMPTY_ELEMENT = Pattern.compile(
            "<([A-Za-z_][\\w.\\-]*)(\\s[^<>]*)?/>|<([A-Za-z_][\\w.\\-]*)(\\s[^<>]*)?>\\s*</\\3\\s*>");

    private XMLUtil() {
    }

    /**
     * Removes every element that has no content, repeatedly, so an element left empty by the
     * removal of its children goes too. The merchant service rejects empty elements.
     */
    public static String stripEmptyXMLElements(String xml) {
        if (xml == null) {
            return null;
        }
        String stripped = xml;
        String previous;
        do {
            previous = stripped;
            stripped = EMPTY_ELEMENT.matcher(previous).replaceAll("");
        } while (!stripped.equals(previous));
        return stripped;
    }
}
