/*
 * Runs completions against a local HuggingFace model through its own kernel. startKernel has the
 * builder start a kernel that loads the start command's model. completeBatch cuts the queries into
 * chunks of the start command's batch size and sends them to the kernel one chunk after another.
 * startKernel must run before completeBatch, since kernelClient stays null until then. close kills
 * the kernel and can safely be called again.
 */
package com.daltetra.dip.llm.local;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.HuggingFaceLocalConnection;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** A local HuggingFace model, run by its own kernel from startKernel until close. */
public class HuggingFaceLocalClient implements LLMClient {
    private final DSSAuthCtx authCtx;
    private final String projectKey;
    private final EnrichedLLMStructuredRef llmRef;
    private final AbstractHuggingFaceKernelBuilder kernelBuilder;
    private final HuggingFaceKernelClient.StartCommand startCommand;
    private HuggingFaceKernelClient kernelClient;

    public HuggingFaceLocalClient(DSSAuthCtx authCtx, String projectKey, EnrichedLLMStructuredRef llmRef,
                                  AbstractHuggingFaceKernelBuilder kernelBuilder, HuggingFaceKernelClient.StartCommand startCommand) {
        this.authCtx = authCtx;
        this.projectKey = projectKey;
        this.llmRef = llmRef;
        this.kernelBuilder = kernelBuilder;
        this.startCommand = startCommand;
    }

    /** Completion is the only query type. */
    public static int getBatchSize(HuggingFaceLocalConnection.HFLocalModel model, AbstractLLMConnection.QueryType queryType) {
        // Sizes of zero or below become 1, for example 0 gives 1; queryType does not change the
        // result.
        return Math.max(1, model.inferenceSettings.batchSize);
    }

    public void startKernel() throws Exception {
        logger.info("Starting the kernel of LLM " + llmRef.id);
        // If the start fails, this throws and kernelClient keeps its old value; buildAndStart has
        // already closed the half-started kernel.
        kernelClient = kernelBuilder.buildAndStart(authCtx, projectKey, startCommand);
    }

    @Override
    public List<SimpleCompletionResponse> completeBatch(List<SingleCompletionQuery> queries, CompletionSettings settings) throws IOException {
        List<SimpleCompletionResponse> ret = new ArrayList<>(queries.size());
        // With 5 queries and batchSize 2, the chunks [0,2), [2,4) and [4,5) go out in turn and
        // their responses are joined in query order. An empty list returns empty without
        // contacting the kernel.
        for (int i = 0; i < queries.size(); i += startCommand.batchSize) {
            ret.addAll(kernelClient.complete(queries.subList(i, Math.min(queries.size(), i + startCommand.batchSize)), settings));
        }
        return ret;
    }

    @Override
    public void close() {
        if (kernelClient != null) {
            logger.info("Stopping the kernel of LLM " + llmRef.id);
            kernelClient.close();
            // Cleared so that a second close does nothing.
            kernelClient = null;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.huggingface");
}
