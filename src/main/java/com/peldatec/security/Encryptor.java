/*
 * Symmetric string encryption with AES-GCM. Each instance holds one key derived with PBKDF2 from a
 * fixed passphrase and salt, so instances with the same key length and rounds derive the same key
 * in every run and can read each other's values. Instances are cached per parameter pair. encrypt
 * prepends a fresh random nonce to the cipher text and Base64-encodes the result; decrypt splits
 * that form back apart, and the tag check rejects anything altered or made under another key.
 */
package com.peldatec.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The program's own encryption of stored secrets: passwords and keys in the settings file and
 * among the system properties (e.g. the database password, payment gateway credentials, access
 * tokens).
 * <p>
 * Values are encrypted with AES in GCM mode under a key derived (PBKDF2 with HMAC-SHA256) from the
 * program's own passphrase; the encrypted form is Base64 text of a random 12-byte nonce followed
 * by the cipher text. An empty value stays empty, null stays null.
 * <p>
 * Decrypting a value that is not an encrypted value of this instance (wrong key, altered or plain
 * text) gives null; callers treat null as no value.
 */
public final class Encryptor {

    /** Key length in bytes (AES-192) of the default instance. */
    private static final int DEFAULT_KEY_LENGTH = 24;

    /** Key derivation rounds of the default instance. */
    private static final int DEFAULT_ROUNDS = 11;

    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int NONCE_LENGTH = 12;
    /**
     * A 128-bit GCM tag, so every cipher text carries 16 bytes beyond its plain text.
     */
    private static final int TAG_BITS = 128;

    private static final char[] PASSPHRASE = "eve.settings.encryption".toCharArray();
    private static final byte[] SALT = "eve.settings".getBytes(StandardCharsets.US_ASCII);

    /**
     * Keyed by "length:rounds", e.g. "24:11" for the default; derivation runs once per key.
     */
    private static final Map<String, Encryptor> INSTANCES = new ConcurrentHashMap<>();
    /**
     * One shared generator supplies every nonce.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SecretKeySpec key;

    private Encryptor(int keyLength, int rounds) {
        // Only AES key sizes are accepted, so a bad length fails here rather than at cipher setup.
        if (keyLength != 16 && keyLength != 24 && keyLength != 32) {
            throw new IllegalArgumentException("Key length must be 16, 24 or 32 bytes: " + keyLength);
        }
        if (rounds < 1) {
            throw new IllegalArgumentException("Rounds must be at least 1: " + rounds);
        }
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            // PBEKeySpec takes bits, so a 24-byte key asks for 24 * 8 = 192 bits.
            byte[] keyBytes = factory.generateSecret(new PBEKeySpec(PASSPHRASE, SALT, rounds, keyLength * 8)).getEncoded();
            this.key = new SecretKeySpec(keyBytes, "AES");
        }
        catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to set up encryption: " + e.getMessage(), e);
        }
    }

    /**
     * The encryptor of the stored settings (a 24-byte key, 11 rounds).
     */
    public static Encryptor getInstance() {
        return getInstance(DEFAULT_KEY_LENGTH, DEFAULT_ROUNDS);
    }

    /**
     * The encryptor with the given key length (16, 24 or 32 bytes) and number of key derivation
     * rounds. Values encrypted by one instance decrypt only with the same parameters.
     */
    public static Encryptor getInstance(int keyLength, int rounds) {
        // computeIfAbsent builds each instance at most once per map key. A constructor exception
        // propagates and nothing is cached, so a later call tries again.
        return INSTANCES.computeIfAbsent(keyLength + ":" + rounds, k -> new Encryptor(keyLength, rounds));
    }

    /**
     * The encrypted form of the text; "" for "", null for null.
     */
    public String encrypt(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        try {
            byte[] nonce = new byte[NONCE_LENGTH];
            // A fresh nonce on every call, so encrypting the same text twice gives different
            // results, and no nonce is reused under one key.
            RANDOM.nextBytes(nonce);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, nonce));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Layout is nonce then cipher text with tag. A 5-byte UTF-8 text gives 12 + 5 + 16 =
            // 33 bytes, which is 44 Base64 characters.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(nonce.length + encrypted.length)
                    .put(nonce).put(encrypted).array());
        }
        catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to encrypt: " + e.getMessage(), e);
        }
    }

    /**
     * The text of an encrypted value; "" for "", null for null and for a value that does not
     * decrypt.
     */
    public String decrypt(String encrypted) {
        if (encrypted == null || encrypted.isEmpty()) {
            return encrypted;
        }
        try {
            // Surrounding whitespace is trimmed before decoding; text that is not valid Base64
            // throws IllegalArgumentException, which ends in null below.
            byte[] data = Base64.getDecoder().decode(encrypted.trim());
            // Twelve bytes or fewer hold no cipher text at all, so null is returned before
            // touching the cipher.
            if (data.length <= NONCE_LENGTH) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(CIPHER);
            // The nonce is read from the first 12 bytes, mirroring the layout encrypt writes.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, NONCE_LENGTH));
            // doFinal checks the tag and throws a GeneralSecurityException on a wrong key or
            // altered data.
            byte[] plain = cipher.doFinal(data, NONCE_LENGTH, data.length - NONCE_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        }
        catch (IllegalArgumentException | GeneralSecurityException e) {
            // Every decoding or authentication failure ends in null; the exception is not kept.
            return null;
        }
    }
}
