package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.code.CodeEnvModel.UsedCodeEnvRef;

/** A prediction endpoint whose model is the user's Python code ({@code endpoint-<id>/code.py}). */
public class CustomPythonPredictionEndpointConfig extends PredictionEndpointConfigBase implements EndpointConfigWithCodeEnv {
    public CustomModelType modelType;
    /**
     * One folder, where the R endpoint takes a list of them.
     */
    public String managedFolderRef;
    public UsedCodeEnvRef codeEnvRef;

    /**
     * Null when the endpoint uses no code env.
     */
    @Override
    public UsedCodeEnvRef getCodeEnvRef() {
        return codeEnvRef;
    }
}
