/*
 * Reads a byte array stored under a key in a map and turns it back into a Serializable object
 * through one shared, lazily created EncoderDecoder.
 */
package com.peldatec.eve;

import com.peldatec.util.EncoderDecoderBase;

import java.io.IOException;
import java.util.Map;

public class TransportUtil {
    private TransportUtil() {
    }

    private static EncoderDecoderBase encoder = null;

    private static EncoderDecoderBase getEncoder() {
        if (encoder == null) {
            encoder = new com.peldatec.util.EncoderDecoder();
        }
        return encoder;
    }

    /**
     * Yields the value only when it is an instance of expectedClass; a missing key and a value of
     * another type both give null.
     */
    private static Object get(Map data, Object key, Class expectedClass) {

        Object value = data.get(key);

        if (value == null) {
            return null;
        }

        if (expectedClass.isAssignableFrom(value.getClass())) {
            return value;
        }

        return null;
    }

    public static java.io.Serializable getObject(Map data, Object key) throws IOException {
        return (java.io.Serializable) getEncoder().decodeObject((byte[]) get(data, key, byte[].class));
    }

}
