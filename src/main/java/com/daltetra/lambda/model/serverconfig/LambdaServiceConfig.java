package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.security.PasswordEncryptionService;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

/** The config.json of a service generation. */
public class LambdaServiceConfig {
    public enum AuthMethod {
        API_KEYS,
        PUBLIC,
        OAUTH2
    }

    /** The API keys accepted by a service whose auth method is API_KEYS. */
    public static class AuthRealm {
        public List<QueryAPIKey> queryKeys = new ArrayList<>();

        /**
         * Replaces each key in place with the result of encryptIfNotEncrypted; null entries and
         * null keys are skipped.
         */
        public void encryptKeysIfNotEncrypted(PasswordEncryptionService encryptionService) {
            for (QueryAPIKey queryKey : queryKeys) {
                if (queryKey != null && queryKey.key != null) {
                    queryKey.key = encryptionService.encryptIfNotEncrypted(queryKey.key);
                }
            }
        }
    }

    public List<LambdaEndpointConfig> endpoints = new ArrayList<>();
    public List<BundledSMVersion> stdModels = new ArrayList<>();
    public List<DatasetResource> datasetResources = new ArrayList<>();
    /**
     * May be null; read it through getAuthMethod, which treats null as API_KEYS.
     */
    public AuthMethod authMethod;
    public AuthRealm authRealm = new AuthRealm();
    /**
     * Read when the auth method is OAUTH2.
     */
    public OAuth2Config oauth2Config;
    /** User-defined meanings that the models' preparation scripts may refer to, kept as found. */
    public JsonElement userDefinedMeanings;

    /** The configured auth method; API keys when none is set. */
    public AuthMethod getAuthMethod() {
        return authMethod != null ? authMethod : AuthMethod.API_KEYS;
    }
}
