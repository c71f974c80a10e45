"""Serves one function of an endpoint's code.py over the kernel link.

The first request loads the code: {"codeFilePath", "functionName", "resourceFolderPaths"} and
answers {"ok", "reason"}. Each later request {"params", "usedAPIKey"} calls the function with the
params as keyword arguments and answers {"ok", "reason", "resp", "execTimeUS"}. The code finds
the resource folder paths in its global "folders" (set before it runs) and the caller's API key
in its global "used_api_key" (set before each call).
"""

import importlib.util
import sys
import time
import traceback

from daltetra import link
from daltetra.apinode.predict.base import PredictionKernel, describe


class FunctionServer(PredictionKernel):

    def start(self, request):
        path = request["codeFilePath"]
        name = request.get("functionName")
        try:
            spec = importlib.util.spec_from_file_location("endpoint_code", path)
            module = importlib.util.module_from_spec(spec)
            module.folders = request.get("resourceFolderPaths") or []
            module.used_api_key = None
            sys.modules[spec.name] = module
            spec.loader.exec_module(module)
        except Exception as e:
            traceback.print_exc()
            return {"ok": False, "reason": "Failed to load %s: %s" % (path, describe(e))}
        function = getattr(module, name, None) if name else None
        if function is None:
            return {"ok": False, "reason": "Function %s not found in %s" % (name, path)}
        if not callable(function):
            return {"ok": False, "reason": "%s in %s is not a function" % (name, path)}
        self.module = module
        self.function = function
        return {"ok": True}

    def predict(self, request):
        """A call of the function (PredictionKernel names every request after the start predict)."""
        params = request.get("params") or {}
        self.module.used_api_key = request.get("usedAPIKey")
        before = time.perf_counter()
        try:
            result = self.function(**params)
        except Exception as e:
            traceback.print_exc()
            return {"ok": False, "reason": describe(e), "execTimeUS": int((time.perf_counter() - before) * 1e6)}
        return {"ok": True, "resp": result, "execTimeUS": int((time.perf_counter() - before) * 1e6)}


if __name__ == "__main__":
    link.serve(FunctionServer().handle)
