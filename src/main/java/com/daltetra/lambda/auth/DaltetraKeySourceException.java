/*
 * Key-source failure from the JOSE library's KeySourceException that also carries an AuthError
 * describing why the verification keys could not be obtained.
 */
package com.daltetra.lambda.auth;

import com.daltetra.common.audit.AuthError;
import com.nimbusds.jose.KeySourceException;

public class DaltetraKeySourceException extends KeySourceException {
    private AuthError authError;

    public DaltetraKeySourceException(String message, AuthError authError) {
        super(message);
        this.authError = authError;
    }

    public DaltetraKeySourceException(String message, AuthError authError, Throwable t) {
        super(message, t);
        this.authError = authError;
    }

    public AuthError getAuthError() {
        return authError;
    }
}
