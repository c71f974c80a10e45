"""Stand-in for mlflow.pyfunc: load_model really loads a pyfunc model folder as mlflow does.

The folder's MLmodel file (YAML) names the loader in flavors.python_function: "loader_module" (a
module with _load_pyfunc(data_path)), "data" (a path in the folder, given to the loader) and
"code" (a folder of the model's code, put on sys.path first). The loaded model's predict takes a
pandas DataFrame.
"""

import importlib
import os
import sys

import yaml


class PyFuncModel(object):

    def __init__(self, impl):
        self._impl = impl

    def predict(self, data):
        return self._impl.predict(data)


def load_model(model_uri):
    with open(os.path.join(model_uri, "MLmodel")) as f:
        metadata = yaml.safe_load(f)
    conf = (metadata.get("flavors") or {}).get("python_function")
    if conf is None:
        raise Exception("Model %s has no python_function flavor" % model_uri)
    if conf.get("code"):
        sys.path.insert(0, os.path.join(model_uri, conf["code"]))
    data_path = os.path.join(model_uri, conf["data"]) if conf.get("data") else model_uri
    impl = importlib.import_module(conf["loader_module"])._load_pyfunc(data_path)
    return PyFuncModel(impl)
