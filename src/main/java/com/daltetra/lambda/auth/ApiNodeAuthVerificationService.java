/*
 * Checks admin calls against the admin keys in the context's auth config, plus one key created at
 * construction and held only in memory for the CLI client. checkAdmin copies the key list and
 * validates the request through ApiKeyAuthMethod, using a lookup that routes keys by prefix. It
 * records in the audit context whether the call was unauthorized, then rethrows any failure.
 */
package com.daltetra.lambda.auth;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.util.ApiKeyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.model.serverconfig.AdminAPIKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Service performing auth verification for api node
 */
public class ApiNodeAuthVerificationService {

    public static final String AUDIT_LOG_REF_UNAUTHORIZED_ADMIN_CALL = "unauthorizedAdminCall";

    private LambdaContext lambdaContext;
    private final AdminAPIKey inMemoryKey;

    @Autowired
    public ApiNodeAuthVerificationService(LambdaContext lambdaContext) {
        super();
        this.lambdaContext = lambdaContext;
        // Created once per service instance, so each new instance has a different CLI key, and
        // that key is never written to the config.
        inMemoryKey = createInMemoryApiKeyForCLI();
    }

    public void checkAdmin(HttpServletRequest req) throws IOException, DKUSecurityException {
        logger.debugV("Verify the admin API key");
        try {
            // The lookup iterates this per-request copy rather than the list held by the auth
            // config.
            List<AdminAPIKey> apiKeys = new ArrayList<>(lambdaContext.getAuthConfig().keys);
            new ApiKeyAuthMethod<>(apiKeyValidationFunction(apiKeys)).validate(req);
            AuditContextBase.addCustom(AUDIT_LOG_REF_UNAUTHORIZED_ADMIN_CALL, "false");
        } catch (UnauthorizedException | NotAuthenticatedException e) {
            AuditContextBase.addCustom(AUDIT_LOG_REF_UNAUTHORIZED_ADMIN_CALL, "true");
            // Other exceptions, such as an IOException from reading the auth config, propagate
            // without setting the audit flag.
            throw e;
        }
    }

    private Function<String, Optional<AdminAPIKey>> apiKeyValidationFunction(List<AdminAPIKey> apiKeys) {
        return reqApiKey -> {
            // A key with the in-memory prefix is compared only with the CLI key, by exact
            // equality. Any other key must match a configured entry that passes isValidKey and
            // compareKeySecret.
            if (reqApiKey.startsWith("dkuaps-im-")) {
                if (inMemoryKey.key.equals(reqApiKey)) {
                    return Optional.of(inMemoryKey);
                } else {
                    return Optional.empty();
                }
            } else {
                return apiKeys.stream()
                        .filter(AdminAPIKey::isValidKey)
                        .filter(key -> ApiKeyUtils.compareKeySecret(reqApiKey, key.key))
                        .findAny();
            }
        };
    }

    public AdminAPIKey getInMemoryAPIKey() {
        return inMemoryKey;
    }

    /**
     * Creates a transient admin API key, kept in memory only, for the CLI API client.
     */
    private AdminAPIKey createInMemoryApiKeyForCLI() {
        AdminAPIKey newKey = new AdminAPIKey();
        newKey.id = ApiKeyUtils.generateInMemoryApiKeyId();
        newKey.key = ApiKeyUtils.generateInMemoryApiKeySecret();
        newKey.createdOn = new Date().getTime();
        newKey.createdBy = "cli-apinode-admin";
        newKey.label = "Key generated for CLI API client";
        return newKey;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.apinode.auth.service");
}
