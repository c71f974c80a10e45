package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.code.CodeEnvModel.UsedCodeEnvRef;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.promptstudio.PromptStudio;

/** An endpoint that fills a prompt from the query inputs and sends it to an LLM. */
public class PromptEndpointConfig extends LambdaEndpointConfig implements EndpointConfigWithCodeEnv {
    public String llmId;
    public PromptStudio.Prompt prompt = new PromptStudio.Prompt();
    public LLMClient.CompletionSettings completionSettings = new LLMClient.CompletionSettings();
    /**
     * Null by default, unlike prompt and completionSettings. getCodeEnvRef returns it as it is.
     */
    public UsedCodeEnvRef codeEnvRef;

    @Override
    public UsedCodeEnvRef getCodeEnvRef() {
        return codeEnvRef;
    }
}
