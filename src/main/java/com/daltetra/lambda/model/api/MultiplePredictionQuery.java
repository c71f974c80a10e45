package com.daltetra.lambda.model.api;

import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.annotations.JsonAdapter;

import java.lang.reflect.Type;
import java.util.List;

/** Body of the predict-multi routes: several rows predicted in one call. */
public class MultiplePredictionQuery {
    public static class Item {
        public JsonObject features;
        /** Free data of the caller, written to the audit event of the row. */
        public JsonObject context;
    }

    /** Options for the Python scoring kernel, passed to it unchanged; Java reads none of them. */
    @JsonAdapter(PyPredictionAdvancedOptions.PassThroughAdapter.class)
    public static class PyPredictionAdvancedOptions {
        public JsonObject options = new JsonObject();

        /**
         * Keeps the JSON object as it came, so options that Java does not know still reach the
         * kernel.
         */
        public static class PassThroughAdapter implements JSON.Adapter<PyPredictionAdvancedOptions> {
            @Override
            public PyPredictionAdvancedOptions deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                // A string, number or array fails the parse of the whole query.
                if (!json.isJsonObject()) {
                    throw new JsonParseException("'pyPredictionAdvancedOptions' must be a JSON object");
                }
                PyPredictionAdvancedOptions ret = new PyPredictionAdvancedOptions();
                // The parsed object itself is kept; getAsJsonObject only casts it.
                ret.options = json.getAsJsonObject();
                return ret;
            }

            @Override
            public JsonElement serialize(PyPredictionAdvancedOptions src, Type typeOfSrc, JsonSerializationContext context) {
                // Writes the options back flat, with no "options" key around them, so writing and
                // parsing again gives the same object.
                return src.options;
            }
        }
    }

    /**
     * Rows are predicted and answered in this order.
     */
    public List<Item> items;
    public PredictionQueryDispatch dispatch;
    public ExplanationsQuery explanations;
    public PyPredictionAdvancedOptions pyPredictionAdvancedOptions;
}
