/*
 * Answers dataset lookup queries by passing the input rows through pooled pipelines of SQL
 * left-join enrichment steps and returning each enriched row as JSON. init must run before any
 * lookup: it builds a PipelinePool that calls back instantiatePipeline to create pipelines
 * configured from the lookup definitions. lookupSimple and lookupMulti turn their items into a
 * MemTable inside a PipelineMessage, and run borrows a pipeline, applies its enrichment steps,
 * builds one result per item, audits each one and returns the pipeline to the pool.
 */
package com.daltetra.lambda.endpoints.datasetlookup;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.APINodeMetrics;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.EndpointUtils;
import com.daltetra.lambda.endpoints.LambdaEndpointHandler;
import com.daltetra.lambda.endpoints.pool.PipelinePool;
import com.daltetra.lambda.endpoints.pool.PoolCallbacks;
import com.daltetra.lambda.endpoints.predict.SQLLeftJoinEnrichStep;
import com.daltetra.lambda.endpoints.predictcommon.PipelineMessage;
import com.daltetra.lambda.model.api.LookupModel;
import com.daltetra.lambda.model.api.ResponseElements;
import com.daltetra.lambda.model.serverconfig.DatasetsLookupEndpointConfig;
import com.daltetra.lambda.services.ServiceManager;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class DatasetsLookupEndpointHandler extends LambdaEndpointHandler<DatasetsLookupEndpointConfig> implements PoolCallbacks<DatasetsLookupPipeline> {

	private PipelinePool<DatasetsLookupPipeline> pool;

	public DatasetsLookupEndpointHandler(DatasetsLookupEndpointConfig config) throws IOException {
		super(config);
		SpringUtils.getInstance().autowire(this);
	}

	@Override
	public final void init(ServiceGenContext context) throws Exception {
		super.init(context);
		// The handler passes itself as the pool's callbacks, so the pool builds its pipelines
		// through instantiatePipeline.
		pool = new PipelinePool<>(this, context.getServiceId(), config.id, serverEndpointConfig.pool);
		pool.init();
	}

	@Override
	public synchronized void destroy() {
		logger.info("Destroy endpoint");
		pool.destroy();
	}

	@Override
	public DatasetsLookupPipeline instantiatePipeline() throws Exception {
		DatasetsLookupPipeline pipe = new DatasetsLookupPipeline();
		pipe.initEnrichMappings(config.lookups, context);
		return pipe;
	}

	/**
	 * Each item's data becomes one row; addDumbRowsIfEmpty keeps the table from having zero rows
	 * when no items are given.
	 */
	private MemTable tableFromItems(List<LookupModel.Item> items) {
		MemTable table = new MemTable();
		for (LookupModel.Item item : items) {
			table.addRowFromJsonObject(item.data);
		}
		table.addDumbRowsIfEmpty();
		return table;
	}

	public LookupModel.LookupResult lookupSimple(LookupModel.SingleLookupQuery query, ServiceManager.RefcountedEndpoint re) throws Exception {
		List<LookupModel.Item> items = new ArrayList<>();
		items.add(query);
		MemTable table = tableFromItems(items);

		PipelineMessage message = new PipelineMessage();
		message.itemsToPredict.add(null);
		message.table = table;
		// One null ignore reason per table row, placeholder row included, so every row starts out
		// not ignored.
		for (int i =0;i < table.rows.size(); i++) {
			message.prePredictIgnoreReasons.add(null);
		}
		return run(message, items, re);
	}

	public LookupModel.LookupResult lookupMulti(LookupModel.MultipleLookupQuery query, ServiceManager.RefcountedEndpoint re) throws Exception {
		MemTable table = tableFromItems(query.items);

		PipelineMessage message = new PipelineMessage();
		message.itemsToPredict.add(null);
		message.table = table;
		for (int i =0;i < table.rows.size(); i++) {
			message.prePredictIgnoreReasons.add(null);
		}
		return run(message, query.items, re);
	}

	private LookupModel.LookupResult run(PipelineMessage message, List<LookupModel.Item> lookupItems, ServiceManager.RefcountedEndpoint re) throws Exception {
		APINodeMetrics.endpointMeter(context.getServiceId(), config.id, "requests").mark();
		// The pipeline is borrowed before the try block and handed back in finally, whether the
		// lookup succeeds or throws.
		DatasetsLookupPipeline pipeline = pool.acquire();
		
		LookupModel.LookupResult result = new LookupModel.LookupResult();
		result.apiContext = newContext();
		
		try (DSSMetrics.TimeCtx tctx = APINodeMetrics.endpointTimeCtx(context.getServiceId(), config.id, "process")) {
			// Each enrichment step processes the shared message in list order before the results
			// are read from message.table.
			for (SQLLeftJoinEnrichStep step : pipeline.sqlEnrich) {
				step.process(message);
			}

			// Looping over lookupItems rather than table rows gives exactly one result per query
			// item.
			for (int i = 0; i < lookupItems.size(); i++) {
				LookupModel.LookupResponseItem responseItem = new LookupModel.LookupResponseItem();
				if (message.prePredictIgnoreReasons.get(i) != null) {
					responseItem.ignored = true;
					responseItem.ignoreReason = message.prePredictIgnoreReasons.get(i);
				} else {
					responseItem.data = new JsonObject();
					MemRow row = message.table.rows.get(i);
					for (Column mc : message.table.columns()) {
						// Numbers and booleans keep their JSON type; any other value is added as a
						// string, and a null value is added as JSON null.
						Object v = EndpointUtils.getSQLValue(row.get(mc), message.columnsSQLTypes.get(mc.getName()));
						if (v instanceof Number) {
							responseItem.data.addProperty(mc.getName(), (Number)v);
						} else if (v instanceof Boolean) {
							responseItem.data.addProperty(mc.getName(), (Boolean)v);
						} else {
							responseItem.data.addProperty(mc.getName(), (String)v);
						}
					}
				}
				result.results.add(responseItem);
			}
			// Audits pair results with input items by index; the placeholder row added for an
			// empty table has no result.
			for (int i =0; i < result.results.size(); ++i) {
				audit(re, lookupItems.get(i), result.results.get(i), result.apiContext, null);
			}

			return result;
		} catch (Exception exc) {
			audit(re, null, null, result.apiContext, exc);
			throw exc;
		} finally {
			pool.release(pipeline);
		}
	}

	@Override
	protected String getMessageType() {
		return "dataset-lookup-query";
	}

	@Override
	protected String getQueryType() {
		return "dataset-lookup";
	}
	
	/**
	 * Audit errors are only logged as warnings and never reach the caller; the output is built
	 * only when a response exists, and userContext is attached only when an input item exists.
	 */
	private void audit(ServiceManager.RefcountedEndpoint re, LookupModel.Item input, LookupModel.LookupResponseItem resp, ResponseElements.Context apiContext, Exception error) {
        try {
        	LambdaEndpointHandler.AuditResult output = resp != null ? createResult(JSON.toJsonObject(resp)) : null;
            Optional<AuditTrailService.EmittableAuditObj> geo = createEvent(re, logger, input != null ? input.data : null, output, error, null, JSON.json(apiContext));
            if (geo.isPresent()) {
            	if (input != null) {
            		geo.get().with("userContext", input.context);
            	}
                geo.get().emit();
            }
        } catch (Exception e) { 
            logger.warn("failed to log queries", e);
        }
	}

	private static DKULogger logger = DKULogger.getLogger("dku.lambda.custPredEPH");
}
