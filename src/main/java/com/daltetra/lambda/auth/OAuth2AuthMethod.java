/*
 * Authenticates API requests in two stages. A request that passes the shared temporary API key
 * service counts as an internal call; otherwise a bearer token is required and is checked as a
 * signed JWT. verifyAccessToken builds a Nimbus processor whose key selector pulls keys from
 * getKeySource, which is either a static JWK set from config or a remote JWK URI source cached per
 * URI in a static map shared by all instances, and whose claims verifier checks times, issuer,
 * audience and scope. Failures become UnauthorizedException carrying an AuthError name, and
 * validate then records the error type and the token, signature stripped, in the audit context.
 */
package com.daltetra.lambda.auth;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.common.audit.AuthError;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.jwt.JwtVerificationService;
import com.daltetra.dip.util.HTTPClientBaseUtils;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.annotations.VisibleForTesting;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.KeySourceException;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.source.ImmutableJWKSet;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.jwk.source.JWKSourceBuilder;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jose.util.DefaultResourceRetriever;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.ConfigurableJWTProcessor;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;
import com.nimbusds.jwt.util.DateUtils;
import com.daltetra.lambda.model.serverconfig.OAuth2Config;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.Key;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;

/**
 * The flow for an OAuth2 authentication:
 *
 * <ol>
 * <li>First we check whether the request is an internal call authenticated with a valid internal API key.</li>
 *
 * <li>If the query is not authenticated with the internal API key, the OAuth2 access token is
 * checked: its signature against the configured JWKs (static set or JWK URI) and its claims
 * (expiration, issue time, not before, issuer, audience and scope).</li>
 * </ol>
 *
 * The access token is a JWT passed as a bearer token:
 *
 * <pre>
 * Authorization: Bearer {base64url encoded header}.{base64url encoded payload}.{base64url encoded signature}
 * </pre>
 */
public class OAuth2AuthMethod implements AuthMethod<QueryAPIKey> {
	
	/**
	 * Tolerance in seconds for the exp, iat and nbf checks in verifyClaims; for example, a token
	 * whose exp was 3 seconds ago still passes, while one that expired 6 seconds ago does not.
	 */
	public static final long CLOCK_SKEW = 5; // 5 seconds
	
	private static final DKULogger logger = DKULogger.getLogger("dku.apinode.auth.service");

	public static final String AUDIT_LOG_REF_JWT = "jwtAccessToken";
	public static final String AUDIT_LOG_AUTH_ERROR = "authErrorType";

	public static final String AUDIT_LOG_REF_JWT_CLIENT_ID = "jwtClientId";
	public static final String AUDIT_LOG_REF_JWT_SUB = "jwtSub";
	public static final String AUDIT_LOG_IS_INTERNAL_CALL = "isInternalCall"; // true or false

	public static final String JWK_URL_CACHE_PROPERTY_TIME_TO_LIVE_FOR_TEST = "dku.oauth2.jwkurl.cache.timeToLive.fortest";

	/**
	 * Static, so all instances and threads share it. getJWKSource rebuilds an entry whenever the
	 * stored config is not equal to the caller's config, so configs that share a URI replace each
	 * other's entry.
	 */
	private static final Map<String, JwkSourceCacheEntry> globalJwkSetPerJwkUri = new ConcurrentHashMap<>(); // Key: jwk url
	/**
	 * One instance for the whole process; it validates internal calls and also supplies keys to
	 * getApiKeyForInternalCalls.
	 */
	private static final TemporaryAPIKeyService globalTemporaryAPIKeyService = new TemporaryAPIKeyService();

	private final JwtVerificationService jwtVerificationService;

	private final String serviceId;
	private final OAuth2Config oauth2Config;
	/**
	 * FastDateFormat is thread-safe; it is used only to format dates in debug messages.
	 */
	private final FastDateFormat dateFormat;

	protected OAuth2AuthMethod(JwtVerificationService jwtVerificationService, String serviceId, OAuth2Config oAuth2Config) {
		this.jwtVerificationService = jwtVerificationService;
		this.dateFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		this.serviceId = serviceId;
		this.oauth2Config = oAuth2Config;
	}

