package com.daltetra.dip.server;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * The node's shared secret, in $DIP_HOME/run/shared-secret.txt: local clients that can read the
 * file prove with it that they run on this machine as the node's user.
 */
public class SharedSecretUtils {
    /** The secret; when create is set and there is none yet, a new one is written (readable by the owner only). */
    public static synchronized String getSharedSecret(boolean create) throws IOException {
        // synchronized: two threads of this JVM cannot both create a secret, since the second
        // finds the first one's file.
        File f = new File(ApplicationConfigurator.getBaseFolderF(), "run/shared-secret.txt");
        if (f.isFile()) {
            // Trimmed, so a trailing newline in the file is not part of the secret.
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
        }
        if (!create) {
            return null;
        }
        DKUFileUtils.mkdirsParent(f);
        String secret = SecretKeyGenerator.generate(64);
        Files.write(f.toPath(), secret.getBytes(StandardCharsets.UTF_8));
        // Throws UnsupportedOperationException on file systems without POSIX permissions.
        Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rw-------"));
        return secret;
    }
}
