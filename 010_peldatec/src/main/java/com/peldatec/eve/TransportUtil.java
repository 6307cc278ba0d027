/*
 * Reads a Base64-encoded serialized value out of a map, decoding it with one EncoderDecoder that
 * is created on first use and shared by all calls.
 */
package com.peldatec.eve;

import com.peldatec.util.EncoderDecoder;
import com.peldatec.util.EncoderDecoderBase;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

public class TransportUtil {

    private static EncoderDecoderBase encoder = null;

    private TransportUtil() {
    }

    private static EncoderDecoderBase getEncoder() {
        if (encoder == null) encoder = new EncoderDecoder();
        return encoder;
    }

    private static Object get(Map data, Object key, Class expectedClass) {
        Object value = data.get(key);
        if (value == null) return null;
        // Checks the type instead of casting, so a value of another type gives null, just as a
        // missing key does.
        if (expectedClass.isAssignableFrom(value.getClass()))
            return value;
        else
            return null;
    }

    public static Serializable getObject(Map data, Object key) throws IOException {
        // The map must hold the encoded form as a byte array, and the decoded result is cast to
        // Serializable.
        return (Serializable) getEncoder().decodeBase64((byte[]) get(data, key, byte[].class));
    }
}
