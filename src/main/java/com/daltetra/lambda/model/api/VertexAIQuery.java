package com.daltetra.lambda.model.api;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Body of the Vertex AI predict route (the Vertex AI custom container request). */
public class VertexAIQuery {
    /** One row each. */
    public List<JsonObject> instances;
    /** May hold "dispatch". */
    public JsonObject parameters;

    /** One item per instance, whose features are the instance. */
    public MultiplePredictionQuery toMultiplePredictionQuery() {
        // Null instances gives an empty item list, not a null one.
        MultiplePredictionQuery ret = new MultiplePredictionQuery();
        ret.items = new ArrayList<>();
        if (instances != null) {
            for (JsonObject instance : instances) {
                MultiplePredictionQuery.Item item = new MultiplePredictionQuery.Item();
                // The instance object itself is used, not copied; a null instance gives an item
                // with null features.
                item.features = instance;
                ret.items.add(item);
            }
        }
        return ret;
    }
}