	@Override
	public void validate(HttpServletRequest request) throws NotAuthenticatedException, UnauthorizedException {
		logger.debugV("OAuth2 configured, lets check first if it is an internal call using the internal API key");
		// Read before the internal check because whether an UnauthorizedException from that check
		// is rethrown depends on whether a token is present; null is treated as no bearer token.
		String accessToken =  HTTPClientBaseUtils.decodeBearerAuth(request);
		try {
			// If the internal key is rejected with UnauthorizedException but a bearer token
			// exists, the error is dropped and JWT verification decides. A
			// NotAuthenticatedException has already been turned into false by isValidInternalCall.
			if (isValidInternalCall(request)) {
				logger.debugV("The request is an internal call using a valid key");
				return;
			}
		} catch (UnauthorizedException e) {
			if (accessToken == null) {
				throw e;
			}
		}
		logger.debugV("The request doesn't contain an API key, it's not an internal call.");
		logger.debugV("Let's now verify the access token");

		if (accessToken == null) {
			// NotAuthenticatedException, not UnauthorizedException, separates missing credentials
			// from rejected ones.
			throw new NotAuthenticatedException("Access token not provided", AuthError.TOKEN_NOT_FOUND.name());
		}
		try {
			verifyAccessToken(serviceId, accessToken);
		} catch (UnauthorizedException e) {
			// audit log the error and the JWT without its signature
			AuditContextBase.addCustom(AUDIT_LOG_AUTH_ERROR, e.getType());
			// The unsigned form keeps header and claims readable for troubleshooting; a value that
			// does not parse as a JWT is logged as an empty string.
			AuditContextBase.addCustom(AUDIT_LOG_REF_JWT, makeAccessTokenSafeToLog(accessToken));
			throw e;
		}
	}

	private boolean isValidInternalCall(HttpServletRequest request) throws UnauthorizedException {
		// Set to false first so the audit entry exists even when validate throws; it becomes true
		// only after validation succeeds.
		AuditContextBase.addCustom(AUDIT_LOG_IS_INTERNAL_CALL, "false");
		try {
			globalTemporaryAPIKeyService.validate(request);
			AuditContextBase.addCustom(AUDIT_LOG_IS_INTERNAL_CALL, "true");
			return true;
		} catch (NotAuthenticatedException e) {
			// Only NotAuthenticatedException maps to false; an UnauthorizedException propagates to
			// validate.
			return false;
		}
	}

	/**
	 * @return The query API key associated with the current request if any, otherwise the query API key
	 * for internal calls.
	 */
	@Override
	public QueryAPIKey getApiKeyForInternalCalls(HttpServletRequest req) {
		// A key already tied to this request takes priority over the generic internal-call key.
		QueryAPIKey currentAPIKey = globalTemporaryAPIKeyService.getCurrentAPIKey(req);
		if (currentAPIKey != null) {
			return currentAPIKey;
		}
		return globalTemporaryAPIKeyService.getApiKeyForInternalCalls(req);
	}

	private void verifyAccessToken(String serviceId, String accessToken) throws UnauthorizedException {
		try {
			// A new processor per call. The key selector calls getKeySource on every selection, so
			// the current config decides between the static set and the cached remote source.
			ConfigurableJWTProcessor<SecurityContext> jwtProcessor = new DefaultJWTProcessor<>(); // JOSE implementation of a JWT parsing
			jwtProcessor.setJWSKeySelector((jwsHeader, securityContext) -> selectJWSKeys(getKeySource(), jwsHeader, securityContext)); // Selects the key(s) to verify the signature of the token
			jwtProcessor.setJWTClaimsSetVerifier((jwtClaimsSet, securityContext) -> verifyClaims(serviceId, jwtClaimsSet)); // Checks the claims once the signature has been verified

			// Nimbus parses the token, selects keys, verifies the signature and only then runs
			// verifyClaims. The security context is null and is only passed through to
			// JWSVerificationKeySelector.
			jwtProcessor.process(accessToken, null); // Authentication token parsing and verification
			return;
		} catch (BadAccessTokenException e) {
			// These two are caught before BadJOSEException and JOSEException, which they must
			// extend to be thrown from the processor's selector and verifier. This order keeps
			// their specific AuthError instead of JWT_INVALID_SIGNATURE or UNKNOWN.
			throw new UnauthorizedException(e.getMessage(), e.getAuthError().name(), e);
		} catch (DaltetraKeySourceException e) {
			throw new UnauthorizedException(e.getMessage(), e.getAuthError().name(), e);
		} catch (ParseException e) {
			throw new UnauthorizedException("Invalid Access token format", AuthError.TOKEN_INVALID_FORMAT.name(), e);
		} catch (BadJOSEException e) {
			// Any other processing failure, such as a signature that does not match the selected
			// keys, is reported as an invalid signature.
			throw new UnauthorizedException(e.getMessage(), AuthError.JWT_INVALID_SIGNATURE.name(), e);
		} catch (JOSEException e) {
			throw new UnauthorizedException(e.getMessage(), "UNKNOWN", e);
		}
	}

