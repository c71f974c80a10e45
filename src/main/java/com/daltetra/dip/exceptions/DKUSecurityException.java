/*
 * The checked base of authentication and authorization failures; it adds nothing to Exception but
 * its type.
 */
package com.daltetra.dip.exceptions;

public class DKUSecurityException extends Exception {
    private static final long serialVersionUID = 1L;

    public DKUSecurityException(String message) {
        super(message);
    }

    public DKUSecurityException(String message, Throwable cause) {
        super(message, cause);
    }
}
