/*
 * Deploys one public service, pred, whose endpoints score Python-trained models, hand-written Java
 * models and a Python function, then calls each route as an HTTP client and checks results worked
 * out by hand from the models' coefficients. Setup runs a Python script that trains and saves
 * models into the generation folder, writes the Java models, preparation script, function code and
 * swagger file beside them, and deploys all of it as generation g1. The tests share that
 * deployment: the dispatch test adds a generation g2 and switches back to g1, and the cloud-route
 * test rewrites the service's main endpoint.
 */
package com.daltetra.lambda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Standard model endpoints (Python and Java scoring) on one service, called as a client would:
 * the routes of each prediction type, explanations, the preparation script, the cloud-style
 * routes, swagger, health checks and the demo-mode limit.
 */
public class PredictionEndpointsTest extends PredictionTestBase {
    /**
     * Saves each model as model.pkl plus params.json under sys.argv[1]/models/<name>. reg fits y =
     * 3a + 2b + 1 exactly, and its single background row a=1, b=0 is the baseline for the
     * explanation numbers. clf puts a of 2 and above on yes. effect learns x + 2t, a treatment
     * effect of 2, with a propensity model on x alone where t is 1 more often at larger x. fc fits
     * y = 2·l2 − l1 exactly on its lag pairs (1,2→3; 5,7→9). clu is a two-cluster KMeans with a
     * fixed seed.
     */
    static final String MODELS = String.join("\n",
            "import sys, os, json, pickle, pandas as pd",
            "from sklearn.linear_model import LinearRegression, LogisticRegression",
            "from sklearn.cluster import KMeans",
            "def save(name, est, params):",
            "    d = os.path.join(sys.argv[1], 'models', name); os.makedirs(d, exist_ok=True)",
            "    pickle.dump(est, open(d + '/model.pkl', 'wb')); json.dump(params, open(d + '/params.json', 'w'))",
            "    return d",
            "X = pd.DataFrame({'a': [0., 1, 2, 3], 'b': [1., 0, 1, 0]})",
            "f = [{'name': 'a'}, {'name': 'b'}]",
            "d = save('reg', LinearRegression().fit(X, 3 * X.a + 2 * X.b + 1), {'predictionType': 'REGRESSION', 'features': f})",
            "pd.DataFrame({'a': [1.], 'b': [0.]}).to_csv(d + '/background.csv', index=False)",
            "save('clf', LogisticRegression().fit(X, ['no', 'no', 'yes', 'yes']), {'predictionType': 'BINARY_CLASSIFICATION', 'features': f, 'classes': ['no', 'yes']})",
            "C = pd.DataFrame({'x': [0., 1, 2, 3, 0, 1, 2, 3], 't': [0., 0, 1, 1, 0, 1, 0, 1]})",
            "d = save('effect', LinearRegression().fit(C, C.x + 2 * C.t), {'predictionType': 'CAUSAL_REGRESSION', 'features': [{'name': 'x'}, {'name': 't'}], 'treatmentVariable': 't'})",
            "pickle.dump(LogisticRegression().fit(C[['x']], C.t), open(d + '/propensity.pkl', 'wb'))",
            "save('fc', LinearRegression().fit([[1., 2], [2, 3], [3, 4], [5, 7]], [3., 4, 5, 9]), {'predictionType': 'TIMESERIES_FORECAST', 'timeVariable': 'day',",
            "     'timeseriesIdentifiers': ['store'], 'targetVariable': 'sales', 'predictionLength': 2, 'lags': 2, 'frequency': 'D'})",
            "save('clu', KMeans(2, n_init=10, random_state=0).fit(X), {'predictionType': 'CLUSTERING', 'features': f})");

