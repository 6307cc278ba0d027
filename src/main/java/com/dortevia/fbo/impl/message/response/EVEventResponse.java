/*
 * Builds a JSON-ready copy of an event's message type, error text and values, taken once in the
 * constructor. The constructor walks the event's keys a single time: byte values are decoded, with
 * isZipped choosing the decoder, and all other values are stored as they are.
 */
package com.dortevia.fbo.impl.message.response;

import com.peldatec.eve.event.EVEvent;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The answer of a server method to a REST call, in a form written as JSON: the event's message
 * type (102 for success), its error message when it failed, and its values by key, with objects
 * the event holds encoded given back decoded.
 */
public class EVEventResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    // The Base64 text that gzip data (0x1f 0x8b 0x08) starts with.
    private static final String GZIP_BASE64 = "H4sI";

    private final int messageType;
    private final String errorMessage;
    /**
     * LinkedHashMap keeps the keys in the order the event's iterator gave them, so the written
     * answer lists them in that same order.
     */
    private final Map<String, Object> data = new LinkedHashMap<>();

    public EVEventResponse(EVEvent event) {
        this.messageType = event.getMessageType();
        // errorMessage stays null unless the event is marked as an exception, so a successful
        // answer carries no error text even if the event holds some.
        this.errorMessage = event.isMessageException() ? event.getErrorMessage() : null;
        Iterator<?> keys = event.getDataKeys();
        while (keys.hasNext()) {
            Object key = keys.next();
            Object value = event.getData().get(key);
            // Objects are kept in the event as encoded bytes; they are decoded so the caller gets
            // the values rather than their encoding. Lists added zipped (addZip) are told apart by
            // the Base64 of the gzip header.
            if (value instanceof byte[]) {
                value = isZipped((byte[]) value) ? event.getZip(key) : event.getObject(key);
            }
            // String.valueOf turns each key into text, so a null key is stored as "null". Two keys
            // with the same text collapse into one entry, and the later value wins.
            data.put(String.valueOf(key), value);
        }
    }

    private static boolean isZipped(byte[] encoded) {
        // The length test runs first, so a byte array shorter than the marker gives false instead
        // of making the String constructor throw.
        return encoded.length >= GZIP_BASE64.length()
                && new String(encoded, 0, GZIP_BASE64.length(), StandardCharsets.US_ASCII).equals(GZIP_BASE64);
    }

    public int getMessageType() {
        return messageType;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
