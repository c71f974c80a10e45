/*
 * Starts one node for all tests with service cust. It has two custom Python predictors, a custom R
 * function, and two MLflow pyfunc models written by a Python script, then checks answers from the
 * predict, predict-multi and predict-simple routes. startWithService, deploy, post, result,
 * results, at, python, EXTRA and ENRICH come from PredictionTestBase. On the endpoints with
 * ENRICH, rows whose id finds no lookup match are reported with ignoreReason NO_LOOKUP_MATCH
 * instead of a prediction.
 */
package com.daltetra.lambda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Custom Python and R prediction endpoints and MLflow models, on one service. */
public class CustomPredictionEndpointsTest extends PredictionTestBase {
    /**
     * threshold is 2 from managed folder mf, so p = x / 4 clipped to [0, 1]: x=3 gives 0.75 (high)
     * and x=1 gives 0.25 (low).
     */
    static final String CLASSIFIER_PY = String.join("\n",
            "import os, pandas as pd",
            "from daltetra.apinode.predict.predictor import ClassificationPredictor",
            "class Thresholder(ClassificationPredictor):",
            "    def __init__(self, folder):",
            "        self.threshold = float(open(os.path.join(folder, 'threshold.txt')).read())",
            "    def predict(self, df):",
            "        p = (df['x'] / (2 * self.threshold)).clip(0, 1)",
            "        return p.map(lambda v: 'high' if v >= 0.5 else 'low'), pd.DataFrame({'high': p, 'low': 1 - p})");
    /**
     * b comes from the enrichment: id 1 with a=2 gives 12, so b is 1; id 2 with a=3 gives 3, so b
     * is 0.
     */
    static final String REGRESSOR_PY = String.join("\n",
            "from daltetra.apinode.predict.predictor import RegressionPredictor",
            "class Sum(RegressionPredictor):",
            "    def predict(self, df):",
            "        return df['a'] + 10 * df['b']");
    /**
     * A null x returns NULL, reported as IGNORED_BY_MODEL; x above 5 returns big with
     * probabilities, anything else a bare 'small'.
     */
    static final String CODE_R = String.join("\n",
            "size <- function(x) {",
            "    if (is.null(x)) return(NULL)",
            "    if (x > 5) return(list(prediction = 'big', probas = list(big = 0.9, small = 0.1)))",
            "    'small'",
            "}");
    /** Two MLflow pyfunc folders whose loader (code/loader.py) wraps a pickled scikit-learn model. */
    static final String MLFLOW_MODELS = String.join("\n",
            "import sys, os, pickle, pandas as pd",
            "from sklearn.linear_model import LinearRegression, LogisticRegression",
            "LOADER = '''import pickle, pandas as pd",
            "class Wrapper:",
            "    def __init__(self, m): self.m = m",
            "    def predict(self, df):",
            "        if hasattr(self.m, 'predict_proba'): return pd.DataFrame(self.m.predict_proba(df[['a']]), columns=self.m.classes_)",
            "        return self.m.predict(df[['a']])",
            "def _load_pyfunc(path): return Wrapper(pickle.load(open(path, 'rb')))",
            "'''",
            "X = pd.DataFrame({'a': [0., 1, 2, 3]})",
            "for name, m in [('mlreg', LinearRegression().fit(X, 2 * X.a + 1)), ('mlclf', LogisticRegression().fit(X, ['x', 'x', 'y', 'y']))]:",
            "    d = os.path.join(sys.argv[1], 'models', name); os.makedirs(d + '/code')",
            "    pickle.dump(m, open(d + '/model.pkl', 'wb')); open(d + '/code/loader.py', 'w').write(LOADER)",
            "    open(d + '/MLmodel', 'w').write('flavors:\\n  python_function:\\n    loader_module: loader\\n    code: code\\n    data: model.pkl\\n')");

    /**
     * Runs once for the class, so every test shares one node and one deployed generation.
     */
    @BeforeAll
    static void start() throws Exception {
        File gen = startWithService("cust");
        writeFile(new File(gen, "endpoint-pyclf/code.py"), CLASSIFIER_PY);
        writeFile(new File(gen, "managed_folders/mf/threshold.txt"), "2");
        writeFile(new File(gen, "endpoint-pyreg/code.py"), REGRESSOR_PY);
        writeFile(new File(gen, "endpoint-rclf/code.R"), CODE_R);
        // The script gets the generation path as argv[1]. mlreg is fitted to 2a + 1, so a=3 gives
        // 7 and a=1.5 gives 4; mlclf learns x for a in {0, 1} and y for a in {2, 3}.
        python(MLFLOW_MODELS, gen.getAbsolutePath());
        // Both MLflow endpoints use EXTERNAL_MLFLOW handling with an output style, and each model
        // id is also listed in stdModels.
        deploy("cust", gen, "{'authMethod': 'PUBLIC', 'datasetResources': [" + EXTRA + "], 'endpoints': ["
                + "{'id': 'pyclf', 'type': 'CUSTOM_PREDICTION', 'modelType': 'CLASSIFICATION', 'managedFolderRef': 'mf'},"
                + "{'id': 'pyreg', 'type': 'CUSTOM_PREDICTION', 'modelType': 'REGRESSION', 'enrichMapping': [" + ENRICH + "]},"
                + "{'id': 'rclf', 'type': 'CUSTOM_R_PREDICTION', 'modelType': 'CLASSIFICATION', 'userFunctionName': 'size'},"
                + "{'id': 'mlreg', 'type': 'STD_PREDICTION', 'modelId': 'mlreg', 'savedModelType': {'savedModelHandlingType': 'EXTERNAL_MLFLOW'},"
                + " 'mlFlowOutputStyle': 'REGRESSION'},"
                + "{'id': 'mlclf', 'type': 'STD_PREDICTION', 'modelId': 'mlclf', 'savedModelType': {'savedModelHandlingType': 'EXTERNAL_MLFLOW'},"
                + " 'mlFlowOutputStyle': 'CLASSIFICATION', 'enrichMapping': [" + ENRICH + "]}],"
                + " 'stdModels': [{'id': 'mlreg'}, {'id': 'mlclf'}]}");
    }

