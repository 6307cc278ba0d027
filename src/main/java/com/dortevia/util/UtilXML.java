/*
 * Static XML helpers that format and parse dates with one fixed pattern, write objects of
 * JiBX-bound classes as XML text, and escape the characters XML reserves. Each date call builds
 * its own SimpleDateFormat, which keeps mutable state, so threads can call these at the same time
 * without sharing one. Failures take different paths: an unreadable date gives null, while an
 * object that cannot be written throws ExceptionMainFree.
 */
package com.dortevia.util;

import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jibx.runtime.BindingDirectory;
import org.jibx.runtime.IBindingFactory;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;

/**
 * XML helpers: dates in the XML date-time form, objects of XML-bound classes as XML text, and text
 * made safe to put between XML tags.
 */
public final class UtilXML {

    /**
     * The XML date-time form without fractions of a second, in local time, e.g.
     * "2024-03-01T14:05:00".
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    private UtilXML() {
    }

    /**
     * The date in the XML date-time form; null for no date. Milliseconds are dropped, so a date
     * formatted and parsed again compares equal to one stored without them.
     */
    public static String formatDate(Date date) {
        if (date == null) {
            return null;
        }
        // Uses the JVM's default time zone and writes no zone, so the text is read back as local
        // time.
        return new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    /**
     * The date written by {@link #formatDate(Date)}; null for an empty or unreadable text.
     */
    public static Date parseDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            // parse reads from the start and ignores trailing text, so "2024-03-01T14:05:00.123Z"
            // gives 14:05 local time. It is also lenient by default, so "2024-02-30T00:00:00"
            // rolls over to 1 March.
            return new SimpleDateFormat(DATE_FORMAT).parse(text.trim());
        } catch (ParseException e) {
            // Logged only at debug level; the caller sees a null, as for an empty text.
            FBLogger.debug("Not an XML date: " + text);
            return null;
        }
    }

    /**
     * The object as an XML document, through the JiBX binding compiled for its class.
     *
     * @throws ExceptionMainFree when the class has no binding or the object cannot be written
     */
    public static String getXML(Object object) {
        try {
            // A null object throws NullPointerException here; a class without a compiled binding
            // makes getFactory throw JiBXException.
            IBindingFactory factory = BindingDirectory.getFactory(object.getClass());
            IMarshallingContext marshaller = factory.createMarshallingContext();
            StringWriter writer = new StringWriter();
            // The declaration names UTF-8 and, with a null standalone flag, omits that attribute.
            // The result is still a Java String, so the encoding label applies only once the text
            // is written out as bytes.
            marshaller.marshalDocument(object, "UTF-8", null, writer);
            return writer.toString();
        } catch (JiBXException e) {
            FBLogger.error("Unable to write " + object.getClass().getName() + " as XML", e);
            // The failure is logged first, then rethrown unchecked with JiBX's message as its
            // argument.
            throw new ExceptionMainFree(CodeObjectConst.XML, CodeErrorConst.XML_PARSING, e, new Object[]{e.getMessage()});
        }
    }

    /**
     * The text with the characters that XML reserves (&amp; &lt; &gt; " ') written as entities, so
     * it can stand between tags of a document built as text; a reader of the document gets the
     * text back unchanged. Null gives an empty text.
     */
    public static String removeReservedChar(String text) {
        if (text == null) {
            return "";
        }
        // The 16 extra characters leave room for a few entities before the builder has to grow.
        StringBuilder escaped = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Each character is looked at once, so entities already written are not escaped again:
            // "a<b & 'c'" becomes "a&lt;b &amp; &apos;c&apos;".
            switch (c) {
                case '&':
                    escaped.append("&amp;");
                    break;
                case '<':
                    escaped.append("&lt;");
                    break;
                case '>':
                    escaped.append("&gt;");
                    break;
                case '"':
                    escaped.append("&quot;");
                    break;
                case '\'':
                    escaped.append("&apos;");
                    break;
                default:
                    escaped.append(c);
                    break;
            }
        }
        return escaped.toString();
    }
}
