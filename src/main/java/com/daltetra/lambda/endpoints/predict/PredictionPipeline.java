/*
 * Builds prediction pipelines that pair an optional preparation step with a prediction step, then
 * set up the enrich mappings inherited from the pooled base class. Three factories share the
 * Factory interface. The Python one creates a new prediction step on each build. The Java one
 * hands the same injected step to every pipeline it builds. The MLflow pyfunc one has no
 * preparation step. Each build initialises its steps before constructing the pipeline, and
 * initEnrichMappings runs last.
 */
package com.daltetra.lambda.endpoints.predict;

import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.PreparationStep;
import com.daltetra.lambda.endpoints.predictcommon.PoolablePipelineWithEnrich;
import com.daltetra.lambda.endpoints.predictcommon.PredictionStep;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfig;

import java.io.File;

public class PredictionPipeline extends PoolablePipelineWithEnrich {
    /**
     * Null for pipelines built by MLFlowPyfuncFactory, so callers must check it before use.
     */
    public final PreparationStep prepare;
    public final PredictionStep predict;

    /**
     * Private so that pipelines are created only through the nested factories.
     */
    private PredictionPipeline(PreparationStep prepare, PredictionStep predict) {
        this.prepare = prepare;
        this.predict = predict;
    }

    @Override
    public void destroy() {
        // The prediction step is torn down before the base class releases its own resources.
        predict.destroy();
        super.destroy();
    }

    public interface Factory {
        /**
         * Each call returns a new pipeline whose steps are already initialised; failures propagate
         * as exceptions.
         */
        public PredictionPipeline build() throws Exception;
    }

    public static class PythonFactory implements Factory {
        private final PredictionEndpointConfig config;
        private final ServiceGenContext context;

        PythonFactory(PredictionEndpointConfig config, ServiceGenContext context){
            this.config = config;
            this.context = context;
        }

        public PredictionPipeline build() throws Exception {
            PreparationStep prepare = new PreparationStep(context.getModelFolder(config.modelId),
                                                          context.getConfig().userDefinedMeanings,
                                                          context.getVariablesContextOrNull());
            // Preparation is initialised before the prediction step is created, so a preparation
            // failure never starts a Python step.
            prepare.init();

            File modelFolder = context.getModelFolder(config.modelId);
            PythonPredictionStep predict = new PythonPredictionStep(config, context, modelFolder);
            predict.init();
            PredictionPipeline pipe = new PredictionPipeline(prepare, predict);

            // Enrich mappings are set up last, once both steps exist and are initialised; if that
            // fails, the pipeline is destroyed with its kernel.
            try {
                pipe.initEnrichMappings(config.enrichMapping, context);
            } catch (Throwable t) {
                pipe.destroy();
                throw t;
            }

            return pipe;
        }
    }

    public static class JavaFactory implements Factory {
        private final PredictionEndpointConfig config;
        private final ServiceGenContext context;
        /**
         * Supplied by the caller and not initialised here, so every pipeline from this factory
         * shares this one instance.
         */
        private final JavaPredictionStep predict;

        JavaFactory(PredictionEndpointConfig config, ServiceGenContext context, JavaPredictionStep predict){
            this.config = config;
            this.context = context;
            this.predict = predict;
        }

        public PredictionPipeline build() throws Exception {
            PreparationStep prepare = new PreparationStep(context.getModelFolder(config.modelId),
                                                          context.getConfig().userDefinedMeanings,
                                                          context.getVariablesContextOrNull());
            prepare.init();

            PredictionPipeline pipe = new PredictionPipeline(prepare, predict);
            pipe.initEnrichMappings(config.enrichMapping, context);
            return pipe;
        }
    }

    public static class MLFlowPyfuncFactory implements Factory {
        private final PredictionEndpointConfig config;
        private final ServiceGenContext context;

        MLFlowPyfuncFactory(PredictionEndpointConfig config, ServiceGenContext context){
            this.config = config;
            this.context = context;
        }

        public PredictionPipeline build() throws Exception {
            File modelFolder = context.getModelFolder(config.modelId);
            MLFlowPyfuncPredictionStep predict = new MLFlowPyfuncPredictionStep(config, context, modelFolder);
            predict.init();
            // Null preparation step: this pipeline only runs prediction.
            PredictionPipeline pipe = new PredictionPipeline(null, predict);
            try {
                pipe.initEnrichMappings(config.enrichMapping, context);
            } catch (Throwable t) {
                // A failure here tears down the already-initialised pyfunc step before rethrowing,
                // as in the Python factory.
                pipe.destroy();
                throw t;
            }
            return pipe;
        }
    }

}