	private List<Key> selectJWSKeys(JWKSource<SecurityContext> keySource,  JWSHeader jwsHeader, SecurityContext securityContext) throws KeySourceException {
		// Only the EC and RSA families pass. A header with no algorithm or with an HMAC algorithm
		// such as HS256 fails here with JWT_ALGO_NOT_SUPPORTED before any key lookup.
		if (jwsHeader.getAlgorithm() == null || (! JWSAlgorithm.Family.EC.contains(jwsHeader.getAlgorithm()) && ! JWSAlgorithm.Family.RSA.contains(jwsHeader.getAlgorithm()))) {
			logger.warnV("The JWT algorithm %s is not supported. Only EC or RSA is supported currently", jwsHeader.getAlgorithm());
			throw new DaltetraKeySourceException("The JWT algorithm '" + jwsHeader.getAlgorithm() + "' is not supported. Only EC or RSA is supported currently",
					AuthError.JWT_ALGO_NOT_SUPPORTED);
		}

		List<Key> keysFound;
		// With a kid, JWKs are matched by id only. Each EC or RSA match becomes a public key, and
		// others, or ones that fail conversion, become null and are filtered out. If nothing is
		// left, JWK_NOT_FOUND is raised.
		if (!StringUtils.isBlank(jwsHeader.getKeyID())) {
			// Find the key with the correct `kid` from remote jwk set
			keysFound = keySource.get(new JWKSelector(new JWKMatcher.Builder().keyID(jwsHeader.getKeyID()).build()), null).stream()
					.map(jwk -> {
						try {
							if (jwk instanceof ECKey) {
								return ((ECKey) jwk).toECPublicKey();
							} else if (jwk instanceof RSAKey) {
								return ((RSAKey) jwk).toRSAPublicKey();
							} else {
								logger.warnV("The JWK found '%s' is neither a RSA or EC key, JWK instance of '%s'. We skip this key",
										jwk.toJSONString(), jwk.getClass());
								return null;
							}
						} catch (JOSEException e) {
							logger.warnV("Could not get public key from key '%s' of type '%s'. We skip this key",
									jwk.toJSONString(), jwk.getClass());
							return null;
						}
					})
					.filter(Objects::nonNull) // Remove skipped keys
					.collect(Collectors.toList());

			if (keysFound.size() == 0) {
				logger.warnV("Couldn't find the JWK corresponding to kid %s in remote jwk set", jwsHeader.getKeyID());
				throw new DaltetraKeySourceException("Failed to find JWK for the following kid='" + jwsHeader.getKeyID() + "'", AuthError.JWK_NOT_FOUND);
			}
		} else {
			// When no `kid` is available in the metadata, we use the `alg` to select a key in the jwk set.
			keysFound = new JWSVerificationKeySelector(jwsHeader.getAlgorithm(), keySource).selectJWSKeys(jwsHeader, securityContext);
			if (keysFound.size() == 0) {
				logger.warnV("JWT has no KID and we couldn't find the JWK corresponding to the algorithm %s in remote jwk set", jwsHeader.getAlgorithm());
				throw new DaltetraKeySourceException("Failed to find JWK for the following alg='" + jwsHeader.getAlgorithm() + "'", AuthError.JWK_NOT_FOUND);
			}
		}
		return keysFound;
	}

