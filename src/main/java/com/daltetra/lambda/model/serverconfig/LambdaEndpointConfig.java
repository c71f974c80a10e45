package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.annotations.JsonAdapter;

import java.lang.reflect.Type;

/**
 * One endpoint of a service generation (an entry of config.json "endpoints"), parsed into the
 * subclass that its "type" names. The adapter is registered when this class is initialized; the
 * annotation covers a parse that happens before that.
 */
@JsonAdapter(LambdaEndpointConfig.PolymorphicAdapter.class)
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
        throw ErrorContext.iaef("Unsupported endpoint type: %s", type);
    }

    public static class PolymorphicAdapter implements JSON.Adapter<LambdaEndpointConfig> {
        @Override
        public LambdaEndpointConfig deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if (json == null || json.isJsonNull()) {
                return null;
            }
            if (!json.isJsonObject()) {
                throw ErrorContext.iae("An endpoint config must be a JSON object");
            }
            JsonElement typeElt = json.getAsJsonObject().get("type");
            if (typeElt == null || typeElt.isJsonNull()) {
                throw ErrorContext.iae("An endpoint config has no 'type'");
            }
            EndpointType type;
            try {
                type = EndpointType.valueOf(typeElt.getAsString());
            } catch (IllegalArgumentException | UnsupportedOperationException | IllegalStateException e) {
                throw ErrorContext.iaef("Unknown endpoint type: %s", typeElt);
            }
            return context.deserialize(json, configClass(type));
        }

        @Override
        public JsonElement serialize(LambdaEndpointConfig src, Type typeOfSrc, JsonSerializationContext context) {
            return context.serialize(src, src.getClass());
        }
    }
}
