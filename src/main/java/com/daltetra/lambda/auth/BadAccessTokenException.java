/*
 * JWT validation failure that also carries the AuthError explaining why the access token was
 * rejected, so whoever catches it can report the specific reason.
 */
package com.daltetra.lambda.auth;

import com.daltetra.common.audit.AuthError;
import com.nimbusds.jwt.proc.BadJWTException;

/**
 * JWT exception carrying the auth error of a rejected access token
 */
public class BadAccessTokenException extends BadJWTException {
    private AuthError authError;

    public BadAccessTokenException(String message, AuthError authError) {
        super(message);
        this.authError = authError;
    }

    public BadAccessTokenException(String message, AuthError authError, Throwable t) {
        super(message, t);
        this.authError = authError;
    }

    public AuthError getAuthError() {
        return authError;
    }
}
