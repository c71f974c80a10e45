/*
 * Wraps one LLM client so that an endpoint pool can hold it as a pipeline. The constructor builds
 * either a local HuggingFace client and starts its Python kernel right away, or a remote client
 * from the factory, in both cases under a "none" auth context. processAndValidateQuery sends one
 * completion query as a single-item batch and turns success or exception into a prompt response,
 * and destroy closes the client.
 */
package com.daltetra.lambda.endpoints.prompt;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.HuggingFaceLocalConnection;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.local.HuggingFaceKernelClient;
import com.daltetra.dip.llm.local.HuggingFaceLocalClient;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMClientFactory;
import com.daltetra.dip.llm.promptstudio.PromptResponse;
import com.daltetra.dip.llm.promptstudio.PromptStudio;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.pool.PoolablePipeline;
import com.daltetra.lambda.model.serverconfig.PromptEndpointConfig;

import java.util.Collections;
import java.util.List;

public class LLMPipeline implements PoolablePipeline {

	private final LLMClient llmClient;

	public LLMPipeline(LLMStructuredRef llmRef, ServiceGenContext ctx, PromptEndpointConfig config) throws Exception {
		DSSAuthCtx authCtx = DSSAuthCtx.newNone();
		if (llmRef.type == LLMStructuredRef.LLMType.HUGGINGFACE_TRANSFORMER_LOCAL) {
			LambdaHuggingFaceKernelBuilder kernelBuilder = new LambdaHuggingFaceKernelBuilder(ctx, config.id);
			HuggingFaceLocalConnection connection = (HuggingFaceLocalConnection) SpringUtils.getBean(ConnectionsDAO.class)
					.getMandatoryConnection(authCtx, llmRef.connection);
			// The connection is decrypted before it is passed to the kernel start command and the
			// client built below.
			connection.ensureDecrypted();
			HuggingFaceLocalConnection.HFLocalModel model = (HuggingFaceLocalConnection.HFLocalModel) connection.getLLMModel(llmRef).getModel();

			// The batch size comes from the model and its inferred query type, and image support
			// comes from the model's declared capabilities.
			HuggingFaceKernelClient.StartCommand sc = new HuggingFaceKernelClient.StartCommand(null, null, null, model.handlingMode, connection, model.inferenceSettings,
					HuggingFaceLocalClient.getBatchSize(model, AbstractLLMConnection.inferQueryType(model)), model.getModelCapabilities().supportsImageInputs);
			sc.setHuggingFaceModelInfo(model.huggingFaceId);
			// The kernel is started inside the constructor, so a pooled pipeline is ready for
			// queries, and a startup failure is thrown out of the constructor to the pool.
			this.llmClient = new HuggingFaceLocalClient(authCtx, null, connection.getLLMModel(llmRef), kernelBuilder, sc);
			((HuggingFaceLocalClient) this.llmClient).startKernel();
		} else {
			this.llmClient = LLMClientFactory.getRemoteClient(authCtx, llmRef);
		}
	}

	@Override
	public void destroy() {
		try {
			// A failure to close is logged and swallowed, so destroy does not throw because of
			// close.
			llmClient.close();
		} catch (Exception e) {
			logger.error("Couldn't close LLM Client: " + e);
		}
	}

	/**
	 * Takes an already built client and starts no kernel.
	 */
	protected LLMPipeline(LLMClient llmClient) {
		this.llmClient = llmClient;
	}

	public PromptResponse.SingleInputPromptResponse processAndValidateQuery(LLMClient.SingleCompletionQuery query, LLMClient.CompletionSettings completionSettings, PromptStudio.ResultValidation resultValidation) {
		LLMClient.SimpleCompletionResponseOrError responseOrError;
		try {
			// The query goes through the batch API as a one-element list. An empty result list
			// becomes a null response that is still handed to fromSuccess.
			List<LLMClient.SimpleCompletionResponse> responseList = llmClient.completeBatch(Collections.singletonList(query), completionSettings);
			LLMClient.SimpleCompletionResponse resp;
			if (responseList.size() == 0) {
				resp = null;
			} else {
				resp = responseList.get(0);
			}
			responseOrError = LLMClient.SimpleCompletionResponseOrError.fromSuccess(resp);
		} catch (Exception e) {
			responseOrError = LLMClient.SimpleCompletionResponseOrError.fromError(e);
		}
		PromptResponse.SingleInputPromptResponse sipr = new PromptResponse.SingleInputPromptResponse();
		if (responseOrError.ok) {
			sipr.rawLLMOutput = responseOrError.text;
			sipr.promptTokens = responseOrError.promptTokens;
			sipr.completionTokens = responseOrError.completionTokens;
			sipr.totalTokens = responseOrError.totalTokens;
			sipr.tokenCountsAreEstimated = responseOrError.tokenCountsAreEstimated;
			sipr.estimatedCost = responseOrError.estimatedCost;
			sipr.sources = responseOrError.sources;
			sipr.additionalInformation = responseOrError.additionalInformation;

			sipr.error = false;
			// Validation runs only on the success path. On error the output and token fields are
			// left unset and only llmError is filled.
			sipr.validate(resultValidation);
		} else {
			sipr.error = true;
			sipr.llmError = responseOrError.errorMessage;
		}
		return sipr;
	}

	private static final DKULogger logger = DKULogger.getLogger("dku.lambda.endpoints.prompt");
}
