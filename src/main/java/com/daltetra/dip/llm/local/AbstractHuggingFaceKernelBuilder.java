package com.daltetra.dip.llm.local;

import com.daltetra.dip.io.SimplePythonKernel;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.SecretKeyGenerator;

import java.io.IOException;

/** Starts the kernels of local HuggingFace models; subclasses say where and how the process runs. */
public abstract class AbstractHuggingFaceKernelBuilder {

    protected abstract SimplePythonKernel instantiateKernel(AuthCtx authCtx, String projectKey, HuggingFaceKernelClient.StartCommand startCommand, String kernelId) throws IOException;

    /** A started kernel that has loaded the model of the start command. */
    HuggingFaceKernelClient buildAndStart(AuthCtx authCtx, String projectKey, HuggingFaceKernelClient.StartCommand startCommand) throws Exception {
        // "hf-" followed by 8 random characters.
        String kernelId = "hf-" + SecretKeyGenerator.generate(8);
        HuggingFaceKernelClient client = new HuggingFaceKernelClient(instantiateKernel(authCtx, projectKey, startCommand, kernelId));
        try {
            client.start(startCommand);
        } catch (Exception e) {
            // If the start or the model load fails, the kernel process is killed and its resources
            // released before the exception propagates.
            client.close();
            throw e;
        }
        return client;
    }
}
