package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.code.CodeEnvModel.UsedCodeEnvRef;

import java.util.ArrayList;
import java.util.List;

/** A prediction endpoint whose model is a function of the user's R code ({@code endpoint-<id>/code.R}). */
public class CustomRPredictionEndpointConfig extends PredictionEndpointConfigBase implements EndpointConfigWithCodeEnv {
    public CustomModelType modelType;
    /**
     * Not null on a new config; it may be empty.
     */
    public List<String> managedFolderRefs = new ArrayList<>();
    /**
     * The function of code.R that serves as the model.
     */
    public String userFunctionName;
    /** When true the function gets the features as one list argument, otherwise as named arguments. */
    public boolean passArgumentsAsList;
    public UsedCodeEnvRef codeEnvRef;

    @Override
    public UsedCodeEnvRef getCodeEnvRef() {
        return codeEnvRef;
    }
}
