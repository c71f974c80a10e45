package com.daltetra.dip.exceptions;

/** An authentication failure (HTTP 401); authError names the kind of failure (nothing here reads it back). */
public class NotAuthenticatedException extends DKUSecurityException {
    private static final long serialVersionUID = 1L;

    /**
     * No constructor takes a cause; the failure is reported by its message only.
     */
    public NotAuthenticatedException(String message, String authError) {
        super(message);
    }
}
