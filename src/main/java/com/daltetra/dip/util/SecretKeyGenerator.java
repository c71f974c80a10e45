/*
 * Builds random strings from letters and digits, drawing each character independently from one
 * shared SecureRandom.
 */
package com.daltetra.dip.util;

import java.security.SecureRandom;

public class SecretKeyGenerator {
    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A random alphanumeric string of the given length. */
    public static String generate(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each of the 62 alphabet characters is equally likely at every position, and a length
            // of zero yields an empty string.
            sb.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }
        return sb.toString();
    }
}
