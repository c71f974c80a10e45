/*
 * Serves prompt queries for a lambda endpoint. init picks a pool of LLMPipeline instances: one
 * shared per LLM id for local HuggingFace models, otherwise one for this endpoint. The pool calls
 * back instantiatePipeline to build them. run expands the endpoint prompt against the JSON inputs
 * and runs it on an acquired pipeline. It then releases or destroys the pipeline, audits the query
 * and reports token usage. init must run before run or destroy, because both use the pool.
 */
package com.daltetra.lambda.endpoints.prompt;

import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.prompts.PromptExpander;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ComputeResourceUsageReportingService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.LambdaEndpointHandler;
import com.daltetra.lambda.endpoints.pool.IPipelinePool;
import com.daltetra.lambda.endpoints.pool.PipelinePool;
import com.daltetra.lambda.endpoints.pool.PoolCallbacks;
import com.daltetra.lambda.endpoints.pool.SharedLLMPipelinePoolsCache;
import com.daltetra.lambda.endpoints.pool.SharedPipelinePoolsCache;
import com.daltetra.lambda.model.serverconfig.PromptEndpointConfig;
import com.daltetra.lambda.services.ServiceManager;
import com.google.gson.JsonObject;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

public class PromptEndpointHandler extends LambdaEndpointHandler<PromptEndpointConfig> implements PoolCallbacks<LLMPipeline> {

	private final LLMStructuredRef llmRef;
	@Autowired
	private SharedLLMPipelinePoolsCache sharedLLMPipelinePoolsCache;

	private IPipelinePool<LLMPipeline> pool;
	private final PromptExpander promptExpander;

	public PromptEndpointHandler(PromptEndpointConfig config) {
		super(config);
		// Autowiring happens here because init later reads sharedLLMPipelinePoolsCache.
		SpringUtils.getInstance().autowire(this);
		this.llmRef = LLMStructuredRef.decodeId(config.llmId);
		this.promptExpander = new PromptExpander(llmRef, config.prompt, null);
	}

	@Override
	public synchronized void destroy() {
		logger.info("Destroy endpoint");
		// The pool is destroyed first. For a shared pool this handler is then removed as a
		// pipeline factory from the cache.
		pool.destroy();
		if (pool instanceof SharedPipelinePoolsCache.SinglePipelineSharedPool) {
			sharedLLMPipelinePoolsCache.unregisterPipelineFactory(this);
		}
	}

	@Override
	protected String getMessageType() {
		return "prompt-query";
	}

	@Override
	protected String getQueryType() {
		return "prompt";
	}

	@Override
	public void init(ServiceGenContext context) throws Exception {
		super.init(context);
		if (llmRef.type == LLMStructuredRef.LLMType.HUGGINGFACE_TRANSFORMER_LOCAL) {
			// local HuggingFace models use a pool shared per LLM id
			pool = sharedLLMPipelinePoolsCache.getPool(this, config.llmId);
		} else {
			pool = new PipelinePool<>(this, context.getServiceId(), config.id, serverEndpointConfig.pool);
		}
		pool.init();
	}

	public PromptEndpointResponse run(ServiceManager.RefcountedEndpoint re, JsonObject inputs) throws Exception {
		PromptEndpointResponse response = new PromptEndpointResponse(newContext());
		// Taken before acquire, so the wait timing covers the time blocked in the pool.
		long startN = System.nanoTime();
		LLMPipeline pipeline = pool.acquire();
		try {
			long acquiredN = System.nanoTime();
			MemTable table = tableFromItems(inputs);
			LLMClient.SingleCompletionQuery query;
			try {
				// tableFromItems builds the table from the single JSON input, and row 0 is
				// expanded into the query.
				query = promptExpander.expand(table, table.rows.get(0));
			} catch (RuntimeException e) {
				// An input error leaves the pipeline unused: it goes back to the pool.
				pool.release(pipeline);
				throw e;
			}
			long inferenceN = System.nanoTime();
			// Keeps the catch block from destroying the same pipeline a second time if
			// destroyOnError itself throws.
			boolean destroyedAfterError = false;
			try {
				response.result = pipeline.processAndValidateQuery(query, config.completionSettings.toFullSettings(), config.prompt.resultValidation);
				// LLM failures arrive here as an error flag, not an exception. Only a shared pool
				// destroys the pipeline on such an error, and other pools get it back through
				// release.
				if (response.result.error && pool instanceof SharedPipelinePoolsCache.SinglePipelineSharedPool) {
					// shared pool: the pipeline is destroyed on error
					destroyedAfterError = true;
					pool.destroyOnError(pipeline);
				} else {
					pool.release(pipeline);
				}
			} catch (Throwable t) {
				if (!destroyedAfterError) {
					// if not already destroyed
					pool.destroyOnError(pipeline);
				}
				throw t;
			}
			// Nanoseconds are divided by 1000 to give microseconds, for example 2,500,000 ns
			// becomes 2500. The span also includes releasing or destroying the pipeline.
			response.timing.inference = (System.nanoTime() - inferenceN) / 1000;
			response.timing.wait = (acquiredN - startN) / 1000;
			logQuery(re, response, inputs, null);
			reportCRU(response);
			return response;
		} catch (Exception e) {
			logQuery(re, response, inputs, e);
			throw e;
		}
	}

	/**
	 * Audit failures are only logged as a warning, so auditing never fails a query. Output is null
	 * when no result was produced.
	 */
	private void logQuery(ServiceManager.RefcountedEndpoint re, PromptEndpointResponse response, JsonObject input, Exception error) {
		try {
			LambdaEndpointHandler.AuditResult output = response.result != null ? createResult(JSON.toJsonObject(response.result)) : null;
			Optional<AuditTrailService.EmittableAuditObj> geo = createEvent(re, logger, input, output, error, null, JSON.json(response.apiContext));
			if (geo.isPresent()) {
				geo.get().emit();
			}
		} catch (Exception e) {
			logger.warn("failed to log queries", e);
		}
	}

	private void reportCRU(PromptEndpointResponse response) {
		ComputeResourceUsageReportingService cruReportingService = SpringUtils.getBean(ComputeResourceUsageReportingService.class);
		ComputeResourceUsage cru = new ComputeResourceUsage();
		// Usage is keyed by the connection, LLM type and LLM id of this endpoint's model.
		cru.setupLLMUsage(ComputeResourceUsage.LLMUsageType.COMPLETION, llmRef.connection, llmRef.type.toString(), llmRef.id);
		cru.llmUsage.incrementTotalCompletionTokens(response.result.completionTokens);
		cru.llmUsage.incrementEstimatedCostUSD(response.result.estimatedCost);
		cru.llmUsage.incrementTotalPromptTokens(response.result.promptTokens);
		cruReportingService.reportComplete(cru);
	}

	private MemTable tableFromItems(JsonObject input) {
		MemTable table = new MemTable();
		table.addRowFromJsonObject(input);
		table.addDumbRowsIfEmpty();
		return table;
	}

	@Override
	public LLMPipeline instantiatePipeline() throws Exception {
		return new LLMPipeline(llmRef, this.context, this.config);
	}

	private static final DKULogger logger = DKULogger.getLogger("dku.lambda.endpoints.prompt");

}
