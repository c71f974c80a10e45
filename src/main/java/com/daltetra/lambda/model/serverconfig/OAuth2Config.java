package com.daltetra.lambda.model.serverconfig;

import com.nimbusds.jose.jwk.JWKSet;

import java.text.ParseException;
import java.util.Objects;

/** How a service with the OAUTH2 auth method verifies the JWT access tokens it receives. */
public class OAuth2Config {
    public enum KeysFormat {
        /** The keys are fetched from jwksUri. */
        JWKS_URI,
        /** The keys are the JWK set written in jwksSet. */
        STATIC_JWKS
    }

    public enum ScopeClaimFormat {
        /** The scope claim is one string of space-separated scopes. */
        STRING,
        /** The scope claim is an array of scopes. */
        ARRAY
    }

    public KeysFormat keysFormat = KeysFormat.JWKS_URI;
    public String jwksUri;
    /**
     * The JWK set as text, read by getJwksSet when keysFormat is STATIC_JWKS.
     */
    public String jwksSet;
    public boolean disableSSLCertificatesCheck;
    public int jwkUriConnectTimeout = 500;
    public int jwkUriReadTimeout = 500;
    /** Bytes. */
    public int jwkUriSizeLimit = 51200;

    public String issuer;
    public String audience;
    public String scope;
    /**
     * The claim that holds the scopes, read as set by scopeClaimFormat.
     */
    public String scopeClaimKey = "scope";
    public ScopeClaimFormat scopeClaimFormat = ScopeClaimFormat.STRING;
    public String clientIdClaimKey;

    /**
     * Parses again on every call; a malformed set throws ParseException.
     */
    public JWKSet getJwksSet() throws ParseException {
        return JWKSet.parse(jwksSet);
    }

    /**
     * Compares every field, so any change of settings, even a timeout, makes two configs unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass rather than instanceof, so an instance of a subclass never equals an
        // OAuth2Config.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        OAuth2Config that = (OAuth2Config) o;
        return disableSSLCertificatesCheck == that.disableSSLCertificatesCheck
                && jwkUriConnectTimeout == that.jwkUriConnectTimeout
                && jwkUriReadTimeout == that.jwkUriReadTimeout
                && jwkUriSizeLimit == that.jwkUriSizeLimit
                && keysFormat == that.keysFormat
                && Objects.equals(jwksUri, that.jwksUri)
                && Objects.equals(jwksSet, that.jwksSet)
                && Objects.equals(issuer, that.issuer)
                && Objects.equals(audience, that.audience)
                && Objects.equals(scope, that.scope)
                && Objects.equals(scopeClaimKey, that.scopeClaimKey)
                && scopeClaimFormat == that.scopeClaimFormat
                && Objects.equals(clientIdClaimKey, that.clientIdClaimKey);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares; keep the two lists in step.
        return Objects.hash(keysFormat, jwksUri, jwksSet, disableSSLCertificatesCheck, jwkUriConnectTimeout,
                jwkUriReadTimeout, jwkUriSizeLimit, issuer, audience, scope, scopeClaimKey, scopeClaimFormat,
                clientIdClaimKey);
    }
}
