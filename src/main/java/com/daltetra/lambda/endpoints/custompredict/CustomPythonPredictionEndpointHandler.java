/*
 * Python variant of the custom-code handler. Each pooled pipeline is a
 * CustomPythonPredictionPipeline, whose construction starts its own Python kernel, and prediction
 * delegates to that pipeline's predict step.
 */
package com.daltetra.lambda.endpoints.custompredict;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.lambda.endpoints.predictcommon.PipelineMessage;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.serverconfig.CustomPythonPredictionEndpointConfig;

public class CustomPythonPredictionEndpointHandler
    extends CustomCodePredictionEndpointHandler<CustomPythonPredictionEndpointConfig, CustomPythonPredictionPipeline> {

    public CustomPythonPredictionEndpointHandler(CustomPythonPredictionEndpointConfig config) {
        super(config);
        // Autowiring runs after super(config), so injected fields are not yet set while the base
        // constructor runs.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public CustomPythonPredictionPipeline instantiatePipeline() throws Exception {
        return new CustomPythonPredictionPipeline(config, context);
    }

    @Override
    protected PredictionResponse predictStep(CustomPythonPredictionPipeline pipeline, PipelineMessage pm) throws Exception {
        return pipeline.predict.process(pm);
    }
}
