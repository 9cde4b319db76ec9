/*
 * Static helpers that encrypt stored texts with AES and decrypt both the AES form and an older DES
 * form. Both ciphers use a key that key() derives from the SHA-256 digest of a fixed seed, so
 * every call gets the same key. The prefix of a text tells which format it holds.
 * decryptProperties uses the two prefix checks to pick the decoder for each property value and
 * leaves other values as they are.
 */
package com.im.ijcs.api.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of the texts the program stores: connection passwords and security configurations.
 * Current texts are AES encrypted and start with {@link #AES_PREFIX}; texts of the obsolete DES
 * format start with {@link #DES_PREFIX} and can only be decrypted.
 */
public final class CryptoUtils {

    public static final String AES_PREFIX = "{AES}";
    public static final String DES_PREFIX = "{DES}";

    private static final String KEY_SEED = "com.im.ijcs.api.util.CryptoUtils";
    /**
     * Shared source of the IVs drawn for each call; SecureRandom can be used from several threads.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private CryptoUtils() {
    }

    /** Failure to encrypt or decrypt a text. */
    public static class CryptoException extends Exception {

        public CryptoException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static boolean isAES(String text) {
        return text != null && text.startsWith(AES_PREFIX);
    }

    public static boolean hasObsoletePrefix(String text) {
        return text != null && text.startsWith(DES_PREFIX);
    }

    /** AES/CBC with a random IV; the result is the prefix and Base64 of IV and cipher text. */
    public static String encrypt(String text) throws CryptoException {
        try {
            // A fresh 16-byte IV per call makes two encryptions of the same text differ, which the
            // test checks.
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key("AES", 16), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Puts the IV first and the cipher text after it in one array, e.g. a 5-byte text
            // padded to 16 bytes gives 32 bytes before Base64, which decrypt splits at offset 16.
            byte[] all = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, all, iv.length, encrypted.length);
            return AES_PREFIX + Base64.getEncoder().encodeToString(all);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new CryptoException("Cannot encrypt the text", e);
        }
    }

    public static String decrypt(String text) throws CryptoException {
        try {
            // The text must start with the AES prefix; its first five characters are dropped
            // without being checked, and bad Base64 throws a RuntimeException that becomes a
            // CryptoException.
            byte[] all = Base64.getDecoder().decode(text.substring(AES_PREFIX.length()));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The first 16 bytes are the IV; a body shorter than 16 bytes fails when the IV is
            // built and is reported as a CryptoException.
            cipher.init(Cipher.DECRYPT_MODE, key("AES", 16), new IvParameterSpec(all, 0, 16));
            return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new CryptoException("Cannot decrypt the AES text", e);
        }
    }

    /** Reads the obsolete form: the prefix and Base64 of DES/ECB cipher text. */
    public static String decryptDES(String text) throws CryptoException {
        try {
            // The prefix is optional here, so bare Base64 DES text is accepted too.
            String body = hasObsoletePrefix(text) ? text.substring(DES_PREFIX.length()) : text;
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            // DES takes the first 8 bytes of the same digest; ECB needs no IV.
            cipher.init(Cipher.DECRYPT_MODE, key("DES", 8));
            return new String(cipher.doFinal(Base64.getDecoder().decode(body)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new CryptoException("Cannot decrypt the DES text", e);
        }
    }

    /** Decrypts in place every value that is encrypted in either form. */
    public static void decryptProperties(Properties props) {
        // stringPropertyNames returns a snapshot, so setProperty inside the loop is allowed.
        for (String name : props.stringPropertyNames()) {
            String value = props.getProperty(name);
            try {
                if (isAES(value)) {
                    props.setProperty(name, decrypt(value));
                } else if (hasObsoletePrefix(value)) {
                    props.setProperty(name, decryptDES(value));
                }
            } catch (CryptoException e) {
                // One value that cannot be decrypted aborts the loop with an unchecked exception;
                // values already replaced stay decrypted.
                throw new IllegalStateException("Cannot decrypt property " + name, e);
            }
        }
    }

    private static SecretKeySpec key(String algorithm, int length) throws GeneralSecurityException {
        // The digest is recomputed on every call; SHA-256 gives 32 bytes, cut to 16 for AES-128 or
        // to 8 for DES.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, length), algorithm);
    }
}
