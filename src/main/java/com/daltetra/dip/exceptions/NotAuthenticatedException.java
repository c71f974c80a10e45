package com.daltetra.dip.exceptions;

/** An authentication failure (HTTP 401); authError names the kind of failure for the audit trail. */
public class NotAuthenticatedException extends DKUSecurityException {
    private static final long serialVersionUID = 1L;
    private final String authError;

    public NotAuthenticatedException(String message, String authError) {
        super(message);
        this.authError = authError;
    }

    public NotAuthenticatedException(String message, String authError, Throwable cause) {
        super(message, cause);
        this.authError = authError;
    }

    public String getAuthError() {
        return authError;
    }
}
