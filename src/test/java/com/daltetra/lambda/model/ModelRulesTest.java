package com.daltetra.lambda.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.util.ApiKeyUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.serverconfig.CustomRPredictionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServiceConfig;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.PromptEndpointConfig;
import com.daltetra.lambda.model.serverconfig.PyFunctionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.SQLQueryEndpointConfig;

import org.junit.jupiter.api.Test;

/** The rules of the model layer: endpoint configs by type, mapping validation, API key secrets. */
public class ModelRulesTest {
    @Test
    void endpointConfigsAreParsedByTypeAndRoundTrip() {
        DKUtils.forceInit(LambdaEndpointConfig.class);
        String json = "{\"endpoints\": ["
                + "{\"id\": \"p\", \"type\": \"STD_FORECAST\", \"modelId\": \"m1\", \"useJava\": true},"
                + "{\"id\": \"r\", \"type\": \"CUSTOM_R_PREDICTION\", \"userFunctionName\": \"f\"},"
                + "{\"id\": \"f\", \"type\": \"PY_FUNCTION\", \"userFunctionName\": \"g\"},"
                + "{\"id\": \"s\", \"type\": \"SQL_QUERY\"},"
                + "{\"id\": \"l\", \"type\": \"LLM_PROMPT\"}]}";
        LambdaServiceConfig config = JSON.parse(json, LambdaServiceConfig.class);
        assertEquals("m1", ((PredictionEndpointConfig) config.endpoints.get(0)).modelId);
        assertEquals("f", ((CustomRPredictionEndpointConfig) config.endpoints.get(1)).userFunctionName);
        assertEquals("g", ((PyFunctionEndpointConfig) config.endpoints.get(2)).userFunctionName);
        assertTrue(config.endpoints.get(3) instanceof SQLQueryEndpointConfig);
        assertTrue(config.endpoints.get(4) instanceof PromptEndpointConfig);

        LambdaServiceConfig again = JSON.parse(JSON.pretty(config), LambdaServiceConfig.class);
        assertEquals(JSON.json(config), JSON.json(again));
        assertTrue(((PredictionEndpointConfig) again.endpoints.get(0)).useJava);

        assertThrows(RuntimeException.class, () -> JSON.parse("{\"endpoints\": [{\"id\": \"x\", \"type\": \"NOPE\"}]}", LambdaServiceConfig.class));
    }

    @Test
    void mappingValidationRefusesBadMappings() {
        for (String bad : new String[] {
                "{\"entries\": []}",
                "{\"entries\": [{\"generation\": \"g1\", \"proba\": 0.6}]}",
                "{\"entries\": [{\"generation\": \"g1\", \"proba\": 1.5}, {\"generation\": \"g2\", \"proba\": -0.5}]}",
                "{\"entries\": [{\"generation\": \" \", \"proba\": 1}]}"}) {
            GenerationsMapping m = JSON.parse(bad, GenerationsMapping.class);
            assertThrows(IllegalArgumentException.class, m::validate, bad);
        }
        JSON.parse("{\"strategy\": \"HASH_BASED\", \"entries\": [{\"generation\": \"g1\", \"proba\": 0.1},"
                + "{\"generation\": \"g2\", \"proba\": 0.2}, {\"generation\": \"g3\", \"proba\": 0.7}]}", GenerationsMapping.class).validate();
    }

    @Test
    void apiKeySecretsCompareWhetherStoredPlainOrHashed() {
        try {
            ApiKeyUtils.setUseHashedApiKeys(false);
            assertEquals("secret", ApiKeyUtils.hashIfNecessary("secret"));
            assertTrue(ApiKeyUtils.compareKeySecret("secret", "secret"));
            assertFalse(ApiKeyUtils.compareKeySecret("secreT", "secret"));

            ApiKeyUtils.setUseHashedApiKeys(true);
            String stored = ApiKeyUtils.hashIfNecessary("secret");
            assertFalse(stored.contains("secret"));
            assertTrue(ApiKeyUtils.compareKeySecret("secret", stored));
            assertFalse(ApiKeyUtils.compareKeySecret("other", stored));
            assertFalse(ApiKeyUtils.compareKeySecret(stored, stored));
            assertTrue(ApiKeyUtils.compareKeySecret("secret", "secret"), "plain keys stored before hashing was on still match");
        } finally {
            ApiKeyUtils.setUseHashedApiKeys(false);
        }
    }
}
