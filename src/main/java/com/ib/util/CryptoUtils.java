/*
 * Encrypts and decrypts strings with AES/CBC under a key derived from a seed, and converts bytes
 * to and from Base64. encrypt returns the IV followed by the cipher text, and decrypt splits that
 * same layout, so the same seed round-trips between calls. Null input or any failure gives null
 * instead of an exception.
 */
package com.ib.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption with an AES key derived (SHA-256) from a seed, so data encrypted with the
 * same seed can be decrypted in a later run. The random IV is kept in front of the cipher text.
 * No method throws: a failure gives null.
 */
public final class CryptoUtils {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private CryptoUtils() {
    }

    public static byte[] encrypt(String plain, byte[] seed) {
        if (plain == null || seed == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // Uses a fresh random IV on each call, so the same text and seed give different output
            // every time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, keyFrom(seed), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(UTF8));
            // copyOf pads the IV with zeros to the full length, then the cipher text overwrites
            // those zeros. The result holds the IV in bytes 0 to 15 and the cipher text from byte
            // 16 on; a text under 16 bytes gives 16 + 16 = 32 bytes.
            byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    public static String decrypt(byte[] cipherText, byte[] seed) {
        // Rejects 16 bytes or fewer before the cipher runs, because such input holds at most the
        // IV and no cipher block. A doFinal failure, such as bad padding, also ends as null.
        if (cipherText == null || seed == null || cipherText.length <= IV_LENGTH) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, keyFrom(seed), new IvParameterSpec(cipherText, 0, IV_LENGTH));
            return new String(cipher.doFinal(cipherText, IV_LENGTH, cipherText.length - IV_LENGTH), UTF8);
        } catch (Exception e) {
            return null;
        }
    }

    public static String encodeBase64(byte[] data) {
        // NO_WRAP keeps the output on a single line with no line breaks.
        return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decodeBase64(String text) {
        if (text == null) {
            return null;
        }
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static SecretKeySpec keyFrom(byte[] seed) throws Exception {
        // SHA-256 always yields 32 bytes, so a seed of any length gives an AES-256 key, and the
        // same seed always gives the same key.
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(seed), "AES");
    }
}