	private JWKSource<SecurityContext> getKeySource() throws DaltetraKeySourceException {
		// Any keysFormat other than STATIC_JWKS uses the remote JWK URI. The static set is parsed
		// again on every call and is not cached.
		switch (oauth2Config.keysFormat) {
			case STATIC_JWKS:
				try {
					return new ImmutableJWKSet(oauth2Config.getJwksSet());
				} catch (ParseException e) {
					logger.errorV("Invalid JWKs Set format '%s'", oauth2Config.jwksSet);
					throw new DaltetraKeySourceException("Invalid JWKs Set format '" + oauth2Config.jwksSet + "'", AuthError.JWKS_SET_INVALID_FORMAT, e);
				}
			default:
				return getJWKSource(oauth2Config);
		}
	}

	/** @return The SSL socket factory opened in trust mode but if failing, return null. */
	private SSLSocketFactory getSSLSocketFactoryWithNoSSLCheck() {
		try {
			// Create a trust manager that does not validate certificate
			// chains
			final TrustManager[] trustAllManagers = new TrustManager[]{
					new X509TrustManager() {
						@Override
						public void checkClientTrusted(X509Certificate[] chain, String authType) {
						}

						@Override
						public void checkServerTrusted(X509Certificate[] chain, String authType) {
						}

						@Override
						public X509Certificate[] getAcceptedIssuers() {
							return new X509Certificate[]{};
						}
					}
			};

			// Install the all-trusting trust manager
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, trustAllManagers, new SecureRandom());

			return sslContext.getSocketFactory();
		} catch (NoSuchAlgorithmException | KeyManagementException e) {
			logger.warn("Could not create a SSL socket factory, continuing with SSL validation on", e);
			return null;
		}
	}

	/** @return The {@link JWKSource} from cache, or a new one built for the JWK URI when missing or when the config changed.
	 * Throws a {@link DaltetraKeySourceException} if the JWK URI is malformed. */
	private synchronized JWKSource<SecurityContext> getJWKSource(OAuth2Config oAuth2Config)
			throws DaltetraKeySourceException {
		// The whole config is compared, not just the URI, so changing a timeout, size limit or SSL
		// setting makes the next call build a fresh source.
		if (!globalJwkSetPerJwkUri.containsKey(oAuth2Config.jwksUri)
				|| !globalJwkSetPerJwkUri.get(oAuth2Config.jwksUri).oAuth2Config.equals(oAuth2Config)) {
			try {
				DefaultResourceRetriever retriever;
				if (!oAuth2Config.disableSSLCertificatesCheck) {
					retriever = new DefaultResourceRetriever(oAuth2Config.jwkUriConnectTimeout, oAuth2Config.jwkUriReadTimeout, oAuth2Config.jwkUriSizeLimit);
				} else {
					logger.info("Disable SSL check for the JWK_URI");
					retriever = new DefaultResourceRetriever(oAuth2Config.jwkUriConnectTimeout, oAuth2Config.jwkUriReadTimeout, oAuth2Config.jwkUriSizeLimit, true, getSSLSocketFactoryWithNoSSLCheck());
				}

				JWKSourceBuilder<SecurityContext> jwkSourceBuilder = JWKSourceBuilder.create(new URL(oAuth2Config.jwksUri), retriever);
				// Shared default settings are applied first, so the test overrides below take
				// effect on top of them.
				jwtVerificationService.dkuDefaultJwkSrcConfiguration(jwkSourceBuilder, oAuth2Config.jwksUri);

				// Use custom timeToLive value for the jwkUrl cache entries for TESTING only
                final String timeToLive = DKUApp.getProperty(JWK_URL_CACHE_PROPERTY_TIME_TO_LIVE_FOR_TEST, null);
                // When the test property is set, rate limiting and refresh-ahead are turned off.
                // The cache TTL then comes from the property in milliseconds, with a 15000 ms
                // refresh timeout.
                if (timeToLive != null) {
                    final int ttlCache = DKUApp.getProperty(JWK_URL_CACHE_PROPERTY_TIME_TO_LIVE_FOR_TEST, 300000);
                    jwkSourceBuilder.rateLimited(false);
                    jwkSourceBuilder.refreshAheadCache(false).cache(ttlCache, 15000); // TTL in ms
                }

				// Overwrites any earlier entry for this URI, so the built source and the config it
				// came from stay paired.
				globalJwkSetPerJwkUri.put(oAuth2Config.jwksUri, new JwkSourceCacheEntry(oAuth2Config, jwkSourceBuilder.build()));
			} catch (MalformedURLException e) {
				logger.errorV("Malformed JWKs URI '%s'", oAuth2Config.jwksUri);
				// A malformed URI reuses JWKS_SET_INVALID_FORMAT, the same error type as an
				// unparseable static set.
				throw new DaltetraKeySourceException("Malformed JWKs URI '" + oAuth2Config.jwksUri + "'", AuthError.JWKS_SET_INVALID_FORMAT, e);
			}
		}
		return globalJwkSetPerJwkUri.get(oAuth2Config.jwksUri).jwkSource;
	}

	/**
	 * Runs only after the signature is verified. Audit logging comes first so client id and
	 * subject are recorded even when a check fails. Checks run in order exp, iat, nbf, issuer,
	 * audience, scope, and the first failure wins.
	 */
	private void verifyClaims(String serviceId, JWTClaimsSet jwtClaimsSet) throws BadAccessTokenException {
		try {
			auditLogJWT(serviceId, jwtClaimsSet);
			if (jwtClaimsSet.getExpirationTime() == null) {
				logger.debugV("The token has no expiration time");
				throw new BadAccessTokenException("No expired time in access token", AuthError.JWT_NO_EXPIRED_TIME);
			}

			final Date now = new Date();
			// Passes when exp plus 5 seconds is after now, so exp is required and must not be more
			// than 5 seconds past.
			if (!DateUtils.isAfter(jwtClaimsSet.getExpirationTime(), now, CLOCK_SKEW)) {
				logger.debugV("The token has an expiration time '%s' + %s sec < now(%s)",
						dateFormat.format(jwtClaimsSet.getExpirationTime()), dateFormat.format(now), CLOCK_SKEW);
				throw new BadAccessTokenException("Expired access token", AuthError.JWT_EXPIRED);
			} else if (jwtClaimsSet.getIssueTime() != null && ! DateUtils.isBefore(jwtClaimsSet.getIssueTime(), now, CLOCK_SKEW)) {
				logger.debugV("The token has an issuer time '%s' - %s sec > now(%s)",
						dateFormat.format(jwtClaimsSet.getIssueTime()), dateFormat.format(now), CLOCK_SKEW);
				throw new BadAccessTokenException("Invalid IAT for access token", AuthError.JWT_IAT_INVALID);
			} else if (jwtClaimsSet.getNotBeforeTime() != null && ! DateUtils.isBefore(jwtClaimsSet.getNotBeforeTime(), now, CLOCK_SKEW)) {
				// The "not before" (nbf) marks the time before which the JWT MUST NOT be accepted for processing 
				logger.debugV("The token is marked to be not consumed before time '%s' - %s sec < now(%s)",
						dateFormat.format(jwtClaimsSet.getNotBeforeTime()), dateFormat.format(now), CLOCK_SKEW);
				throw new BadAccessTokenException("Invalid NBT for access token", AuthError.JWT_NBT_INVALID);
			} else if (! oauth2Config.issuer.equals(jwtClaimsSet.getIssuer())) {
				logger.debugV("Invalid issuer '%s', expecting '%s'", jwtClaimsSet.getIssuer(), oauth2Config.issuer);
				throw new BadAccessTokenException("Invalid issuer '" + jwtClaimsSet.getIssuer() + "', expecting '" + oauth2Config.issuer + "'", AuthError.JWT_INVALID_ISSUER);
			} else if (! StringUtils.isBlank(oauth2Config.audience) && !jwtClaimsSet.getAudience().contains(oauth2Config.audience)) {
				logger.debugV("Invalid audiences '%s', expecting '%s'", String.join(",", jwtClaimsSet.getAudience()), oauth2Config.audience);
				throw new BadAccessTokenException("Invalid audiences '" + String.join(",", jwtClaimsSet.getAudience()) + "', expecting '" + oauth2Config.audience + "'", AuthError.JWT_INVALID_AUDIENCE);
			} else if (! StringUtils.isBlank(oauth2Config.scope)) {
				// The claim name defaults to "scope" when none is configured.
				String scopeClaim = StringUtils.defaultIfBlank(oauth2Config.scopeClaimKey, "scope");
				List<String> currentScopes;
				jwtClaimsSet.getClaim(scopeClaim);

				// ARRAY reads a string array; any other format reads one space-separated string,
				// so "read write" becomes [read, write]. A claim of the wrong type throws
				// ParseException, which becomes TOKEN_INVALID_FORMAT.
				switch (oauth2Config.scopeClaimFormat) {
					case ARRAY:
						String[] scopesArray = jwtClaimsSet.getStringArrayClaim(scopeClaim);
						currentScopes = scopesArray == null ? new ArrayList<>() : Stream.of(scopesArray).collect(Collectors.toList());
						break;
					default:
						currentScopes = Optional.ofNullable(jwtClaimsSet.getStringClaim(scopeClaim))
								.map(scopes -> Arrays.asList(scopes.split(" ")))
								.orElse(new ArrayList<>());
				}

				// An absent or empty scope claim gives JWT_NO_SCOPE; scopes present without the
				// required one give JWT_OAUTH2_INVALID_SCOPE. Matching is by exact element.
				if (currentScopes.size() == 0) {
					logger.debugV("No scope present in the access token, expecting scope '%s'", oauth2Config.scope);
					throw new BadAccessTokenException("No scope found", AuthError.JWT_NO_SCOPE);
				} else if (!currentScopes.contains(oauth2Config.scope)) {
					logger.debugV("Invalid scopes '%s', doesn't contain '%s'", currentScopes, oauth2Config.scope);
					throw new BadAccessTokenException("Invalid scopes '" + currentScopes + "', doesn't contain '" + oauth2Config.scope + "'", AuthError.JWT_OAUTH2_INVALID_SCOPE);
				}
			} else {
				// Logged at info level on every authenticated request when no scope is configured.
				logger.infoV("No scope requirement defined for this API %s", serviceId);
			}
		} catch (ParseException e) {
			throw new BadAccessTokenException("Invalid Access token format", AuthError.TOKEN_INVALID_FORMAT, e);
		}
	}

	/**
	 * Only adds audit entries and never throws. A client id claim that is not a string is logged
	 * and skipped, and the subject is recorded only when present.
	 */
	private void auditLogJWT(String serviceId, JWTClaimsSet jwtClaimsSet) {
		if (oauth2Config.clientIdClaimKey != null) {
			try {
				String clientId = jwtClaimsSet.getStringClaim(oauth2Config.clientIdClaimKey);
				if (clientId == null) {
					logger.warnV("Client ID not defined in the access token claims", oauth2Config.clientIdClaimKey);
				} else {
					AuditContextBase.addCustom(AUDIT_LOG_REF_JWT_CLIENT_ID, clientId);
				}
			} catch (ParseException e) { // The client ID claim is not a string
				logger.warnV("Could not read the client id claim '%s' from the access token", oauth2Config.clientIdClaimKey, e);
			}
		} else {
			logger.warnV("The client ID claim is not setup for service '%s'. We recommend setting up the client ID claim key to help you troubleshoot any authorization issue.", serviceId);
		}

		String sub = jwtClaimsSet.getSubject();
		if (sub != null) {
			AuditContextBase.addCustom(AUDIT_LOG_REF_JWT_SUB, sub);
		}
	}

	@VisibleForTesting
	static String makeAccessTokenSafeToLog(String accessToken) {
		try {
			final SignedJWT jwt = SignedJWT.parse(accessToken); // this will throw an exception if not a JWT, if it doesn't have a signature, a valid header format
			return jwt.getHeader().toBase64URL() + "." + jwt.getPayload().toBase64URL() + ".STRIP_SIGNATURE_FOR_SAFETY";
		} catch (ParseException e) {
        	logger.debug("Access token not a JWT, not printing it for safety reason.");
			return "";
		}
	}

	/**
	 * Stores the config alongside the source it produced so getJWKSource can detect a config
	 * change for the same URI.
	 */
	private static class JwkSourceCacheEntry {
		public OAuth2Config oAuth2Config;
		public JWKSource<SecurityContext> jwkSource;

		public JwkSourceCacheEntry(OAuth2Config oAuth2Config, JWKSource<SecurityContext> jwkSource) {
			this.oAuth2Config = oAuth2Config;
			this.jwkSource = jwkSource;
		}
	}
}
