package com.daltetra.dip.llm.local;

import com.daltetra.dip.connections.HuggingFaceLocalConnection;
import com.daltetra.dip.io.SimplePythonKernel;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.List;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The link to a kernel running daltetra.huggingface.server: a StartCommand first, answered by
 * {@code {"ok", "reason"}}, then one CompletionRequest per batch, answered by a CompletionResponse.
 * The kernel loads its model at its first completion, from the API node's model cache at nodeUrl.
 */
public class HuggingFaceKernelClient implements AutoCloseable {

    /** The first message to the kernel: which model to load and how to run it. */
    public static class StartCommand {
        public final String projectKey;
        public final String llmId;
        /** A folder to load the model from; when null the kernel gets the model from the model cache by huggingFaceId. */
        public final String modelPath;
        public final HuggingFaceLocalConnection.HandlingMode handlingMode;
        /** Decrypted; the kernel names it to the model cache, which downloads from its hub. */
        public final HuggingFaceLocalConnection connection;
        public final HuggingFaceLocalConnection.InferenceSettings inferenceSettings;
        public final int batchSize;
        public final boolean supportsImageInputs;
        /**
         * Not final: setHuggingFaceModelInfo fills it in before start, and start's error message
         * uses it.
         */
        public String huggingFaceId;

        public StartCommand(String projectKey, String llmId, String modelPath, HuggingFaceLocalConnection.HandlingMode handlingMode,
                            HuggingFaceLocalConnection connection, HuggingFaceLocalConnection.InferenceSettings inferenceSettings,
                            int batchSize, boolean supportsImageInputs) {
            this.projectKey = projectKey;
            this.llmId = llmId;
            this.modelPath = modelPath;
            this.handlingMode = handlingMode;
            this.connection = connection;
            this.inferenceSettings = inferenceSettings;
            this.batchSize = batchSize;
            this.supportsImageInputs = supportsImageInputs;
        }

        public void setHuggingFaceModelInfo(String huggingFaceId) {
            this.huggingFaceId = huggingFaceId;
        }
    }

    static class StartResponse {
        boolean ok;
        String reason;
    }

    static class CompletionRequest {
        List<LLMClient.SingleCompletionQuery> queries;
        LLMClient.CompletionSettings settings;
        String nodeUrl;
    }

    /** One response per query, in query order. */
    static class CompletionResponse {
        List<LLMClient.SimpleCompletionResponse> responses;
    }

    private final SimplePythonKernel kernel;

    HuggingFaceKernelClient(SimplePythonKernel kernel) {
        this.kernel = kernel;
    }

    /** Starts the kernel process and has it load the model. */
    void start(StartCommand startCommand) throws Exception {
        // The process must be running and connected before the StartCommand, which is the first
        // request on the link.
        kernel.start();
        StartResponse resp = execute(startCommand, StartResponse.class, "Failed to start the HuggingFace kernel");
        // resp is null when the kernel answers with "response": null; when ok is false, reason
        // explains why.
        if (resp == null || !resp.ok) {
            throw new IOException("The HuggingFace kernel of model " + startCommand.huggingFaceId + " did not start: " + (resp == null ? "no answer" : resp.reason));
        }
    }

    List<LLMClient.SimpleCompletionResponse> complete(List<LLMClient.SingleCompletionQuery> queries, LLMClient.CompletionSettings settings) throws IOException {
        CompletionRequest req = new CompletionRequest();
        req.queries = queries;
        req.settings = settings;
        // Worked out on every call, because it can depend on the current request thread.
        req.nodeUrl = nodeUrl();
        return execute(req, CompletionResponse.class, "HuggingFace kernel completion failed").responses;
    }

    /** The API node's address: its DKU_APIMAIN_PORT, else the port that the current request came in on. */
    private static String nodeUrl() {
        String port = System.getenv("DKU_APIMAIN_PORT");
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        // The environment variable wins. The request's port is used only on a servlet request
        // thread; elsewhere nodeUrl is null, and the request serialisation then leaves the field
        // out.
        if (port == null && attributes instanceof ServletRequestAttributes) {
            port = String.valueOf(((ServletRequestAttributes) attributes).getRequest().getLocalPort());
        }
        return port == null ? null : "http://127.0.0.1:" + port;
    }

    private <T> T execute(Object request, Class<T> responseClass, String errorMessage) throws IOException {
        try {
            return kernel.execute(request, responseClass, errorMessage);
        } catch (SocketBlockLinkException e) {
            // The log tail is attached first, and the exception is then replaced by a process-died
            // error if the process has exited.
            throw kernel.maybeRethrowAsProcessDied(e.withLogTail(kernel));
        }
    }

    @Override
    public void close() {
        try {
            // Waits up to 60 s for the process and runs onKernelEnd, which releases the worker
            // pool and, in LocalSimplePythonKernel, the link and work folder.
            kernel.killWithoutMercy();
        } catch (Exception e) {
            logger.warn("Failed to kill the HuggingFace kernel", e);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.huggingface");
}
