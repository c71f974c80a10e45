"""Stand-in for the mlflow package (not served here), with only what the API node's MLflow kernel
(daltetra.apinode.predict.mlflowpyfuncserver) calls: mlflow.pyfunc.load_model and the loaded
model's predict. Put the folder holding this package on the kernel's PYTHONPATH."""

from mlflow import pyfunc  # noqa: F401
