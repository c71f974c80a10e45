package com.daltetra.lambda.dispatch;

import com.daltetra.lambda.model.api.PredictionQueryDispatch;

/**
 * Implementations return the generation name a prediction query is routed to; a non-blank forced
 * generation in the dispatch takes precedence.
 */
public interface GenerationSelector {
    /**
     * Given the dispatch information, choose a generation. 
     */
    public String select(PredictionQueryDispatch dispatch);
}
