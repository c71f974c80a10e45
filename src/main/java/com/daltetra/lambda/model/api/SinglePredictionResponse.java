/*
 * Wraps a PredictionResponse for the single-row routes, keeping its timing and context but only
 * its first result.
 */
package com.daltetra.lambda.model.api;

/** Reply of the single-row predict routes. */
public class SinglePredictionResponse {
    public PredictionResponse.PredictionResponseItem result;
    public PredictionResponse.Timing timing;
    public ResponseElements.Context apiContext;

    public SinglePredictionResponse() {
    }

    public SinglePredictionResponse(PredictionResponse response) {
        // An empty results list yields a null result rather than an index error.
        this.result = response.results.isEmpty() ? null : response.results.get(0);
        this.timing = response.timing;
        this.apiContext = response.apiContext;
    }
}
