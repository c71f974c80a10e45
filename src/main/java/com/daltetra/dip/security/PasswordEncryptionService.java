package com.daltetra.dip.security;

/** Reversible encryption of the secrets stored in the node's files. */
public interface PasswordEncryptionService {
    /** The encrypted form of a secret; a secret already encrypted is returned as is. */
    String encryptIfNotEncrypted(String secret);

    /** The plain secret; a secret that is not encrypted is returned as is. */
    String decryptIfEncrypted(String secret);
}