    @BeforeAll
    static void start() throws Exception {
        // The returned folder is the generation that deploy publishes; the Python script receives
        // it as sys.argv[1].
        File gen = startWithService("pred");
        python(MODELS, gen.getAbsolutePath());
        // Steps run in order: rename size to x, fill an empty x with "3", drop column c, then
        // remove rows whose drop is yes.
        writeFile(new File(gen, "models/jprep/script.json"), q("{'steps': [{'type': 'ColumnRenamer', 'renamings': [{'from': 'size', 'to': 'x'}]},"
                + " {'type': 'FillEmptyWithValue', 'columns': ['x'], 'value': '3'}, {'type': 'ColumnsRemover', 'columns': ['c']},"
                + " {'type': 'RemoveRowsOnValue', 'column': 'drop', 'values': ['yes']}]}"));
        for (String model : new String[] {"jreg", "jprep"}) {
            // jreg and jprep share one linear model: x is imputed with 1 and scaled to (x − 1)/2,
            // and c = v adds 100 to an intercept of 10. For x = 5 and c = v that gives 10 + 4·2 +
            // 100 = 118.
            writeJavaModel(new File(gen, "models/" + model), "{'features': [{'name': 'x', 'type': 'NUMERIC', 'impute': 1, 'shift': 1, 'scale': 2},"
                    + " {'name': 'c', 'type': 'CATEGORY', 'levels': ['u', 'v']}], 'model': {'kind': 'LINEAR', 'intercepts': [10], 'coefficients': [{'x': 4, 'c=v': 100}]}}");
        }
        // Class scores are −x, 0 and x for a, b and c, so a positive x favours c.
        writeJavaModel(new File(gen, "models/jclf"), "{'features': [{'name': 'x', 'type': 'NUMERIC'}], 'model': {'kind': 'LOGISTIC',"
                + " 'classes': ['a', 'b', 'c'], 'intercepts': [0, 0, 0], 'coefficients': [{'x': -1}, {}, {'x': 1}]}}");
        // The yes probability is sigmoid(x − 1), compared with a threshold of 0.3 rather than 0.5.
        writeJavaModel(new File(gen, "models/jbin"), "{'features': [{'name': 'x', 'type': 'NUMERIC'}], 'model': {'kind': 'LOGISTIC',"
                + " 'classes': ['no', 'yes'], 'threshold': 0.3, 'intercepts': [-1], 'coefficients': [{'x': 1}]}}");
        writeFile(new File(gen, "endpoint-fn/code.py"), "def double(x):\n    return 2 * x\n");
        writeFile(new File(gen, "swagger.json"), "{\"openapi\": \"3.0.0\"}");
        // demo reuses jreg's model and enr reuses reg behind a lookup; the health-check queries of
        // jreg and jclf are what /isAlive reports.
        deploy("pred", gen, "{'authMethod': 'PUBLIC', 'endpoints': ["
                + "{'id': 'reg', 'type': 'STD_PREDICTION', 'modelId': 'reg'},"
                + "{'id': 'clf', 'type': 'STD_PREDICTION', 'modelId': 'clf'},"
                + "{'id': 'effect', 'type': 'STD_CAUSAL_PREDICTION', 'modelId': 'effect', 'computePropensity': true},"
                + "{'id': 'fc', 'type': 'STD_FORECAST', 'modelId': 'fc'},"
                + "{'id': 'clu', 'type': 'STD_CLUSTERING', 'modelId': 'clu'},"
                + "{'id': 'jreg', 'type': 'STD_PREDICTION', 'modelId': 'jreg', 'useJava': true, 'healthCheckQueries': [{'features': {'x': 1}}]},"
                + "{'id': 'jclf', 'type': 'STD_PREDICTION', 'modelId': 'jclf', 'useJava': true,"
                + " 'healthCheckQueries': [{'features': {'x': 1}, 'explanations': {'enabled': true}}]},"
                + "{'id': 'jbin', 'type': 'STD_PREDICTION', 'modelId': 'jbin', 'useJava': true},"
                + "{'id': 'demo', 'type': 'STD_PREDICTION', 'modelId': 'jreg', 'useJava': true},"
                + "{'id': 'jprep', 'type': 'STD_PREDICTION', 'modelId': 'jprep', 'useJava': true},"
                + "{'id': 'fn', 'type': 'PY_FUNCTION', 'userFunctionName': 'double'},"
                + "{'id': 'enr', 'type': 'STD_PREDICTION', 'modelId': 'reg', 'returnPostEnrichData': true, 'enrichMapping': [" + ENRICH + "]}],"
                + " 'datasetResources': [" + EXTRA + "],"
                + " 'stdModels': [{'id': 'reg'}, {'id': 'clf'}, {'id': 'effect'}, {'id': 'fc'}, {'id': 'clu'}, {'id': 'jreg'}, {'id': 'jclf'}, {'id': 'jprep'}, {'id': 'jbin'}]}");
    }

