package com.peldatec.security;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

/**
 * The stored form of user passwords: the Base64 text of the password's MD5 digest, e.g. "admin"
 * is stored as ISMvKXpXpadDiUoOSoAfww==. Clients send passwords in this form, and a login
 * compares it with the stored form.
 */
public final class Password {

    private Password() {
    }

    /**
     * The stored form of the password, as ASCII bytes.
     *
     * @throws NoSuchAlgorithmException when the JDK offers no MD5 digest
     * @throws MessagingException       when the Base64 encoder is not available
     * @throws IOException              when the encoding fails
     */
    public static byte[] encode(String password) throws IOException, NoSuchAlgorithmException, MessagingException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        try (OutputStream out = MimeUtility.encode(encoded, "base64")) {
            out.write(digest);
        }
        return new String(encoded.toByteArray(), StandardCharsets.US_ASCII).trim().getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * The stored form of the password, as text.
     */
    public static String hash(String password) {
        try {
            return new String(encode(password), StandardCharsets.US_ASCII);
        }
        catch (IOException | NoSuchAlgorithmException | MessagingException e) {
            throw new IllegalStateException("Unable to encode the password: " + e.getMessage(), e);
        }
    }
}
