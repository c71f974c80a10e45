/*
 * R variant of the custom-code handler. Pipelines are CustomRPredictionPipeline instances and
 * prediction delegates to their predict step; the rest of the request flow is inherited.
 */
package com.daltetra.lambda.endpoints.custompredict;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.lambda.endpoints.predictcommon.PipelineMessage;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.serverconfig.CustomRPredictionEndpointConfig;

public class CustomRPredictionEndpointHandler
    extends CustomCodePredictionEndpointHandler<CustomRPredictionEndpointConfig, CustomRPredictionPipeline> {

    public CustomRPredictionEndpointHandler(CustomRPredictionEndpointConfig config) {
        super(config);
        // Injection happens after super(config), so nothing injected is available to the base
        // constructor.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public CustomRPredictionPipeline instantiatePipeline() throws Exception {
        return new CustomRPredictionPipeline(config, context);
    }

    @Override
    protected PredictionResponse predictStep(CustomRPredictionPipeline pipeline, PipelineMessage pm)
            throws Exception {
        return pipeline.predict.process(pm);
    }
}
