package com.daltetra.dip.connections;

import com.daltetra.dip.security.PasswordEncryptionService;

/** A connection holding secrets that may be stored encrypted. */
public interface ConnectionWithEncryptedFields {
    /** Replaces the encrypted secrets by their plain value; secrets already plain are kept. */
    void decryptFields(PasswordEncryptionService encryptionService);
}