    /**
     * A Java model folder holds a meta file marking it valid plus the gzip-compressed model JSON.
     */
    static void writeJavaModel(File folder, String model) throws Exception {
        writeFile(new File(folder, "dss_pipeline_meta.json"), "{\"isValid\": true}");
        try (OutputStream os = new GZIPOutputStream(new FileOutputStream(new File(folder, "dss_pipeline_model.gz")))) {
            os.write(q(model).getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    void regressionAndClassificationRoutes() throws Exception {
        Reply single = post("pred/reg/predict", "{'features': {'a': 2, 'b': 1}}");
        // a=2, b=1 gives 3·2 + 2·1 + 1 = 9; apiContext names the service, the endpoint and the
        // deployed generation g1.
        assertEquals(9.0, result(single).get("prediction").getAsDouble(), 1e-9);
        assertEquals(q("{'serviceId':'pred','endpointId':'reg','serviceGeneration':'g1'}"), single.json().get("apiContext").toString());
        assertTrue(single.json().getAsJsonObject("timing").has("predictionPredict"), single.body);

        // Features come from query parameters: a=1, b=0 gives 4.
        Reply simple = call("GET", "/public/api/v1/pred/reg/predict-simple?a=1&b=0", null, null);
        assertEquals(4.0, result(simple).get("prediction").getAsDouble(), 1e-9);

        JsonArray multi = results(post("pred/clf/predict-multi", "{'items': [{'features': {'a': 3, 'b': 0}}, {'features': {'a': 0, 'b': 1}}]}"));
        assertEquals("yes", at(multi, 0, "prediction").getAsString());
        JsonObject probas = at(multi, 0, "probas").getAsJsonObject();
        assertEquals(1.0, probas.get("no").getAsDouble() + probas.get("yes").getAsDouble(), 1e-9);
        assertEquals("no", at(multi, 1, "prediction").getAsString());

        // A kernel error fails the query; the pool replaces the kernel for the next one
        Reply failed = post("pred/reg/predict", "{'features': {'a': 'oops', 'b': 1}}");
        assertEquals(500, failed.status);
        // The Python model's own error text is passed through in the 500 body.
        assertTrue(failed.body.contains("Input X contains NaN"), failed.body);
        assertEquals(9.0, result(post("pred/reg/predict", "{'features': {'a': 2, 'b': 1}}")).get("prediction").getAsDouble(), 1e-9);

        // A body without features is a client error, 400, not a scoring failure.
        Reply noFeatures = post("pred/reg/predict", "{}");
        assertEquals(400, noFeatures.status, noFeatures.body);
    }

    @Test
    void preparationScriptRenamesFillsRemovesAndDeletes() throws Exception {
        JsonArray r = results(post("pred/jprep/predict-multi", "{'items': [{'features': {'size': 5, 'c': 'v'}}, {'features': {'c': 'v'}},"
                + " {'features': {'size': 1, 'drop': 'yes'}}]}"));
        // Row 0 has size renamed to x = 5 and c dropped, so 10 + 4·(5 − 1)/2 = 18 without the 100.
        // Row 1 gets x filled with 3, so 10 + 4·1 = 14. Row 2 is removed by its drop value and
        // reported, not scored.
        assertEquals(18.0, at(r, 0, "prediction").getAsDouble(), 1e-9);
        assertEquals(14.0, at(r, 1, "prediction").getAsDouble(), 1e-9);
        assertEquals("IGNORED_BY_SCRIPT", at(r, 2, "ignoreReason").getAsString());
    }

    @Test
    void causalClusteringAndForecastRoutes() throws Exception {
        // Under y = x + 2t the treatment effect is 2 at any x. The propensity model rises with x,
        // so x = 0 falls below and x = 3 above the value at x = 1.
        JsonObject effect = result(post("pred/effect/predict-effect", "{'features': {'x': 1, 't': 0}}"));
        assertEquals(2.0, effect.get("prediction").getAsDouble(), 1e-9);
        double p0 = effect.get("propensity").getAsDouble();
        JsonArray effects = results(post("pred/effect/predict-effect-multi", "{'items': [{'features': {'x': 0}}, {'features': {'x': 3}}]}"));
        assertTrue(at(effects, 0, "propensity").getAsDouble() < p0);
        assertTrue(at(effects, 1, "propensity").getAsDouble() > p0);

        JsonArray clusters = results(post("pred/clu/predict-multi", "{'items': [{'features': {'a': 0, 'b': 1}}, {'features': {'a': 0.2, 'b': 1}},"
                + " {'features': {'a': 3, 'b': 0}}]}"));
        String c0 = at(clusters, 0, "cluster").getAsString();
        assertEquals(c0, at(clusters, 1, "cluster").getAsString());
        assertFalse(c0.equals(at(clusters, 2, "cluster").getAsString()), clusters.toString());

        // Items arrive out of day order and mixed across stores; the result has one entry per
        // store, each series in day order. With y = 2·last − previous, A (1, 2) forecasts 3 then 4
        // and B (5, 7) forecasts 9 then 11, stamped on the next two days.
        JsonArray forecasts = results(post("pred/fc/forecast", "{'items': [{'store': 'A', 'day': '2024-01-02', 'sales': 2},"
                + " {'store': 'B', 'day': '2024-01-01', 'sales': 5}, {'store': 'A', 'day': '2024-01-01', 'sales': 1}, {'store': 'B', 'day': '2024-01-02', 'sales': 7}]}"));
        assertEquals(2, forecasts.size());
        JsonObject a = forecasts.get(0).getAsJsonObject();
        assertEquals("A", a.getAsJsonObject("timeseriesIdentifier").get("store").getAsString());
        assertEquals("[\"2024-01-03T00:00:00\",\"2024-01-04T00:00:00\"]", a.get("timestamps").toString());
        assertEquals(3.0, a.getAsJsonArray("forecast").get(0).getAsDouble(), 1e-9);
        assertEquals(11.0, forecasts.get(1).getAsJsonObject().getAsJsonArray("forecast").get(1).getAsDouble(), 1e-9);
        assertEquals(400, post("pred/fc/forecast", "{}").status);
    }

    @Test
    void explanationsOfThePythonModel() throws Exception {
        for (String method : new String[] {"ICE", "SHAPLEY"}) {
            // For this linear model, a feature's contribution is its coefficient times its gap
            // from the background row: a=3, b=1 gives a 3·2 = 6 and b 2·1 = 2, so nExplanations 1
            // keeps only a for both methods.
            JsonObject r = result(post("pred/reg/predict", "{'features': {'a': 3, 'b': 1}, 'explanations': {'enabled': true, 'method': '" + method
                    + "', 'nExplanations': 1, 'nMonteCarloSteps': 20}}"));
            assertEquals("[a]", r.getAsJsonObject("explanations").keySet().toString(), method);
            assertEquals(6.0, r.getAsJsonObject("explanations").get("a").getAsDouble(), 1e-9, method);
        }
        // With no method or count given, both features come back: a=0 gives 3·(0 − 1) = −3 and b=1
        // gives 2; a query without explanations has no such field.
        JsonObject all = result(post("pred/reg/predict", "{'features': {'a': 0, 'b': 1}, 'explanations': {'enabled': true}}"));
        assertEquals(-3.0, all.getAsJsonObject("explanations").get("a").getAsDouble(), 1e-9);
        assertEquals(2.0, all.getAsJsonObject("explanations").get("b").getAsDouble(), 1e-9);
        assertNull(result(post("pred/reg/predict", "{'features': {'a': 0, 'b': 1}}")).get("explanations"));
    }

    @Test
    void enrichmentAddsALookedUpFeatureBeforeScoring() throws Exception {
        // Ids 1 and 2 look up b = 1 and b = 0, so the scores are 9 and 7; id 9 has no match and is
        // reported, not scored.
        JsonArray r = results(post("pred/enr/predict-multi", "{'items': [{'features': {'id': 1, 'a': 2}}, {'features': {'id': 9, 'a': 2}}, {'features': {'id': 2, 'a': 2}}]}"));
        assertEquals(9.0, at(r, 0, "prediction").getAsDouble(), 1e-9);
        assertEquals("1", at(r, 0, "postEnrich").getAsJsonObject().get("b").getAsString());
        assertEquals("NO_LOOKUP_MATCH", at(r, 1, "ignoreReason").getAsString());
        assertEquals(7.0, at(r, 2, "prediction").getAsDouble(), 1e-9);
    }

    @Test
    void dispatchToAForcedGenerationOrByHashKey() throws Exception {
        File g2 = new File(HOME, "services/pred/gens/g2");
        // g2's jreg has no features and an intercept of −1, so any query it scores returns −1,
        // which tells the generations apart.
        writeJavaModel(new File(g2, "models/jreg"), "{'features': [], 'model': {'kind': 'LINEAR', 'intercepts': [-1], 'coefficients': [{}]}}");
        makeGeneration(g2, "g2", 2000, "15", q("{'authMethod': 'PUBLIC', 'endpoints': [{'id': 'jreg', 'type': 'STD_PREDICTION', 'modelId': 'jreg', 'useJava': true}],"
                + " 'stdModels': [{'id': 'jreg'}]}"));
        // The forced generation is served even though the mapping still routes to g1.
        assertEquals(200, admin("POST", "/admin/api/services/pred/generations/g2/preload").status);
        Reply forced = post("pred/jreg/predict", "{'features': {'x': 1}, 'dispatch': {'forcedGeneration': 'g2'}}");
        assertEquals(-1.0, result(forced).get("prediction").getAsDouble(), 1e-9);
        assertEquals("g2", forced.json().getAsJsonObject("apiContext").get("serviceGeneration").getAsString());

        // With a 50/50 hash split, each query must carry a dispatch key or it is refused with 400.
        assertEquals(200, admin("POST", "/admin/api/services/pred/actions/setMapping",
                q("{'strategy': 'HASH_BASED', 'entries': [{'generation': 'g1', 'proba': 0.5}, {'generation': 'g2', 'proba': 0.5}]}")).status);
        try {
            Reply noKey = post("pred/jreg/predict", "{'features': {'x': 1}}");
            assertTrue(noKey.status == 400 && noKey.body.contains("dispatch key is mandatory"), noKey.body);
            assertEquals(200, post("pred/jreg/predict", "{'features': {'x': 1}, 'dispatch': {'dispatchKey': 'k'}}").status);
        } finally {
            // Restored to g1 so the other tests, which share the service, still reach the first
            // generation.
            admin("POST", "/admin/api/services/pred/actions/switchTo/g1");
        }
    }

    @Test
    void javaScoredRegressionAndClassification() throws Exception {
        // In row 1, 'oops' is not a number, so x is imputed to 1 and scales to 0, and w is not a
        // known level, so only the intercept 10 remains.
        JsonArray reg = results(post("pred/jreg/predict-multi", "{'items': [{'features': {'x': 5, 'c': 'v'}}, {'features': {'x': 'oops', 'c': 'w'}}]}"));
        assertEquals(10 + 4 * (5 - 1) / 2.0 + 100, at(reg, 0, "prediction").getAsDouble(), 1e-9);
        assertEquals(10.0, at(reg, 1, "prediction").getAsDouble(), 1e-9);

        JsonObject clf = result(post("pred/jclf/predict", "{'features': {'x': 2}}"));
        assertEquals("c", clf.get("prediction").getAsString());
        JsonObject probas = clf.getAsJsonObject("probas");
        // At x = 2 the scores are −2, 0 and 2; softmax gives c e²/(e⁻² + 1 + e²), about 0.87, and
        // b 1 over the same sum.
        double sum = Math.exp(-2) + 1 + Math.exp(2);
        assertEquals(Math.exp(2) / sum, probas.get("c").getAsDouble(), 1e-9);
        assertEquals(1 / sum, probas.get("b").getAsDouble(), 1e-9);

        // x = 1 gives sigmoid(0) = 0.5, at least 0.3, so yes with p(no) = 0.5; x = 0 gives
        // sigmoid(−1), about 0.27, below 0.3, so no.
        JsonArray bin = results(post("pred/jbin/predict-multi", "{'items': [{'features': {'x': 1}}, {'features': {'x': 0}}]}"));
        assertEquals("yes", at(bin, 0, "prediction").getAsString());
        assertEquals(0.5, at(bin, 0, "probas").getAsJsonObject().get("no").getAsDouble(), 1e-9);
        assertEquals("no", at(bin, 1, "prediction").getAsString());

        // Java scoring refuses explanation requests; jclf's health-check query asks for them,
        // which is why its check is unhealthy below.
        Reply refused = post("pred/jclf/predict", "{'features': {'x': 2}, 'explanations': {'enabled': true}}");
        assertEquals(400, refused.status, refused.body);
        assertTrue(refused.body.contains("not compatible with java scoring"), refused.body);
    }

    @Test
    void cloudStyleRoutesOnPredictionAndFunctionEndpoints() throws Exception {
        // Instances are bare feature maps: (1, 1) gives 6 and (0, 0) gives 1. For the function
        // endpoint, each instance becomes its argument: 2·5 = 10.
        JsonArray vertex = post("vertex-ai/pred/reg/predict", "{'instances': [{'a': 1, 'b': 1}, {'a': 0, 'b': 0}]}").json().getAsJsonArray("predictions");
        assertEquals(6.0, at(vertex, 0, "prediction").getAsDouble(), 1e-9);
        assertEquals(1.0, at(vertex, 1, "prediction").getAsDouble(), 1e-9);
        Reply vertexFn = post("vertex-ai/pred/fn/predict", "{'instances': [{'x': 2}, {'x': 5}]}");
        assertEquals(10, vertexFn.json().getAsJsonArray("predictions").get(1).getAsJsonObject().get("response").getAsInt(), vertexFn.body);

        // Rows are [index, features] and each result row keeps its index; x = 3, c = u gives 10 +
        // 4·(3 − 1)/2 = 14, since u adds nothing. The function row with index 7 returns 2·4 = 8.
        JsonArray snow = post("snowpark/pred/jreg/predict", "{'data': [[0, {'x': 1, 'c': 'u'}], [1, {'x': 3, 'c': 'u'}]]}").json().getAsJsonArray("data");
        assertEquals(1, snow.get(1).getAsJsonArray().get(0).getAsInt());
        assertEquals(14.0, snow.get(1).getAsJsonArray().get(1).getAsJsonObject().getAsJsonObject("result").get("prediction").getAsDouble(), 1e-9);
        Reply snowFn = post("snowpark/pred/fn/predict", "{'data': [[7, {'x': 4}]]}");
        JsonArray fnRow = snowFn.json().getAsJsonArray("data").get(0).getAsJsonArray();
        assertEquals(7, fnRow.get(0).getAsInt());
        assertEquals(8, fnRow.get(1).getAsJsonObject().get("response").getAsInt());

        // The invocations route uses the endpoint named by mainEndpointId in state.json, and a
        // rewrite between calls takes effect: jreg scores x = 3 as 14, and fn doubles 21 to 42.
        writeFile(new File(HOME, "services/pred/state.json"), "{\"mainEndpointId\": \"jreg\"}");
        assertEquals(14.0, at(results(post("sagemaker/invocations", "{'items': [{'features': {'x': 3}}]}")), 0, "prediction").getAsDouble(), 1e-9);
        writeFile(new File(HOME, "services/pred/state.json"), "{\"mainEndpointId\": \"fn\"}");
        assertEquals(42, post("sagemaker/invocations", "{'x': 21}").json().get("response").getAsInt());
    }

    @Test
    void swaggerAndHealthChecks() throws Exception {
        // The swagger route serves the swagger.json written at setup.
        Reply swagger = call("GET", "/public/api/v1/pred/swagger", null, null);
        assertEquals(200, swagger.status);
        assertEquals("3.0.0", swagger.json().get("openapi").getAsString());

        Reply alive = call("GET", "/isAlive", null, null);
        JsonObject checks = alive.json().getAsJsonObject("healthChecks");
        // jreg's check query scores and passes, jclf's fails, and that one failing check turns
        // alive to false.
        assertTrue(checks.getAsJsonObject("apinode.services.pred.jreg-0").get("healthy").getAsBoolean(), alive.body);
        assertFalse(checks.getAsJsonObject("apinode.services.pred.jclf-0").get("healthy").getAsBoolean(), alive.body);
        assertFalse(alive.json().get("alive").getAsBoolean());
    }

    @Test
    void demoModeRefusesThe21stQuery() throws Exception {
        // No other test calls demo, so all 20 allowed queries are used here before the refused
        // one.
        for (int i = 0; i < 20; i++) {
            assertEquals(200, post("pred/demo/predict", "{'features': {'x': 1}}").status);
        }
        Reply refused = post("pred/demo/predict", "{'features': {'x': 1}}");
        assertEquals(403, refused.status, refused.body);
    }
}
