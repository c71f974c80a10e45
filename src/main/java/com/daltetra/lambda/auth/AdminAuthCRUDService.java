/*
 * Manages the admin API keys stored in config/adminkeys.json: listing, creating and deleting them
 * through a cached JSON file. init must run before any other method, because all of them read or
 * write authConfigFile. Each change reads the whole config, edits its key list and writes the
 * whole config back. The synchronized methods serialize these cycles on the service instance.
 * Managed keys are hidden from the listing and cannot be deleted.
 */
package com.daltetra.lambda.auth;

import com.daltetra.common.server.APIKeyBase;
import com.daltetra.dip.util.ApiKeyUtils;
import com.daltetra.dip.util.CachedJSONFile;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.model.serverconfig.AdminAPIKey;
import com.daltetra.lambda.model.serverconfig.LambdaServerAdminAuthConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;

import java.io.IOException;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class AdminAuthCRUDService {

    @Autowired
    private LambdaContext lmContext;

    CachedJSONFile<LambdaServerConfig> serverConfigFile;
    CachedJSONFile<LambdaServerAdminAuthConfig> authConfigFile;

    @PostConstruct
    public void init() {
        // This cannot run in the constructor, because lmContext is injected into the field only
        // after construction.
        serverConfigFile = new CachedJSONFile<>(lmContext.getFile("config/server.json"), LambdaServerConfig.class);
        authConfigFile = new CachedJSONFile<>(lmContext.getFile("config/adminkeys.json"), LambdaServerAdminAuthConfig.class);
    }

    public synchronized List<AdminAPIKey> listKeys() throws IOException  {
        List<AdminAPIKey> keys = authConfigFile.get().keys;
        // With hashed keys enabled, the secret is redacted on every key object read, including the
        // managed keys that are filtered out below.
        if (ApiKeyUtils.useHashedApiKeys()) {
            keys.forEach(APIKeyBase::redactKeySecret);
        }
        return keys
                .stream()
                .filter(key -> !key.isManagedKey())
                .collect(Collectors.toList());
    }

    /**
     * The caller gets back its own object holding the plain secret (generated if blank), a new id,
     * the creation time and managedKey set to false. The config stores a copy of it instead.
     */
    public synchronized AdminAPIKey createAdminKey(AdminAPIKey newKey) throws IOException  {
        LambdaServerAdminAuthConfig authConfig = authConfigFile.get();
        if (StringUtils.isBlank(newKey.key)) {
            newKey.key = ApiKeyUtils.generateApiKeySecret();
        }
        newKey.id = SecretKeyGenerator.generate(16);
        newKey.createdOn = System.currentTimeMillis();
        newKey.managedKey = false;

        // Copying before hashIfNecessary keeps the returned secret in plain form, while the stored
        // entry may hold the hashed value.
        AdminAPIKey keyCopy = newKey.deepCopy();
        keyCopy.key = ApiKeyUtils.hashIfNecessary(keyCopy.key);
        authConfig.keys.add(keyCopy);
        authConfigFile.write(authConfig);
        return newKey;
    }

    public void deleteAdminKeyByKey(String keySecret) throws IOException  {
        logger.info("Removing admin key");
        // Matching uses compareKeySecret, the same comparison the admin check uses, rather than
        // plain string equality on the stored value.
        deleteAdminKey(key -> ApiKeyUtils.compareKeySecret(keySecret, key.key));
    }

    public void deleteAdminKeyById(String keyId) throws IOException  {
        // A null id would make keyId.equals throw inside the filter, so it is rejected up front.
        if (keyId == null) {
            throw new IllegalArgumentException("Key ID must not be null");
        }

        logger.info("Removing admin key with id: " + keyId);
        deleteAdminKey(key -> keyId.equals(key.id));
    }
    /**
     * Removes only the first non-managed key that the filter accepts. If nothing matches,
     * including when the only match is a managed key, it throws the ErrorContext.iae error and
     * leaves the file untouched.
     */
    private synchronized void deleteAdminKey(Predicate<AdminAPIKey> keyFilter) throws IOException {
        LambdaServerAdminAuthConfig authConfig = authConfigFile.get();

        // Look for key
        int foundIdx = -1;
        for (int i = 0; i < authConfig.keys.size(); i++) {
            final AdminAPIKey candidate = authConfig.keys.get(i);
            if (!candidate.isManagedKey() && keyFilter.test(candidate)) {
                foundIdx = i;
                break;
            }
        }
        if (foundIdx == -1) {
            throw ErrorContext.iae("Key to delete not found");
        }
        // Write file
        authConfig.keys.remove(foundIdx);
        authConfigFile.write(authConfig);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.apinode.auth.service");
}
