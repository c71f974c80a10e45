package com.daltetra.dip.security;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.utils.DKUFileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM encryption with the node's own key, generated once in $DIP_HOME/config/secret-key.
 * Encrypted values read "e:AES:" followed by the base64 of IV and cipher text.
 */
public class RegularPasswordEncryptionService implements PasswordEncryptionService {
    private static final String PREFIX = "e:AES:";
    private static final int IV_LENGTH = 12;
    private SecretKey key;

    private synchronized SecretKey getKey() {
        if (key == null) {
            File f = new File(ApplicationConfigurator.getBaseFolderF(), "config/secret-key");
            try {
                if (!f.isFile()) {
                    KeyGenerator gen = KeyGenerator.getInstance("AES");
                    gen.init(256);
                    DKUFileUtils.mkdirsParent(f);
                    Files.write(f.toPath(), Base64.getEncoder().encode(gen.generateKey().getEncoded()));
                    Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rw-------"));
                }
                key = new SecretKeySpec(Base64.getDecoder().decode(Files.readAllBytes(f.toPath())), "AES");
            } catch (IOException | GeneralSecurityException e) {
                throw new IllegalStateException("Cannot get the encryption key " + f, e);
            }
        }
        return key;
    }

    @Override
    public String encryptIfNotEncrypted(String secret) {
        if (secret == null || secret.startsWith(PREFIX)) {
            return secret;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(128, iv));
            byte[] enc = cipher.doFinal(secret.getBytes(StandardCharsets.UTF_8));
            return PREFIX + Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + enc.length).put(iv).put(enc).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    @Override
    public String decryptIfEncrypted(String secret) {
        if (secret == null || !secret.startsWith(PREFIX)) {
            return secret;
        }
        try {
            byte[] all = Base64.getDecoder().decode(secret.substring(PREFIX.length()));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(128, all, 0, IV_LENGTH));
            return new String(cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalArgumentException("Cannot decrypt a secret: it was not encrypted with this node's key", e);
        }
    }
}
