/*
 * Serves one prediction endpoint. At init it picks a pipeline factory from the saved model type: a
 * Java step when allowed and the model folder supports it, an MLflow step for external MLflow
 * models, and a Python step otherwise. Agent and LLM model types are rejected. Each request
 * borrows a pipeline from the pool and runs SQL enrichment, then the optional preparation and then
 * prediction. After that it returns the pipeline, fills in per-stage timings and attaches
 * saved-model audit data. A failure before the pipeline is returned destroys the pipeline instead
 * of pooling it.
 */
package com.daltetra.lambda.endpoints.predict;

import com.codahale.metrics.Timer;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.lambda.APINodeMetrics;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.predictcommon.PipelineMessage;
import com.daltetra.lambda.endpoints.predictcommon.PredictionEndpointHandlerBase;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.serverconfig.BundledSMVersion;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfig;
import com.daltetra.scoring.builders.Build;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.apache.log4j.Logger;

public class PredictionEndpointHandler extends PredictionEndpointHandlerBase<PredictionEndpointConfig, PredictionPipeline>{
    public PredictionEndpointHandler(PredictionEndpointConfig config) {
        super(config);
        // Autowiring runs in the constructor, so injected dependencies are in place before _init
        // is called.
        SpringUtils.getInstance().autowire(this);
    }

    private Timer prepareTimer;
    private PredictionPipeline.Factory pipelineFactory;
    private BundledSMVersion savedModel;

    @Override
    public void _init(ServiceGenContext context) throws Exception {
        // Timer for the preparation stage only; enrichment and prediction use the timers the base
        // class provides.
        prepareTimer = APINodeMetrics.endpointTimer(context.getServiceId(), config.id, "prepare");
        savedModel = context.getModelConfig(config.modelId);

        File modelFolder = context.getModelFolder(config.modelId);

        switch (config.savedModelType.savedModelHandlingType) {
            case INTERNAL:
                if (config.useJava) {
                    // Needs both useJava and a folder that passes checkJavaCompatibility. If the
                    // check fails, an error is logged and the Python factory below is used
                    // instead.
                    if (checkJavaCompatibility(modelFolder)) {
                        logger.info("Found java compatible model, loading it up.");
                        JavaPredictionStep predict = new JavaPredictionStep(modelFolder);
                        pipelineFactory = new PredictionPipeline.JavaFactory(config, context, predict);
                        // The early return skips the Python factory assignment that follows the
                        // if/else.
                        return;
                    } else {
                        logger.error("Failed to read a java pipeline, falling back to a python pipeline.");
                    }
                } else {
                    logger.info("Creating a python kernel factory.");
                }
                pipelineFactory = new PredictionPipeline.PythonFactory(config, context);
                break;
            case EXTERNAL_MLFLOW:
                pipelineFactory = new PredictionPipeline.MLFlowPyfuncFactory(config, context);
                break;
			// These model types have no factory here, so _init fails with IllegalArgumentException
			// and the endpoint is not set up.
			case PYTHON_AGENT:
			case PLUGIN_AGENT:
			case TOOLS_USING_AGENT:
				throw new IllegalArgumentException("Agents are not supported in API node");
			case LLM_GENERIC:
				throw new IllegalArgumentException("Fine tuned LLMs are not supported in API node");
        }
    }

