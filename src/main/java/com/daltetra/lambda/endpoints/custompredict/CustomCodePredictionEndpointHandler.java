/*
 * Serves one prediction request for an endpoint backed by user code. It borrows a pipeline from
 * the pool and runs each SQL left-join enrichment step on the message. It then hands the enriched
 * message to the subclass's predictStep, returns the pipeline and stamps per-phase timings on the
 * response. Subclasses supply instantiatePipeline and predictStep, while the pool, meters, timers
 * and config come from the base class. A pipeline that fails before release is destroyed instead
 * of returned.
 */
package com.daltetra.lambda.endpoints.custompredict;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.lambda.endpoints.predict.SQLLeftJoinEnrichStep;
import com.daltetra.lambda.endpoints.predictcommon.PipelineMessage;
import com.daltetra.lambda.endpoints.predictcommon.PoolablePipelineWithEnrich;
import com.daltetra.lambda.endpoints.predictcommon.PredictionEndpointHandlerBase;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfigBase;
import com.google.gson.JsonObject;

import java.util.List;

import org.apache.log4j.Logger;

public abstract class CustomCodePredictionEndpointHandler<PEC extends PredictionEndpointConfigBase,PP extends PoolablePipelineWithEnrich>
    extends PredictionEndpointHandlerBase<PEC, PP> {

    public CustomCodePredictionEndpointHandler(PEC config) {
        super(config);
    }

    @Override
    public abstract PP instantiatePipeline() throws Exception;
    
    protected abstract PredictionResponse predictStep(PP pipeline, PipelineMessage pm) throws Exception;
    
    @Override
    protected EnrichedPredictionResponse predict(long t0, PipelineMessage pm) throws Exception {
        requestsMeter.mark();
        long t1 = System.nanoTime();
        
        logger.info("Predict on CPEH" + loggerSuffix);

        // Acquired outside the try, so a failure here leaves nothing to destroy; t2 - t1 below
        // therefore measures the wait for a free pipeline.
        PP pipeline = pool.acquire();
        boolean released = false;
        try {
            long t2 = System.nanoTime();
            
            // ENRICH
            try(DSSMetrics.TimeCtx ctx = DSSMetrics.timeCtx(enrichTimer)) {
                // Each step is applied to pm in list order, before the snapshot and the
                // prediction.
                for(SQLLeftJoinEnrichStep step: pipeline.sqlEnrich) {
                    step.process(pm);
                }
            }
            
            // Snapshot the data in its state "just before predicting"
            List<JsonObject> postEnrich = collectPostEnrichDataIfNeeded(pm, config.auditPostEnrichData, config.returnPostEnrichData);
            
            long t3 = System.nanoTime();
            
            // PREDICT
            PredictionResponse ret;
            try(DSSMetrics.TimeCtx ctx = DSSMetrics.timeCtx(predictTimer)) {
                ret = predictStep(pipeline, pm);
            }
            long t4 = System.nanoTime();
            
            released = true;
            pool.release(pipeline);
            long t5 = System.nanoTime();

            // Each delta is System.nanoTime nanoseconds divided by 1000, giving microseconds, so
            // 2,500,000 ns becomes 2500; t0 must come from the same clock.
            ret.timing.preProcessing = (t1 - t0) / 1000;
            ret.timing.wait = (t2 - t1) / 1000;
            ret.timing.enrich = (t3 - t2) / 1000;
            ret.timing.prediction = (t4 - t3) / 1000;
            ret.timing.postProcessing = (t5 - t4) / 1000;
            
            // This runs after t5 is taken, so it falls outside every recorded phase.
            enrichPredictionResponseWithPostEnrichData(ret, postEnrich, config.auditPostEnrichData, config.returnPostEnrichData);
            
            EnrichedPredictionResponse epr = new EnrichedPredictionResponse();
            successRequestMeter.mark();
            epr.response = ret;
            return epr;
        } catch (Throwable t) {
            // A pipeline that threw is destroyed rather than returned, since its kernel state is
            // unknown. One already released is back in the pool and is left there.
            if (!released) {
                pool.destroyOnError(pipeline);
            }
            throw t;
        }
    }
    private static Logger logger = Logger.getLogger("dku.lambda.custPredEPH");

}
