/*
 * Chooses the config class that each endpoint's JSON is read into. The adapter registered here
 * takes the type string, maps it to an EndpointType, and picks the class from that. The four
 * standard model types share one class, so only their type field tells them apart.
 */
package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;

/**
 * One endpoint of a service generation (an entry of config.json "endpoints"), parsed into the
 * subclass that its "type" names. Its adapter is registered when this class is initialized
 * (main forces it).
 */
public abstract class LambdaEndpointConfig {
    public enum EndpointType {
        STD_PREDICTION,
        STD_FORECAST,
        STD_CAUSAL_PREDICTION,
        CUSTOM_PREDICTION,
        CUSTOM_R_PREDICTION,
        STD_CLUSTERING,
        R_FUNCTION,
        PY_FUNCTION,
        SQL_QUERY,
        DATASETS_LOOKUP,
        LLM_PROMPT
    }

    public String id;
    public EndpointType type;

    static {
        JSON.registerAdapter(LambdaEndpointConfig.class, new PolymorphicAdapter());
    }

    private static Class<? extends LambdaEndpointConfig> configClass(EndpointType type) {
        switch (type) {
        case STD_PREDICTION:
        case STD_FORECAST:
        case STD_CAUSAL_PREDICTION:
        case STD_CLUSTERING:
            return PredictionEndpointConfig.class;
        case CUSTOM_PREDICTION:
            return CustomPythonPredictionEndpointConfig.class;
        case CUSTOM_R_PREDICTION:
            return CustomRPredictionEndpointConfig.class;
        case R_FUNCTION:
            return RFunctionEndpointConfig.class;
        case PY_FUNCTION:
            return PyFunctionEndpointConfig.class;
        case SQL_QUERY:
            return SQLQueryEndpointConfig.class;
        case DATASETS_LOOKUP:
            return DatasetsLookupEndpointConfig.class;
        case LLM_PROMPT:
            return PromptEndpointConfig.class;
        }
        // Reached when EndpointType gains a value that has no case here; a null type throws a
        // NullPointerException at the switch instead.
        throw ErrorContext.iaef("Unsupported endpoint type: %s", type);
    }

    public static class PolymorphicAdapter extends JSON.TypeFieldAdapter<LambdaEndpointConfig> {
        @Override
        protected Class<? extends LambdaEndpointConfig> classOf(String type) {
            // valueOf is case-sensitive and throws IllegalArgumentException for an unknown name,
            // such as "std_prediction", before configClass runs.
            return configClass(EndpointType.valueOf(type));
        }
    }
}
