package com.daltetra.dip.analysis.model.core;

/** The core params of a saved model (core_params.json), as far as the node reads them. */
public class ResolvedCoreParams {
    /**
     * Null when core_params.json holds no executionParams.
     */
    public ExecutionParams executionParams;

    public static class ExecutionParams {
        /** The Python code env the model was trained in; null for the built-in one. */
        public String envName;
    }
}
