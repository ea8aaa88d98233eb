/*
 * Encrypts and decrypts byte arrays with AES in ECB mode with PKCS5 padding, under a key built
 * from the UTF-8 bytes of a string, and makes random alphanumeric key strings.
 */
package com.brilavik.utils;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESCipher {
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private final SecretKeySpec keySpec;

    public AESCipher(String key) {
        // Cipher.init rejects the key unless its UTF-8 form is 16, 24 or 32 bytes long; a
        // generateKey string has one byte per character, so its length must be one of these.
        keySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
    }

    public byte[] encrypt(byte[] data) throws Exception {
        return doFinal(Cipher.ENCRYPT_MODE, data);
    }

    public byte[] decrypt(byte[] data) throws Exception {
        return doFinal(Cipher.DECRYPT_MODE, data);
    }

    private byte[] doFinal(int mode, byte[] data) throws Exception {
        // Each call gets and initialises its own Cipher, so encrypt and decrypt share no cipher
        // state.
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, keySpec);
        return cipher.doFinal(data);
    }

    public static String generateKey(int length) {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each of the 62 characters is drawn with equal chance from SecureRandom.
            sb.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
        }
        return sb.toString();
    }
}
