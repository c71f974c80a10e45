package com.daltetra.dip.exceptions;

/** An authorization failure (HTTP 403); authError names the kind of failure for the audit trail. */
public class UnauthorizedException extends DKUSecurityException {
    private static final long serialVersionUID = 1L;
    private final String authError;

    public UnauthorizedException(String message, String authError) {
        super(message);
        this.authError = authError;
    }

    /**
     * Keeps the underlying failure as the cause alongside authError.
     */
    public UnauthorizedException(String message, String authError, Throwable cause) {
        super(message, cause);
        this.authError = authError;
    }

    /**
     * Returns authError, not the name of an exception type.
     */
    public String getType() {
        return authError;
    }
}
