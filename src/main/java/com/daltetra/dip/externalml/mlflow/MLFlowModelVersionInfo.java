package com.daltetra.dip.externalml.mlflow;

/** How an MLflow model was imported (mlflow_imported_model.json), as far as the node reads it. */
public class MLFlowModelVersionInfo {
    public String pythonCodeEnvName;
}
