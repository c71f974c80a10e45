/*
 * Authenticates a request by its API key. The key string is extracted from the request and looked
 * up through a supplied function, then the matched key's id and label are added to the audit
 * context. The function decides what counts as a match. The list constructor uses exact string
 * equality on the stored key field.
 */
package com.daltetra.lambda.auth;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.common.audit.AuthError;
import com.daltetra.common.server.APIKeyBase;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.auth.APIAuthUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.Validate;

public class ApiKeyAuthMethod<T extends APIKeyBase> implements AuthMethod<T> {

    private static final DKULogger logger = DKULogger.getLogger("dku.apinode.auth.service");

    public static final String AUDIT_LOG_REF_FAILED_API_KEY = "failedAPIKey";
    public static final String AUDIT_LOG_REF_API_KEY_ID = "apiKeyId";
    public static final String AUDIT_LOG_REF_API_KEY_LABEL = "apiKeyLabel";


    private final Function<String, Optional<T>> apiKeySupplier;

    public ApiKeyAuthMethod(Function<String, Optional<T>> apiKeySupplier) {
        super();
        this.apiKeySupplier = apiKeySupplier;
    }

    /**
     * apiKeys is read only when a lookup runs, so the null check placed after this(...) still
     * happens before any lookup.
     */
    public ApiKeyAuthMethod(List<T> apiKeys) {
        this(apiKey -> apiKeys.stream()
                .filter(key -> key.key.equals(apiKey))
                .findAny());
        Validate.notNull(apiKeys, "Bad config (null realm)");
    }

    @Override
    public void validate(HttpServletRequest request) throws UnauthorizedException, NotAuthenticatedException {
        logger.debugV("API apiKey configured, verifying the api apiKey");
        String reqApiKey = extractApiKey(request);
        // An unknown key is recorded under failedAPIKey before the UnauthorizedException is built,
        // so the audit entry shows the value that was sent.
        final T apiKey = apiKeySupplier.apply(reqApiKey).orElseThrow(
                () -> {
                    AuditContextBase.addCustom(AUDIT_LOG_REF_FAILED_API_KEY, reqApiKey);
                    return new UnauthorizedException("Unknown API apiKey", AuthError.UNKNOWN_API_KEY.name());
                });
        AuditContextBase.addCustom(AUDIT_LOG_REF_API_KEY_ID, apiKey.id);
        AuditContextBase.addCustom(AUDIT_LOG_REF_API_KEY_LABEL, apiKey.label);
    }

    /**
     * NotAuthenticatedException is rethrown unchanged. Any other DKUSecurityException from reading
     * the key becomes an UnauthorizedException tagged API_KEY_MALFORMED, with the original
     * exception kept as the cause.
     */
    private String extractApiKey(HttpServletRequest request) throws NotAuthenticatedException, UnauthorizedException {
        try {
            return APIAuthUtils.getKeyStr(request);
        } catch (NotAuthenticatedException e) {
            throw e;
        } catch (DKUSecurityException e) {
            throw new UnauthorizedException(e.getMessage(), AuthError.API_KEY_MALFORMED.name(), e);
        }
    }

    @Override
    public T getApiKeyForInternalCalls(HttpServletRequest request) {
        try {
            return apiKeySupplier.apply(extractApiKey(request)).orElse(null);
        } catch (Exception e) {
            // For example if the API key is not present
            throw ErrorContext.iae("Could not fetch API key from request", e);
        }
    }
}
