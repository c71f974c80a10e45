/*
 * Issues short-lived API keys for internal calls and authenticates requests against them. A Guava
 * loading cache builds a QueryAPIKey for a key string the first time that string is loaded, and
 * drops the entry five minutes after its last access. Validation delegates to ApiKeyAuthMethod,
 * whose lookup only reads entries already in the cache, so a key passes only if it was issued here
 * and has not expired.
 */
package com.daltetra.lambda.auth;

import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;

import java.util.Date;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

public class TemporaryAPIKeyService implements AuthMethod<QueryAPIKey> {

    private final LoadingCache<String, QueryAPIKey> cache;

    private final ApiKeyAuthMethod<QueryAPIKey> apiKeyAuthMethod;

    public TemporaryAPIKeyService() {
        CacheLoader<String, QueryAPIKey> loader = new CacheLoader<>() {
            @Override
            public QueryAPIKey load(String key) {
                var apiKey = new QueryAPIKey();
                apiKey.id = SecretKeyGenerator.generate(16);
                apiKey.key = key;
                apiKey.createdOn = new Date().getTime();
                apiKey.description = "Temporary key";
                apiKey.label = "TempKey";
                apiKey.createdBy = "API_NODE";
                return apiKey;
            }
        };
        this.cache = CacheBuilder.newBuilder().expireAfterAccess(5, TimeUnit.MINUTES).build(loader);
        // getIfPresent never runs the loader, so validating an unknown key cannot create one.
        this.apiKeyAuthMethod = new ApiKeyAuthMethod<>(key -> Optional.ofNullable(cache.getIfPresent(key)));
    }

    @Override
    public void validate(HttpServletRequest request) throws NotAuthenticatedException, UnauthorizedException {
        apiKeyAuthMethod.validate(request);
    }

    public QueryAPIKey getCurrentAPIKey(HttpServletRequest req) {
        // Any exception from the lookup yields null rather than propagating to the caller.
        try {
            return apiKeyAuthMethod.getApiKeyForInternalCalls(req);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public QueryAPIKey getApiKeyForInternalCalls(HttpServletRequest req) {
        // Each call loads a new entry under a key from SecretKeyGenerator with argument 32, so
        // every internal call gets its own key, which stays valid while it is accessed within five
        // minutes.
        return cache.getUnchecked(SecretKeyGenerator.generate(32));
    }
}
