package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.code.CodeEnvModel.UsedCodeEnvRef;

import java.util.ArrayList;
import java.util.List;

/** An endpoint that runs a function of the user's R code ({@code endpoint-<id>/code.R}). */
public class RFunctionEndpointConfig extends LambdaEndpointConfig implements EndpointConfigWithCodeEnv {
    public List<String> managedFolderRefs = new ArrayList<>();
    public String userFunctionName;
    /** When true the function gets the query parameters as one list argument, otherwise as named arguments. */
    public boolean passArgumentsAsList;
    /**
     * Null by default. getCodeEnvRef returns it as it is, null included.
     */
    public UsedCodeEnvRef codeEnvRef;

    @Override
    public UsedCodeEnvRef getCodeEnvRef() {
        return codeEnvRef;
    }
}
