/*
 * One pipeline stage: process turns a message into a response, and destroy releases the stage.
 */
package com.daltetra.lambda.endpoints.predictcommon;

import com.daltetra.lambda.model.api.PredictionResponse;

public interface PredictionStep {
    PredictionResponse process(PipelineMessage message) throws Exception;
    void destroy();
}