    @Test
    void customPythonClassificationAndRegression() throws Exception {
        JsonArray clf = results(post("cust/pyclf/predict-multi", "{'items': [{'features': {'x': 3}}, {'features': {'x': 1}}]}"));
        assertEquals("high", at(clf, 0, "prediction").getAsString());
        assertEquals(0.75, at(clf, 0, "probas").getAsJsonObject().get("high").getAsDouble(), 1e-9);
        assertEquals("low", at(clf, 1, "prediction").getAsString());

        JsonArray reg = results(post("cust/pyreg/predict-multi", "{'items': [{'features': {'id': 1, 'a': 2}}, {'features': {'id': 9, 'a': 2}}, {'features': {'id': 2, 'a': 3}}]}"));
        assertEquals(12.0, at(reg, 0, "prediction").getAsDouble(), 1e-9);
        assertEquals("NO_LOOKUP_MATCH", at(reg, 1, "ignoreReason").getAsString());
        assertEquals(3.0, at(reg, 2, "prediction").getAsDouble(), 1e-9);
        Reply simple = call("GET", "/public/api/v1/cust/pyreg/predict-simple?id=1&a=5", null, null);
        assertEquals(15.0, result(simple).get("prediction").getAsDouble(), 1e-9);
        // predict-simple takes features as query parameters and also returns timing with
        // functionInternal.
        assertTrue(simple.json().getAsJsonObject("timing").has("functionInternal"), simple.body);
        assertEquals(15.0, result(post("cust/pyreg/predict", "{'features': {'id': 1, 'a': 5}}")).get("prediction").getAsDouble(), 1e-9);
    }

    @Test
    void customRPredictionWithProbabilitiesAndIgnoredRows() throws Exception {
        JsonArray r = results(post("cust/rclf/predict-multi", "{'items': [{'features': {'x': 7}}, {'features': {'x': 2}}, {'features': {'x': null}}]}"));
        JsonObject big = r.get(0).getAsJsonObject();
        assertEquals("big", big.get("prediction").getAsString());
        assertEquals(0.9, big.getAsJsonObject("probas").get("big").getAsDouble(), 1e-9);
        assertEquals("small", at(r, 1, "prediction").getAsString());
        assertEquals("IGNORED_BY_MODEL", at(r, 2, "ignoreReason").getAsString());
        assertEquals("small", result(post("cust/rclf/predict", "{'features': {'x': 1}}")).get("prediction").getAsString());
    }

    @Test
    void mlflowModelsAnswerPredictions() throws Exception {
        assertEquals(7.0, result(post("cust/mlreg/predict", "{'features': {'a': 3}}")).get("prediction").getAsDouble(), 1e-9);
        JsonArray reg = results(post("cust/mlreg/predict-multi", "{'items': [{'features': {'a': 0}}, {'features': {'a': 1.5}}]}"));
        assertEquals(4.0, at(reg, 1, "prediction").getAsDouble(), 1e-9);

        // The enrichment drops the unknown id 9: each other row keeps its own result
        JsonArray clf = results(post("cust/mlclf/predict-multi", "{'items': [{'features': {'id': 1, 'a': 0}}, {'features': {'id': 9, 'a': 0}},"
                + " {'features': {'id': 2, 'a': 3}}]}"));
        // The unmatched row keeps its place, so three results come back in request order.
        assertEquals(3, clf.size());
        assertEquals("x", at(clf, 0, "prediction").getAsString());
        assertEquals("NO_LOOKUP_MATCH", at(clf, 1, "ignoreReason").getAsString());
        JsonObject y = clf.get(2).getAsJsonObject();
        assertEquals("y", y.get("prediction").getAsString(), clf.toString());
        // The classifier's probabilities over x and y add up to 1.
        assertEquals(1.0, y.getAsJsonObject("probas").get("x").getAsDouble() + y.getAsJsonObject("probas").get("y").getAsDouble(), 1e-9);
    }
}
