/*
 * Common request path for prediction endpoints. The predict and forecast entry points turn query
 * items into an in-memory table and a PipelineMessage. predictAndLog then runs the subclass's
 * predict under the total timer and emits one audit event per result, or a single event on
 * failure. init builds the pool, meters and logger suffix, runs the _init hook, and starts the
 * pool last. The post-enrich helpers let a subclass copy each row's enriched features into the
 * response, the audit trail, or both.
 */
package com.daltetra.lambda.endpoints.predictcommon;

import com.codahale.metrics.Meter;
import com.codahale.metrics.Timer;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.APINodeMetrics;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.LambdaEndpointHandler;
import com.daltetra.lambda.endpoints.pool.PipelinePool;
import com.daltetra.lambda.endpoints.pool.PoolCallbacks;
import com.daltetra.lambda.model.api.ExplanationsQuery;
import com.daltetra.lambda.model.api.ForecastQuery;
import com.daltetra.lambda.model.api.MultiplePredictionQuery;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.api.ResponseElements;
import com.daltetra.lambda.model.api.SinglePredictionQuery;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
import com.daltetra.lambda.services.ServiceManager;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class PredictionEndpointHandlerBase<C extends LambdaEndpointConfig, P extends PoolablePipelineWithEnrich> extends LambdaEndpointHandler<C>
        implements PoolCallbacks<P> {

    protected String loggerSuffix;
    protected PipelinePool<P> pool;
    protected Meter requestsMeter;
    protected Meter successRequestMeter;
    protected Timer enrichTimer;
    protected Timer predictTimer;
    protected Timer totalTimer;
    protected boolean demoMode;
    protected boolean destroying = false;

    public PredictionEndpointHandlerBase(C config) {
        super(config);
    }

    @Override
    public final void init(ServiceGenContext context) throws Exception {
        super.init(context);

        // This check only runs when JVM assertions are enabled.
        assert lmContext != null;
        // The handler passes itself as the pool's callbacks, so instantiatePipeline below is what
        // the pool uses.
        this.pool = new PipelinePool<>(this, context.getServiceId(), config.id, serverEndpointConfig.pool);
        this.demoMode = lmContext.isDemoMode();

        loggerSuffix = " (" + context.getServiceId() + "/" + config.id + ")";
        requestsMeter = APINodeMetrics.endpointMeter(context.getServiceId(), config.id, "requests");
        successRequestMeter = APINodeMetrics.endpointMeter(context.getServiceId(), config.id, "successRequests");
        enrichTimer = APINodeMetrics.endpointTimer(context.getServiceId(), config.id, "enrich");
        predictTimer = APINodeMetrics.endpointTimer(context.getServiceId(), config.id, "predict");
        totalTimer = APINodeMetrics.endpointTimer(context.getServiceId(), config.id, "totalProcessing");

        _init(context);

        pool.init();
    }

    protected void _init(ServiceGenContext context) throws Exception {

    }

    @Override
    public synchronized void destroy() {
        logger.info("Destroy endpoint" + loggerSuffix);
        pool.destroy();
    }

    @Override
    public abstract P instantiatePipeline() throws Exception;

    /**
     * For predict and multiple-predict calls, the returned results must align index by index with
     * pipelineMessage.itemsToPredict, because predictAndLog reads items by the result index.
     */
    protected abstract EnrichedPredictionResponse predict(long startTimeN, PipelineMessage pipelineMessage) throws Exception;


    /**
     * Counts every call over the handler's lifetime, including calls that later fail. It is atomic
     * because requests may run concurrently.
     */
    private AtomicInteger totalNbQueries  = new AtomicInteger();
    /**
     * globalAdditionalAuditElements are merged into every per-result audit event of the batch.
     */
    public static class EnrichedPredictionResponse {
        public PredictionResponse response;
        public JsonObject globalAdditionalAuditElements = new JsonObject();
    }

    private PredictionResponse predictAndLog(long startTimeN, ServiceManager.RefcountedEndpoint re, PipelineMessage pipelineMessage, boolean isForecast) throws Exception {
        // The counter grows even outside demo mode. In demo mode the 21st call and every later
        // call throw before any prediction runs.
        if (totalNbQueries.incrementAndGet() > 20 && demoMode) {
            throw new SecurityException("Your license does not cover usage of the API node. Please contact Daltetra");
        }

        EnrichedPredictionResponse eresp = null;
        // The context is created outside the try block so that both the success and the failure
        // audits can carry it.
        ResponseElements.Context apiContext = newContext();
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx(totalTimer)){
            eresp = predict(startTimeN, pipelineMessage);

            PredictionResponse resp = eresp.response;
            resp.apiContext = apiContext;

            for (int i = 0; i < resp.results.size(); i++) {
                PredictionResponse.PredictionResponseItem result = resp.results.get(i);
                JsonObject input = null;
                MultiplePredictionQuery.Item item = null;
                // Forecast results have no matching query item, so they are audited with null
                // input and null item.
                if (!isForecast) {
                    item = pipelineMessage.itemsToPredict.get(i);
                    input = item.features;
                }
                audit(re, eresp, input, result, i, item /* item have a userContext field, no need to audit it at the top level */, apiContext, null);
            }

            return resp;
        } catch (Exception exc) {
            // One failure event is emitted, and then the original exception is rethrown. audit
            // never throws, so it cannot hide that exception.
            audit(re, null, null, null, 0, null, apiContext, exc);
            throw exc;
        }
    }

    /**
     * Builds an event through the inherited createEvent and emits it only when one is returned.
     * Any error is caught and logged, so auditing never fails a request.
     */
    private void audit(ServiceManager.RefcountedEndpoint re, EnrichedPredictionResponse resp, JsonObject input, PredictionResponse.PredictionResponseItem itemResp, int idx, MultiplePredictionQuery.Item item, ResponseElements.Context apiContext, Exception error) {
        try {
            // Round-trips the item through JSON text to get a JsonObject for createResult.
            AuditResult output = itemResp != null ? createResult(JSON.parse(JSON.json(itemResp), JsonObject.class)) : null;
            String timing = resp != null && resp.response != null ? JSON.json(resp.response.timing) : null;
            Optional<AuditTrailService.EmittableAuditObj> geo = createEvent(re, logger, input, output, error, timing,  JSON.json(apiContext));
            if (geo.isPresent()) {
                AuditTrailService.EmittableAuditObj geoObj = geo.get();

                if (resp != null && resp.response != null) {
                    geoObj.with("batchSize", "" + resp.response.results.size());
                }
                if (resp != null) {
                    // Batch-wide extras are added before the per-item extras below.
                    geoObj.with("batchIdx", "" + idx).withAll(resp.globalAdditionalAuditElements);
                }
                if (item != null) {
                    geoObj.with("userContext", item.context);
                }

                if (itemResp != null) {
                    geoObj.withAll(itemResp.additionalAuditElements);
                }
                geoObj.emit();

            }
        } catch (Exception e) {
            logger.warn("failed to log queries", e);
        }
    }

    @Override
    protected String getMessageType(){
        return "prediction-query";
    }

    @Override
    protected String getQueryType(){
        return "prediction";
    }

    @Override
    protected String getInputPropertyName(){
        return "features";
    }

    /**
     * The single query is itself used as the only item, so result 0 is audited against it.
     */
    public PredictionResponse predict(long startTimeN, ServiceManager.RefcountedEndpoint re, SinglePredictionQuery query, QueryAPIKey apiKey) throws Exception {
        MemTable table = tableFromItems(Lists.newArrayList(query));
        PipelineMessage message = new PipelineMessage();
        message.apiKey = apiKey;
        message.itemsToPredict.add(query);
        message.table = table;
        message.explanations = getExplanationsParams(query.explanations);
        message.pyPredictionAdvancedOptions = query.pyPredictionAdvancedOptions;
        // Adds one null entry per table row, which marks every row for prediction until a later
        // step records a reason.
        for (int i = 0; i < table.rows.size(); i++) {
            message.prePredictIgnoreReasons.add(null); // not ignoring
        }
        return predictAndLog(startTimeN, re, message, false);
    }

    public PredictionResponse predict(long startTimeN, ServiceManager.RefcountedEndpoint re, MultiplePredictionQuery query, QueryAPIKey apiKey) throws Exception {
        MemTable table = tableFromItems(query.items);
        PipelineMessage message = new PipelineMessage();
        message.apiKey = apiKey;
        message.itemsToPredict.addAll(query.items);
        message.table = table;
        message.explanations = getExplanationsParams(query.explanations);
        message.pyPredictionAdvancedOptions = query.pyPredictionAdvancedOptions;
        for (int i = 0; i < table.rows.size(); i++) {
            message.prePredictIgnoreReasons.add(null); // not ignoring
        }
        return predictAndLog(startTimeN, re, message, false);
    }

    /**
     * Forecasts never set explanations, so toRecords sends none and their results are audited
     * without inputs.
     */
    public PredictionResponse forecast(long startTimeN, ServiceManager.RefcountedEndpoint re, ForecastQuery query, QueryAPIKey apiKey) throws Exception {
        MemTable table = tableFromItemsToForecast(query.items);
        PipelineMessage message = new PipelineMessage();
        message.apiKey = apiKey;
        message.itemsToForecast.addAll(query.items);
        message.table = table;
        message.pyPredictionAdvancedOptions = query.pyPredictionAdvancedOptions;
        for (int i = 0; i < table.rows.size(); i++) {
            message.prePredictIgnoreReasons.add(null); // not ignoring
        }
        return predictAndLog(startTimeN, re, message, true);
    }

    /**
     * Returns null unless the config is a PredictionEndpointConfig. Example: a config with
     * outputExplanations set and a null query yields a new query with enabled=true and the method,
     * count and Monte Carlo steps copied from the config. When neither side enables explanations,
     * a non-null query is still returned unchanged.
     */
    private ExplanationsQuery getExplanationsParams(ExplanationsQuery explanationsQuery) {
        if (config instanceof PredictionEndpointConfig) {
            PredictionEndpointConfig predictionEndpointConfig = (PredictionEndpointConfig) config;
            ExplanationsQuery resolvedQuery = explanationsQuery != null ? explanationsQuery : new ExplanationsQuery();
            // Only an explicit request fails with Java scoring. Config-level outputExplanations
            // with useJava does not throw here.
            if (predictionEndpointConfig.useJava && Boolean.TRUE.equals(resolvedQuery.enabled)) {
                throw new IllegalArgumentException("Explanations are not compatible with java scoring");
            }
            if (predictionEndpointConfig.outputExplanations || Boolean.TRUE.equals(resolvedQuery.enabled)) {
                // Only null fields are filled, so values sent in the query override config
                // defaults. An explicit enabled=false stays false even when the config outputs
                // explanations.
                if (resolvedQuery.enabled == null) {
                    resolvedQuery.enabled = true;
                }
                if (resolvedQuery.method == null) {
                    resolvedQuery.method = predictionEndpointConfig.individualExplanationParams.method;
                }
                if (resolvedQuery.nExplanations == null) {
                    resolvedQuery.nExplanations = predictionEndpointConfig.individualExplanationParams.nbExplanations;
                }
                if (resolvedQuery.nMonteCarloSteps == null) {
                    resolvedQuery.nMonteCarloSteps = predictionEndpointConfig.individualExplanationParams.shapleyBackgroundSize;
                }
            }
            return resolvedQuery;
        }
        return null;
    }

    private MemTable tableFromItems(List<MultiplePredictionQuery.Item> queryItems) {
        MemTable table = new MemTable();
        // Rows are added in item order, so table row i corresponds to item i.
        for (MultiplePredictionQuery.Item item : queryItems) {
            table.addRowFromJsonObject(item.features);
        }
        table.addDumbRowsIfEmpty();
        return table;
    }

    private MemTable tableFromItemsToForecast(List<JsonObject> queryItems) {
        MemTable table = new MemTable();
        for (JsonObject item : queryItems) {
            table.addRowFromJsonObject(item);
        }
        table.addDumbRowsIfEmpty();
        return table;
    }

    /**
     * Returns null when neither flag is set. Otherwise it returns one entry per item: null for
     * ignored items, and otherwise every table column of row i, so it must run after enrichment
     * has filled the table.
     */
    protected List<JsonObject> collectPostEnrichDataIfNeeded(PipelineMessage pm, boolean auditIt, boolean returnIt) {
        List<JsonObject> postEnrich = null;
        if (auditIt || returnIt) {
            postEnrich = new ArrayList<>();
            for (int i = 0; i < pm.itemsToPredict.size(); i++) {
                if (pm.prePredictIgnoreReasons.get(i) != null) {
                    // ignored
                    postEnrich.add(null);
                } else {
                    JsonObject postEnrichI = new JsonObject();
                    Row r = pm.table.rows.get(i);
                    for (Column col: pm.table.columns()) {
                        postEnrichI.addProperty(col.getName(), r.get(col));
                    }
                    postEnrich.add(postEnrichI);
                }
            }
        }
        return postEnrich;
    }

    /**
     * postEnrich must come from collectPostEnrichDataIfNeeded with the same flags, so it is
     * non-null here and sized like the results. The audit copy reaches the event through
     * additionalAuditElements in audit.
     */
    protected void enrichPredictionResponseWithPostEnrichData(PredictionResponse resp, List<JsonObject> postEnrich, boolean auditIt, boolean returnIt) {
        if (!returnIt && !auditIt) {
            return;
        }

        assert (resp.results.size() == postEnrich.size());
        for (int i = 0; i < resp.results.size(); i++) {
            if (returnIt) {
                resp.results.get(i).postEnrich = postEnrich.get(i);
            }
            if (auditIt) resp.results.get(i).additionalAuditElements.add("postEnrich", postEnrich.get(i));
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.lambda.prediction.handler");

}
