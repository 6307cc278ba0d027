package com.peldatec.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * The encoder that events use (see {@link EncoderDecoderBase}), with the forms the client
 * transport needs: the plain serialization of an event for a request body, and decoding straight
 * from a response stream.
 */
public class EncoderDecoder extends EncoderDecoderBase {

    /**
     * The Java serialization of the object, without Base64.
     *
     * @throws IOException when the object cannot be serialized
     */
    public byte[] encode(Object obj) throws IOException {
        return serialize(obj);
    }

    /**
     * Reads one object written by {@link #encode(Object)} from the stream.
     *
     * @throws IOException when the stream does not hold a serialized object
     */
    public Object decode(InputStream in) throws IOException {
        return readObject(in);
    }

    /**
     * Serializes the object and returns the Base64 text.
     *
     * @throws IOException when the object cannot be serialized
     */
    public String encodeBase64String(Serializable obj) throws IOException {
        return new String(encodeBase64(obj), StandardCharsets.US_ASCII);
    }

    /**
     * Reads an object from Base64 text.
     *
     * @throws IOException when the text does not hold a serialized object
     */
    public Object decodeBase64(String text) throws IOException {
        return text == null ? null : decodeBase64(text.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Reads an object from a stream holding Base64 text, e.g. a response body. The text may be
     * given as a JSON string, in quotes.
     *
     * @throws IOException when the stream does not hold Base64 of a serialized object
     */
    @SuppressWarnings("unchecked")
    public <T> T decodeBase64(InputStream in) throws IOException {
        String text = new String(in.readAllBytes(), StandardCharsets.US_ASCII).trim();
        if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
            text = text.substring(1, text.length() - 1).replace("\\n", "\n").replace("\\r", "\r");
        }
        return (T) decodeBase64(text);
    }
}
