package com.daltetra.lambda;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Helpers of the prediction endpoint tests: JSON written with single quotes, calls and replies. */
abstract class PredictionTestBase extends ApiNodeTestBase {
    /** The bundled connection on the PostgreSQL test host (system properties pg.host, pg.port). */
    static final String SERVER_WITH_BUNDLED_CONNECTION = q("{'bundledConnection': {'type': 'PostgreSQL', 'params': {'host': '"
            + System.getProperty("pg.host", "127.0.0.1") + "', 'port': " + System.getProperty("pg.port", "5432")
            + ", 'db': 'apinode', 'user': 'apinode', 'password': 'apinode', 'namingRule': {'schemaName': 'public'}}}}");
    /** A dataset bundled with the generation (datasets/extra/), loaded to the bundled connection at mount. */
    static final String EXTRA = "{'resourceId': 'extra', 'packagingType': 'BUNDLED_TOCONNECTION', 'bundledFormatType': 'csv', 'dssDataset': {'name': 'extra',"
            + " 'type': 'Filesystem', 'managed': true, 'schema': {'columns': [{'name': 'id', 'type': 'int'}, {'name': 'bval', 'type': 'double'}]}}}";
    /** Looks feature b up by id in the dataset "extra"; an unknown id drops the row. */
    static final String ENRICH = "{'lookupResource': 'extra', 'on': [{'resourceLookupCol': 'id', 'inputLookupKey': 'id'}], 'columnsMapping': {'bval': 'b'},"
            + " 'notFoundBehavior': 'DROP_ROW', 'multimatchBehavior': 'KEEP_FIRST', 'missingLookupKeyBehavior': 'DROP_ROW'}";

    /**
     * Starts a fresh node with the bundled connection, creates the service and gives its generation
     * folder g1, which holds the data of the dataset "extra".
     */
    static File startWithService(String serviceId) throws Exception {
        // Starting fresh with this config means the dataset "extra" can be loaded into PostgreSQL
        // when the generation mounts.
        startFreshNode(Map.of("config/server.json", SERVER_WITH_BUNDLED_CONNECTION));
        admin("POST", "/admin/api/services", "{\"serviceId\": \"" + serviceId + "\"}");
        File gen = new File(HOME, "services/" + serviceId + "/gens/g1");
        // Header plus two rows: id 1 gives b = 1 and id 2 gives b = 0. With ENRICH, any other id
        // drops the row.
        writeFile(new File(gen, "datasets/extra/part-0.tsv"), "id\tbval\n1\t1\n2\t0\n");
        return gen;
    }

    /** Runs a Python script (the interpreter of the kernels) with the given arguments. */
    static void python(String script, String... args) throws Exception {
        // The interpreter path comes from the DKUPYTHONBIN environment variable, and "-c" runs the
        // script text itself. If the variable is unset, List.of throws NullPointerException.
        List<String> cmd = new ArrayList<>(List.of(System.getenv("DKUPYTHONBIN"), "-c", script));
        cmd.addAll(List.of(args));
        // This waits for the script to end and fails the test on a nonzero exit, with the script
        // as the message. inheritIO sends the script's output to the test console.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor(), script);
    }

    /** Writes the generation's tag and config (JSON in single quotes) and switches the service to it. */
    static void deploy(String serviceId, File gen, String config) throws Exception {
        // The folder name is the generation id. "15" is the version string; ServicesAdminTest
        // shows that "14" or no version is refused at switch.
        makeGeneration(gen, gen.getName(), 1000, "15", q(config));
        Reply switched = admin("POST", "/admin/api/services/" + serviceId + "/actions/switchTo/" + gen.getName());
        assertEquals(200, switched.status, switched.body);
    }

    /** Single quotes to double quotes, for readable JSON in code. */
    static String q(String json) {
        // Every single quote is replaced, so no value written this way can itself hold an
        // apostrophe.
        return json.replace('\'', '"');
    }

    static Reply post(String path, String body) throws Exception {
        return call("POST", "/public/api/v1/" + path, q(body), null);
    }

    static JsonArray results(Reply r) {
        // A non-200 status fails the test with the body as the message, before the missing field
        // can cause a confusing error.
        assertEquals(200, r.status, r.body);
        return r.json().getAsJsonArray("results");
    }

    /** Field name of result i. */
    static JsonElement at(JsonArray results, int i, String name) {
        return results.get(i).getAsJsonObject().get(name);
    }

    static JsonObject result(Reply r) {
        assertEquals(200, r.status, r.body);
        return r.json().getAsJsonObject("result");
    }
}
