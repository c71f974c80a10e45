package com.daltetra.dip.security.jwt;

import com.daltetra.dip.utils.DKULogger;
import com.nimbusds.jose.jwk.source.JWKSourceBuilder;
import com.nimbusds.jose.proc.SecurityContext;

/** Settings shared by every JWK set fetched from a remote URI. */
public class JwtVerificationService {
    private static final DKULogger logger = DKULogger.getLogger("dku.security.jwt");

    /**
     * On top of the library's defaults (5 min cache, refresh ahead of expiry, rate limit), retries a
     * failed fetch once, so that one network glitch does not reject valid tokens.
     */
    public void dkuDefaultJwkSrcConfiguration(JWKSourceBuilder<SecurityContext> builder, String jwksUri) {
        logger.debugV("Configuring the JWK source for %s", jwksUri);
        // Changes the builder passed in; options the caller sets on it afterwards can still
        // override this one.
        builder.retrying(true);
    }
}
