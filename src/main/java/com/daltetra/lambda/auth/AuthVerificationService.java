/*
 * Authenticates calls to an API service using the auth method set in that service's config. Each
 * call builds a new AuthMethod: public access, OAuth2 through the injected JWT verifier, or API
 * keys from the service's realm. The auth method name and service id are added to the audit
 * context before validation, so they are recorded even when validation fails.
 */
package com.daltetra.lambda.auth;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.jwt.JwtVerificationService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.model.serverconfig.LambdaServiceConfig;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Service performing auth verification for api services
 */
public class AuthVerificationService {

    public static final String AUDIT_LOG_REF_SECURITY_ACCESS = "securityAccess";
    public static final String AUDIT_LOG_REF_SERVICE_ID = "service";

    private static final DKULogger logger = DKULogger.getLogger("dku.apinode.auth.service");

    @Autowired
    PasswordEncryptionService passwordEncryptionService;
    @Autowired
    JwtVerificationService jwtVerificationService;

    /**
     * Create the authMethod configured for the service and validate the request with it.
     *
     * @param serviceConfig The config of the service called.
     * @param req contains authentication data.
     * @throws NotAuthenticatedException
     * @throws UnauthorizedException if the query is not authorized
     */
    public void checkAuth(String serviceId, LambdaServiceConfig serviceConfig, HttpServletRequest req) throws NotAuthenticatedException, UnauthorizedException {
        AuditContextBase.addCustom(AUDIT_LOG_REF_SECURITY_ACCESS, serviceConfig.getAuthMethod().name());
        AuditContextBase.addCustom(AUDIT_LOG_REF_SERVICE_ID, serviceId);
        logger.debugV("Check the request auth using the method '%s'", serviceConfig.getAuthMethod());

        AuthMethod<QueryAPIKey> authMethod = getAuthMethod(serviceId, serviceConfig);
        authMethod.validate(req);
    }

    private AuthMethod<QueryAPIKey> getAuthMethod(String serviceId, LambdaServiceConfig serviceConfig) {
        // Every auth method other than PUBLIC and OAUTH2 falls to the realm API keys, so a new
        // enum value gets key auth unless a case is added here.
        switch (serviceConfig.getAuthMethod()) {
        case PUBLIC:
            return new PublicAuthMethod();
        case OAUTH2:
            return new OAuth2AuthMethod(jwtVerificationService,serviceId, serviceConfig.oauth2Config);
        default:
            return new ApiKeyAuthMethod<>(apiKeyValidationFunction(serviceConfig.authRealm.queryKeys));
        }
    }

    private Function<String, Optional<QueryAPIKey>> apiKeyValidationFunction(List<QueryAPIKey> realmQueryKeys) {
        // Stored realm keys may be encrypted, so each one is decrypted before an exact comparison
        // with the request's key. The decryption is repeated for every key examined, on every
        // lookup.
        return apiKey -> realmQueryKeys.stream().filter(queryKey -> {
            final String decryptedKey = passwordEncryptionService.decryptIfEncrypted(queryKey.key);
            return decryptedKey.equals(apiKey);
        }).findAny();
    }

    /**
     * Builds the same AuthMethod that checkAuth uses, so the result depends on which method the
     * service is configured with.
     */
    public QueryAPIKey getApiKeyForInternalCalls(String serviceId, LambdaServiceConfig serviceConfig, HttpServletRequest req) {
        return getAuthMethod(serviceId, serviceConfig).getApiKeyForInternalCalls(req);
    }

}
