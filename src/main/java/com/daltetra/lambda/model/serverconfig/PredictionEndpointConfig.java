package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.externalml.mlflow.MLFlowInputOutput;

/** A standard model endpoint: prediction, causal prediction, forecast or clustering. */
public class PredictionEndpointConfig extends PredictionEndpointConfigBase {
    /**
     * Defaults: ICE, 3 explanations and a Shapley background size of 100.
     */
    public static class IndividualExplanationParams {
        /** Explanation method name, e.g. "ICE" or "SHAPLEY"; passed on to the scoring kernel. */
        public String method = "ICE";
        public int nbExplanations = 3;
        public int shapleyBackgroundSize = 100;
    }

    public enum SavedModelHandlingType {
        INTERNAL,
        EXTERNAL_MLFLOW,
        PYTHON_AGENT,
        PLUGIN_AGENT,
        TOOLS_USING_AGENT,
        LLM_GENERIC
    }

    /**
     * Wraps the handling type, which starts as INTERNAL.
     */
    public static class SavedModelType {
        public SavedModelHandlingType savedModelHandlingType = SavedModelHandlingType.INTERNAL;
    }

    public String modelId;
    public boolean useJava;
    public boolean outputExplanations;
    public boolean computePropensity;
    public IndividualExplanationParams individualExplanationParams = new IndividualExplanationParams();
    public SavedModelType savedModelType = new SavedModelType();
    /**
     * Has no default and stays null unless it is set.
     */
    public MLFlowInputOutput.MLFlowPredictionOutputStyle mlFlowOutputStyle;
}