    /**
     * Returns true only when both pipeline files exist and their metadata reports itself valid. An
     * IOException while reading it is logged as a warning and counts as incompatible rather than
     * failing init.
     */
    private boolean checkJavaCompatibility(File modelFolder) {
        if (new File(modelFolder, "dss_pipeline_meta.json").exists() && new File(modelFolder, "dss_pipeline_model.gz").exists()) {
            try {
                URL modelURL = modelFolder.toURI().toURL();
                Build.DssPipelineMeta pipelineMeta = Build.pipelineMeta(modelURL);
                if (!pipelineMeta.isValid) {
                    return false;
                }
            } catch (IOException e) {
                logger.warn("Failed to read java pipeline", e);
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public PredictionPipeline instantiatePipeline() throws Exception {
        // Each call builds a new pipeline from the factory chosen in _init, so _init must complete
        // first.
        return pipelineFactory.build();
    }

    @Override
    protected EnrichedPredictionResponse predict(long startTimeN, PipelineMessage pm) throws Exception {
        requestsMeter.mark();

        long preprocessedN = System.nanoTime();
        // Any Throwable before the release destroys this pipeline rather than returning it, so a
        // pipeline in a bad state never goes back into the pool.
        PredictionPipeline pipeline = pool.acquire();
        boolean released = false;
        try {
            // Measured after acquire returns, so time spent waiting for a free pipeline shows up
            // as the wait stage.
            long acquiredN = System.nanoTime();

            try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx(enrichTimer)) {
                for (SQLLeftJoinEnrichStep step : pipeline.sqlEnrich) {
                    step.process(pm);
                }
            }

            // Collected after enrichment and before preparation, so it reflects the enriched rows
            // as they stood before any script changed them.
            List<JsonObject> postEnrich = collectPostEnrichDataIfNeeded(pm, config.auditPostEnrichData, config.returnPostEnrichData);

            long enrichedN = System.nanoTime();

            if (pipeline.prepare != null) {
                try (DSSMetrics.TimeCtx tctx2 = DSSMetrics.timeCtx(prepareTimer)) {
                    pipeline.prepare.process(pm.table);
                }
            }

            long preparedN = System.nanoTime();

            int i = 0;
            // i follows row order, so rows that the preparation step marked deleted get their
            // ignore reason at the same index. This needs prePredictIgnoreReasons to already hold
            // one entry per row, because set cannot grow the list.
            for (MemRow row : pm.table.rows) {
                if (row.isDeleted()) {
                    pm.prePredictIgnoreReasons.set(i, PredictionResponse.IgnoreReason.IGNORED_BY_SCRIPT);
                }
                i++;
            }

            PredictionResponse ret;
            try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx(predictTimer)) {
                ret = pipeline.predict.process(pm);
            }

            long predictedN = System.nanoTime();

            // The pipeline is released before the post-processing work, which then leaves it in
            // the pool even if it throws.
            released = true;
            pool.release(pipeline);
            long finishedN = System.nanoTime();

            // Nanosecond differences divided by 1000 give microseconds. For example, 2,500,000 ns
            // between start and preprocessing is stored as 2500.
            ret.timing.preProcessing  = ((preprocessedN - startTimeN)/1000);
            ret.timing.wait           = ((acquiredN     - preprocessedN)/1000);
            ret.timing.enrich         = ((enrichedN     - acquiredN)/1000);
            ret.timing.preparation    = ((preparedN     - enrichedN)/1000);
            ret.timing.prediction     = ((predictedN    - preparedN)/1000);
            ret.timing.postProcessing = ((finishedN     - predictedN)/1000);

            enrichPredictionResponseWithPostEnrichData(ret, postEnrich, config.auditPostEnrichData, config.returnPostEnrichData);

            EnrichedPredictionResponse epr = new EnrichedPredictionResponse();

            // When originalProjectKey is null, the savedModel element is still added, but as an
            // empty object.
            if (savedModel != null) {
                JsonObject savedModelObj = new JsonObject();
                if (savedModel.originalProjectKey != null) {
                    savedModelObj.addProperty("projectKey", savedModel.originalProjectKey);
                    savedModelObj.addProperty("savedModelId", savedModel.originalSavedModelId);
                    savedModelObj.addProperty("modelVersion", savedModel.originalSavedModelVersion);
                    FullModelId fmi = new FullModelId(savedModel.originalProjectKey, savedModel.originalSavedModelId, savedModel.originalSavedModelVersion);
                    savedModelObj.addProperty("fullModelId", fmi.toString());
                }
                epr.globalAdditionalAuditElements.add("savedModel", savedModelObj);
            }

            successRequestMeter.mark();

            epr.response = ret;
            return epr;
        } catch (Throwable t) {
            // After release the pipeline belongs to the pool again, so only a pipeline that was
            // never returned is destroyed.
            if (!released) {
                pool.destroyOnError(pipeline);
            }
            throw t;
        }
    }

    private static Logger logger = Logger.getLogger("dku.lambda.prediction.handler");

}
