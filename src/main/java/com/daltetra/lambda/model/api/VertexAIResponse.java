package com.daltetra.lambda.model.api;

import java.util.ArrayList;
import java.util.List;

/** Reply of the Vertex AI predict route (the Vertex AI custom container response). */
public class VertexAIResponse {
    /** One per instance: the prediction results, or the function replies. */
    public List<Object> predictions = new ArrayList<>();

    /**
     * No-arg constructor for JSON parsing.
     */
    public VertexAIResponse() {
    }

    /**
     * Results keep the instance order, since Vertex AI pairs predictions with instances by
     * position.
     */
    public VertexAIResponse(PredictionResponse response) {
        predictions.addAll(response.results);
    }

    public VertexAIResponse(List<FunctionResponse> responses) {
        predictions.addAll(responses);
    }
}
