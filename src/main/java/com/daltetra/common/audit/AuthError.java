package com.daltetra.common.audit;

/** Why a request failed authentication; its name is the error type of the exception and of the audit entry. */
public enum AuthError {
    /**
     * These names are what callers and the audit trail see, so renaming a constant changes the
     * reported error type.
     */
    API_KEY_NOT_FOUND,
    UNKNOWN_API_KEY,
    API_KEY_MALFORMED,
    TOKEN_NOT_FOUND,
    TOKEN_INVALID_FORMAT,
    JWT_INVALID_SIGNATURE,
    JWT_ALGO_NOT_SUPPORTED,
    JWK_NOT_FOUND,
    JWKS_SET_INVALID_FORMAT,
    JWT_NO_EXPIRED_TIME,
    JWT_EXPIRED,
    JWT_IAT_INVALID,
    JWT_NBT_INVALID,
    JWT_INVALID_ISSUER,
    JWT_INVALID_AUDIENCE,
    JWT_NO_SCOPE,
    JWT_OAUTH2_INVALID_SCOPE
}
