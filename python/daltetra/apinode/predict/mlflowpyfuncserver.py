"""Serves an MLflow pyfunc model over the kernel link.

The first request {"modelFolder"} loads the folder with mlflow.pyfunc.load_model (mlflow comes from
the code env or PYTHONPATH) and answers {"ok", "reason"}. Each later request {"columns": {feature:
[value, ...]}, "mlFlowOutputStyle"} calls predict on those columns as a DataFrame and maps its
output, one item per row, into an InternalPredictionResponse list:
- REGRESSION: one number per row (the first column of a 2-D output);
- CLASSIFICATION: one label per row, or a DataFrame whose "prediction" column holds the labels and
  whose other columns ("<class>" or "proba_<class>") hold the class probabilities; without a
  "prediction" column the most probable class is predicted;
- ARBITRARY: each row's output as it is: DataFrame rows as objects, 2-D rows as arrays, others as
  primitives.
"""

import time
import traceback

import numpy as np
import pandas as pd

from daltetra import link
from daltetra.apinode.predict.base import PredictionKernel, describe


def _classification(out):
    if not isinstance(out, pd.DataFrame):
        return [{"prediction": str(p)} for p in np.asarray(out).ravel()]
    probas = out.drop(columns=["prediction"], errors="ignore")
    probas.columns = [str(c)[len("proba_"):] if str(c).startswith("proba_") else str(c) for c in probas.columns]
    labels = out["prediction"] if "prediction" in out.columns else probas.idxmax(axis=1)
    return [{"prediction": str(label), "probas": {c: float(p) for c, p in row.items()}}
            for label, (_, row) in zip(labels, probas.iterrows())]


def _arbitrary(out):
    if isinstance(out, pd.DataFrame):
        return "arbitraryObject", out.to_dict(orient="records")
    out = np.asarray(out)
    if out.ndim > 1:
        return "arbitraryArray", out.tolist()
    return "arbitraryPrimitive", out.tolist()


class MLflowModelServer(PredictionKernel):

    def start(self, request):
        folder = request["modelFolder"]
        try:
            import mlflow.pyfunc
            self.model = mlflow.pyfunc.load_model(folder)
        except Exception as e:
            traceback.print_exc()
            return {"ok": False, "reason": "Failed to load MLflow model from %s: %s" % (folder, describe(e))}
        return {"ok": True}

    def predict(self, request):
        df = pd.DataFrame(request["columns"])
        style = request.get("mlFlowOutputStyle")
        before = time.perf_counter()
        out = self.model.predict(df)
        if style == "REGRESSION":
            values = np.asarray(out, dtype=float)
            values = values[:, 0] if values.ndim > 1 else values
            ret = {"regression": [{"prediction": float(v)} for v in values]}
        elif style == "CLASSIFICATION":
            ret = {"classification": _classification(out)}
        else:
            key, items = _arbitrary(out)
            ret = {key: [{"prediction": item} for item in items]}
        ret["execTimeUS"] = int((time.perf_counter() - before) * 1e6)
        return ret


if __name__ == "__main__":
    link.serve(MLflowModelServer().handle)
