package com.peldatec.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Encodes objects for events: an object is written by Java serialization and the bytes are put
 * into Base64 text, optionally gzip-compressed first. The Base64 text is broken into lines (MIME
 * style); decoding ignores the line breaks and any other character outside the Base64 alphabet,
 * so text that passed through XML decodes unchanged.
 * <p>
 * Decoding null or empty input gives null.
 */
public abstract class EncoderDecoderBase {

    private static final Base64.Encoder ENCODER = Base64.getMimeEncoder();
    private static final Base64.Decoder DECODER = Base64.getMimeDecoder();

    /**
     * Serializes the object and returns its Base64 text as bytes.
     *
     * @throws IOException when the object cannot be serialized
     */
    public byte[] encodeBase64(Object obj) throws IOException {
        return ENCODER.encode(serialize(obj));
    }

    /**
     * Reads an object from the Base64 bytes that {@link #encodeBase64(Object)} wrote.
     *
     * @throws IOException when the bytes do not hold a serialized object
     */
    public Object decodeBase64(byte[] bytes) throws IOException {
        return decodeObject(bytes);
    }

    /**
     * Reads an object from Base64 bytes of its serialized form.
     *
     * @throws IOException when the bytes do not hold a serialized object
     */
    public Object decodeObject(byte[] bytes) throws IOException {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        return deserialize(fromBase64(bytes));
    }

    /**
     * Serializes the object, compresses it with gzip and returns the Base64 text as bytes.
     *
     * @throws IOException when the object cannot be serialized
     */
    public byte[] encodeBase64Zipped(Object obj) throws IOException {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
            out.write(serialize(obj));
        }
        return ENCODER.encode(zipped.toByteArray());
    }

    /**
     * Reads an object from the bytes that {@link #encodeBase64Zipped(Object)} wrote.
     *
     * @throws IOException when the bytes do not hold a compressed serialized object
     */
    public Object decodeBase64Zipped(byte[] bytes) throws IOException {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(fromBase64(bytes)))) {
            return readObject(in);
        }
    }

    /**
     * The Java serialization of the object.
     *
     * @throws IOException when the object is not serializable
     */
    protected byte[] serialize(Object obj) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writeObject(obj, bytes);
        return bytes.toByteArray();
    }

    /**
     * Reads an object from its Java serialization.
     *
     * @throws IOException when the bytes are not a serialized object or its class is unknown
     */
    protected Object deserialize(byte[] bytes) throws IOException {
        return readObject(new ByteArrayInputStream(bytes));
    }

    protected void writeObject(Object obj, OutputStream out) throws IOException {
        ObjectOutputStream objectOut = new ObjectOutputStream(out);
        objectOut.writeObject(obj);
        objectOut.flush();
    }

    protected Object readObject(InputStream in) throws IOException {
        try {
            return new ObjectInputStream(in).readObject();
        }
        catch (ClassNotFoundException e) {
            throw new IOException("Unknown class in serialized data: " + e.getMessage(), e);
        }
    }

    protected byte[] fromBase64(byte[] bytes) throws IOException {
        try {
            return DECODER.decode(bytes);
        }
        catch (IllegalArgumentException e) {
            throw new IOException("Invalid Base64 data: " + e.getMessage(), e);
        }
    }
}
