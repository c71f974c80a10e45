package com.daltetra.dip.security.auth;

import com.daltetra.dip.server.SharedSecretUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.servlet.http.HttpServletRequest;

/**
 * Admits only callers that hold the node's shared secret (SharedSecretUtils: the file
 * $DIP_HOME/run/shared-secret.txt, readable by the node's user only), sent in the header
 * "X-DKU-SharedSecret".
 */
public class SharedSecretAuthService {
    public static final String HEADER_KEY = "X-DKU-SharedSecret";

    public void failIfNoSharedSecret(HttpServletRequest req) throws IOException {
        String presented = req.getHeader(HEADER_KEY);
        // false: a missing file is not created here, so the secret is null and every call is
        // refused.
        String secret = SharedSecretUtils.getSharedSecret(false);
        // The header is trimmed like the file's content; isEqual takes the same time wherever the
        // bytes differ.
        if (presented == null || secret == null
                || !MessageDigest.isEqual(presented.trim().getBytes(StandardCharsets.UTF_8), secret.getBytes(StandardCharsets.UTF_8))) {
            throw new SecurityException("You are not allowed to call this API");
        }
    }
}
