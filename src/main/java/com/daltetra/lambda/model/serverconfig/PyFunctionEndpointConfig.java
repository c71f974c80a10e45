package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.code.CodeEnvModel.UsedCodeEnvRef;

import java.util.ArrayList;
import java.util.List;

/** An endpoint that runs a function of the user's Python code ({@code endpoint-<id>/code.py}). */
public class PyFunctionEndpointConfig extends LambdaEndpointConfig implements EndpointConfigWithCodeEnv {
    public List<String> managedFolderRefs = new ArrayList<>();
    public String userFunctionName;
    /**
     * Null by default. getCodeEnvRef returns it as it is, null included.
     */
    public UsedCodeEnvRef codeEnvRef;

    @Override
    public UsedCodeEnvRef getCodeEnvRef() {
        return codeEnvRef;
    }
}
