package com.daltetra.dip.security.auth;

/** The caller is not logged in (HTTP 401). */
public class NotLoggedInException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so it passes through methods that declare no exceptions.
     */
    public NotLoggedInException(String message) {
        super(message);
    }
}
