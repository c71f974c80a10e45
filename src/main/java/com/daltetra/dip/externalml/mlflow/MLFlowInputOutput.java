package com.daltetra.dip.externalml.mlflow;

/** How the input and output of an MLflow pyfunc model are read. */
public class MLFlowInputOutput {
    /**
     * How the MLflow kernel maps the output of the model's predict into results (sent by name).
     * REGRESSION: one number per row. CLASSIFICATION: one label per row, with the class
     * probabilities when the output has them. ARBITRARY: each row's output as it is (primitive,
     * object or array).
     */
    public enum MLFlowPredictionOutputStyle {
        /**
         * Sent by name, so a constant must not be renamed without the kernel side.
         */
        REGRESSION,
        CLASSIFICATION,
        ARBITRARY
    }
}
