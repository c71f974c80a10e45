"""Serves the model of a custom Python prediction endpoint over the kernel link.

The first request {"modelType": "CLASSIFICATION" | "REGRESSION", "codeFilePath",
"resourceFolderPath"} runs code.py, builds its one ClassificationPredictor or RegressionPredictor
class (see daltetra.apinode.predict.predictor) with the resource folder path and answers
{"ok", "reason"}. Each later request {"obj": {"records": {column: [string or null, ...]}},
"usedAPIKey"} calls predict with the rows as a DataFrame (a column whose values all read as numbers
is numeric) and answers the "classification" or "regression" list of an InternalPredictionResponse.
The code finds the caller's API key in its global "used_api_key".
"""

import importlib.util
import inspect
import sys
import time
import traceback

import pandas as pd

from daltetra import link
from daltetra.apinode.predict.base import PredictionKernel, describe
from daltetra.apinode.predict.predictor import ClassificationPredictor, RegressionPredictor

BASES = {"CLASSIFICATION": ClassificationPredictor, "REGRESSION": RegressionPredictor}


def _typed(column):
    try:
        return pd.to_numeric(column)
    except (ValueError, TypeError):
        return column


class CustomModelServer(PredictionKernel):

    def start(self, request):
        path = request["codeFilePath"]
        self.model_type = request["modelType"]
        base = BASES[self.model_type]
        try:
            spec = importlib.util.spec_from_file_location("endpoint_code", path)
            self.module = importlib.util.module_from_spec(spec)
            self.module.used_api_key = None
            sys.modules[spec.name] = self.module
            spec.loader.exec_module(self.module)
            classes = [c for c in vars(self.module).values()
                       if inspect.isclass(c) and issubclass(c, base) and c.__module__ == spec.name]
            if len(classes) != 1:
                return {"ok": False, "reason": "%s must define one class deriving from %s, found %d" % (path, base.__name__, len(classes))}
            self.predictor = classes[0](request.get("resourceFolderPath"))
        except Exception as e:
            traceback.print_exc()
            return {"ok": False, "reason": "Failed to load %s: %s" % (path, describe(e))}
        return {"ok": True}

    def predict(self, request):
        records = request["obj"]["records"]
        df = pd.DataFrame({name: _typed(pd.Series(values, dtype=object)) for name, values in records.items()})
        self.module.used_api_key = request.get("usedAPIKey")
        before = time.perf_counter()
        if self.model_type == "CLASSIFICATION":
            predictions, probas = self.predictor.predict(df)
            items = []
            for i, prediction in enumerate(predictions):
                item = {"prediction": str(prediction)}
                if probas is not None:
                    item["probas"] = {str(c): float(p) for c, p in probas.iloc[i].items()}
                items.append(item)
            ret = {"classification": items}
        else:
            ret = {"regression": [{"prediction": float(p)} for p in self.predictor.predict(df)]}
        ret["execTimeUS"] = int((time.perf_counter() - before) * 1e6)
        return ret


if __name__ == "__main__":
    link.serve(CustomModelServer().handle)
