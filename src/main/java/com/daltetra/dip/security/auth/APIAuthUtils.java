package com.daltetra.dip.security.auth;

import com.daltetra.common.audit.AuthError;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.NotAuthenticatedException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * The API key a request presents, in the first of: the header "X-DKU-APIKey", HTTP basic auth with
 * the key as user name (the password is ignored), or "Authorization: Bearer KEY".
 */
public class APIAuthUtils {
    public static final String API_KEY_HEADER = "X-DKU-APIKey";

    public static String getKeyStr(HttpServletRequest req) throws DKUSecurityException {
        String header = req.getHeader(API_KEY_HEADER);
        if (header != null) {
            return checkNotBlank(header.trim());
        }
        String auth = req.getHeader("Authorization");
        if (auth == null) {
            throw new NotAuthenticatedException("No API key provided", AuthError.API_KEY_NOT_FOUND.name());
        }
        auth = auth.trim();
        if (StringUtils.startsWithIgnoreCase(auth, "Basic ")) {
            String decoded;
            try {
                decoded = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                throw new DKUSecurityException("Malformed basic auth header", e);
            }
            return checkNotBlank(StringUtils.substringBefore(decoded, ":"));
        }
        if (StringUtils.startsWithIgnoreCase(auth, "Bearer ")) {
            return checkNotBlank(auth.substring(7).trim());
        }
        throw new DKUSecurityException("Unsupported authorization scheme, use basic auth or a bearer token");
    }

    private static String checkNotBlank(String key) throws DKUSecurityException {
        if (StringUtils.isBlank(key)) {
            throw new DKUSecurityException("Empty API key");
        }
        return key;
    }
}
