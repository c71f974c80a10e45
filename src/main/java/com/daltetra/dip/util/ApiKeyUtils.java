/*
 * Creates API key secrets and ids, and stores and checks secrets. A secret is stored as it is, or,
 * when the process-wide hashing flag is on, as "sha256:" + salt + ":" + the hex SHA-256 of the
 * salt followed by the secret. compareKeySecret accepts both stored forms, so plain secrets stored
 * while hashing was off still match.
 */
package com.daltetra.dip.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * API key secrets: generation, and the salted SHA-256 form ("sha256:SALT:HASH") in which they are
 * stored when hashing is on.
 */
public class ApiKeyUtils {
    private static final String HASH_PREFIX = "sha256:";
    private static final String IN_MEMORY_PREFIX = "dkuaps-im-";
    /**
     * The field is volatile so that a change made by setUseHashedApiKeys is seen by every thread
     * that reads it afterwards.
     */
    private static volatile boolean useHashedApiKeys;

    public static void setUseHashedApiKeys(boolean use) {
        useHashedApiKeys = use;
    }

    public static boolean useHashedApiKeys() {
        return useHashedApiKeys;
    }

    public static String generateApiKeySecret() {
        return SecretKeyGenerator.generate(32);
    }

    public static String generateInMemoryApiKeyId() {
        return "im-" + SecretKeyGenerator.generate(16);
    }

    public static String generateInMemoryApiKeySecret() {
        return IN_MEMORY_PREFIX + SecretKeyGenerator.generate(32);
    }

    /** The form to store: hashed when hashing is on, else the secret itself. */
    public static String hashIfNecessary(String secret) {
        // A value already starting with "sha256:" is returned as is, so a stored form is not
        // hashed twice. Each call draws a fresh salt, so the same secret hashes differently every
        // time.
        if (!useHashedApiKeys || secret == null || secret.startsWith(HASH_PREFIX)) {
            return secret;
        }
        return hash(SecretKeyGenerator.generate(16), secret);
    }

    /** Whether a presented secret matches a stored one, plain or hashed. */
    public static boolean compareKeySecret(String presented, String stored) {
        if (presented == null || stored == null) {
            return false;
        }
        if (stored.startsWith(HASH_PREFIX)) {
            // With a limit of 3, the split gives the prefix, the salt and the hex digest. The
            // presented secret is then hashed with the stored salt, so the two full strings can be
            // compared.
            String[] parts = stored.split(":", 3);
            if (parts.length != 3) {
                return false;
            }
            presented = hash(parts[1], presented);
        }
        return MessageDigest.isEqual(presented.getBytes(StandardCharsets.UTF_8), stored.getBytes(StandardCharsets.UTF_8));
    }

    private static String hash(String salt, String secret) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(salt.getBytes(StandardCharsets.UTF_8));
            byte[] digest = md.digest(secret.getBytes(StandardCharsets.UTF_8));
            return HASH_PREFIX + salt + ":" + HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
