/*
 * Builds one service generation and checks its dataset lookups. The generation bundles a customers
 * dataset, shipped as a TSV part file, into the bundled PostgreSQL connection, and declares lookup
 * endpoints on that dataset and on lookup_regions tables read in place on PostgreSQL and on the
 * MARIA host. The static helpers only assemble JSON config strings. start() seeds the region
 * tables, starts the node and mounts generation g1 of service lksvc once, and every lookup test
 * then calls that shared deployment. The load test instead deploys its own service lkload so that
 * deleting a generation leaves lksvc untouched.
 */
package com.daltetra.lambda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A bundled dataset loaded into the bundled connection (PostgreSQL) at mount, and DATASETS_LOOKUP
 * endpoints looking rows up in it or in a dataset's own SQL table.
 */
public class DatasetLookupTest extends ApiNodeTestBase {
    /**
     * The id column is typed int and score double, so the loaded table gives back a score of "2"
     * as 2.0 and an empty score as null, as the load test expects.
     */
    private static final String CUSTOMERS = "{\"resourceId\": \"customers\", \"packagingType\": \"BUNDLED_TOCONNECTION\", \"bundledFormatType\": \"csv\","
            + " \"dssDataset\": {\"name\": \"customers\", \"type\": \"Filesystem\", \"managed\": true, \"schema\": {\"columns\": ["
            + "{\"name\": \"id\", \"type\": \"int\"}, {\"name\": \"name\", \"type\": \"string\"}, {\"name\": \"city\", \"type\": \"string\"},"
            + " {\"name\": \"score\", \"type\": \"double\"}]}}}";
    /** A resource read in place, from the dataset's own table on a remapped connection. */
    private static String regions(String resourceId, String type, String connection) {
        // Both region resources read the same table name, lookup_regions, which start() creates on
        // each database. Only the dataset type and the remapped connection name differ between
        // them.
        return "{\"resourceId\": \"" + resourceId + "\", \"packagingType\": \"REFERENCED\", \"dssDataset\": {\"name\": \"regions\", \"type\": \"" + type + "\","
                + " \"params\": {\"connection\": \"" + connection + "\", \"table\": \"lookup_regions\"},"
                + " \"schema\": {\"columns\": [{\"name\": \"code\", \"type\": \"string\"}, {\"name\": \"label\", \"type\": \"string\"}]}}}";
    }

    /**
     * The join names only resourceLookupCol "code" and no inputLookupKey, and the tests send the
     * key under the name code. The label column is returned as region.
     */
    private static String regionEndpoint(String id, String resourceId) {
        return "{\"id\": \"" + id + "\", \"type\": \"DATASETS_LOOKUP\", \"lookups\": [{\"lookupResource\": \"" + resourceId + "\","
                + " \"on\": [{\"resourceLookupCol\": \"code\"}], \"columnsMapping\": {\"label\": \"region\"}}]}";
    }

    /** Header line, a name with quotes, two rows of key 2, an empty score. */
    private static final String CUSTOMERS_TSV = "id\tname\tcity\tscore\n1\tAnn\tParis\t1.5\n2\tBob\tLyon\t2\n2\tBobby\tNice\t\n3\t\"Carl \"\"C\"\"\"\tRome\t3.25\n";

    /**
     * The input field customer is joined to the resource column id, and the name and score columns
     * are copied out as customer_name and customer_score. With an empty behaviours string the
     * lookup uses defaults: the lenient cases show an unknown key and a missing key passing the
     * input through unchanged, and key 2 giving Bob's values.
     */
    private static String lookupEndpoint(String id, String behaviours) {
        return "{\"id\": \"" + id + "\", \"type\": \"DATASETS_LOOKUP\", \"lookups\": [{\"lookupResource\": \"customers\","
                + " \"on\": [{\"resourceLookupCol\": \"id\", \"inputLookupKey\": \"customer\"}],"
                + " \"columnsMapping\": {\"name\": \"customer_name\", \"score\": \"customer_score\"}" + behaviours + "}]}";
    }

    /**
     * The fragment starts with a comma so it can be spliced right after columnsMapping. Its
     * arguments are, in order, the not-found, multiple-match and missing-key behaviours.
     */
    private static String behaviours(String notFound, String multimatch, String missingKey) {
        return String.format(", \"notFoundBehavior\": \"%s\", \"multimatchBehavior\": \"%s\", \"missingLookupKeyBehavior\": \"%s\"", notFound, multimatch, missingKey);
    }

    /**
     * The region endpoint ids end in "region" so that lookupSimpleFromQueryParameters can build
     * them as db + "region" for db "pg" and "maria".
     */
    private static final String CONFIG = "{\"authMethod\": \"PUBLIC\", \"datasetResources\": [" + CUSTOMERS + ", "
            + regions("pgregions", "PostgreSQL", "pg") + ", " + regions("mregions", "MySQL", "maria") + "], \"endpoints\": ["
            + lookupEndpoint("lenient", "") + ", "
            + lookupEndpoint("drop", behaviours("DROP_ROW", "DROP_ROW", "DROP_ROW")) + ", "
            + lookupEndpoint("error", behaviours("ERROR", "ERROR", "ERROR")) + ", "
            + regionEndpoint("pgregion", "pgregions") + ", " + regionEndpoint("mariaregion", "mregions") + "]}";

    /**
     * The region tables must exist before the generation is mounted, because both region resources
     * are REFERENCED and read from those tables in place.
     */
    @BeforeAll
    static void start() throws Exception {
        // Keys holding a quote and a backslash, which MySQL string literals also escape
        SqlHosts.execute(SqlHosts.PG, "DROP TABLE IF EXISTS lookup_regions", "CREATE TABLE lookup_regions (code TEXT, label TEXT)",
                "INSERT INTO lookup_regions VALUES ('Paris', 'IDF'), ('O''Hara\\', 'pg')");
        // The Java literal holds two backslashes here, and MySQL reads a backslash in a string
        // literal as an escape, so the stored key is O'Hara followed by one backslash. That is the
        // same key the PostgreSQL insert stores from a single backslash. The labels 'pg' and
        // 'maria' differ so a lookup shows which database answered.
        SqlHosts.execute(SqlHosts.MARIA, "DROP TABLE IF EXISTS lookup_regions", "CREATE TABLE lookup_regions (code TEXT, label TEXT)",
                "INSERT INTO lookup_regions VALUES ('Paris', 'IDF'), ('O''Hara\\\\', 'maria')");
        // One PostgreSQL connection JSON serves both as the bundled connection and as remapped
        // connection pg. The loaded customers table therefore lives on the same database that
        // tableRows queries.
        String pg = SqlHosts.connectionJson(SqlHosts.PG, SqlHosts.password(SqlHosts.PG));
        startFreshNode(Map.of("config/server.json", "{\"bundledConnection\": " + pg + ", \"remappedConnections\": {\"pg\": " + pg + ", \"maria\": "
                + SqlHosts.connectionJson(SqlHosts.MARIA, SqlHosts.password(SqlHosts.MARIA)) + "}}"));
        deploy("lksvc", "g1");
    }

    /**
     * Creates the service if it does not exist yet, writes a generation holding CONFIG and the
     * customers part file, then switches to it. The test names say the bundled dataset is loaded
     * at the switch, so a switch that fails makes the assertion show the reply body.
     */
    private static void deploy(String serviceId, String generationId) throws Exception {
        admin("POST", "/admin/api/services?ignoreIfExists=true", "{\"serviceId\": \"" + serviceId + "\"}");
        File gen = makeGeneration(new File(HOME, "services/" + serviceId + "/gens/" + generationId), generationId, 1000, "15", CONFIG);
        writeFile(new File(gen, "datasets/customers/part-0.tsv"), CUSTOMERS_TSV);
        Reply switched = admin("POST", "/admin/api/services/" + serviceId + "/actions/switchTo/" + generationId);
        assertEquals(200, switched.status, switched.body);
    }

    /**
     * Returns null when to_regclass finds no table of that name in the public schema, and
     * otherwise one "id|name|city|score" string per row. Rows are ordered by id and then name, so
     * the two key-2 rows come back as Bob then Bobby. getObject keeps a SQL NULL as the text
     * "null", as in "2|Bobby|Nice|null".
     */
    private static List<String> tableRows(String table) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = SqlHosts.open(SqlHosts.PG); Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("SELECT to_regclass('public." + table + "') IS NOT NULL")) {
            rs.next();
            if (!rs.getBoolean(1)) {
                return null;
            }
            // Running a new query on the same Statement closes the existence-check ResultSet,
            // which has already been read by then.
            try (ResultSet data = st.executeQuery("SELECT id, name, city, score FROM " + table + " ORDER BY id, name")) {
                while (data.next()) {
                    rows.add(data.getInt(1) + "|" + data.getString(2) + "|" + data.getString(3) + "|" + data.getObject(4));
                }
            }
        }
        return rows;
    }

    /**
     * Reads the whole mapping file each time, so every call sees the state after the latest switch
     * or delete.
     */
    private static String mappingFile() throws Exception {
        return new String(Files.readAllBytes(new File(HOME, "loaded-data-mapping.json").toPath()));
    }

    @Test
    void datasetIsLoadedAtSwitchAndDroppedWithItsGeneration() throws Exception {
        // Tracing the TSV gives table lkload_customers_g1, named from service, resource and
        // generation. In it the doubled quotes of "Carl ""C""" become Carl "C", the score 2
        // becomes 2.0 and the empty score becomes null.
        deploy("lkload", "g1");
        assertEquals(List.of("1|Ann|Paris|1.5", "2|Bob|Lyon|2.0", "2|Bobby|Nice|null", "3|Carl \"C\"|Rome|3.25"), tableRows("lkload_customers_g1"));
        // Whitespace is stripped first so the check does not depend on how the mapping JSON is
        // formatted.
        assertTrue(mappingFile().replaceAll("\\s", "").contains("\"serviceId\":\"lkload\",\"resourceId\":\"customers\",\"genId\":\"g1\",\"tableLike\":\"lkload_customers_g1\""), mappingFile());

        // A second generation gets its own table, g2 with 4 rows. Deleting g1 must then drop only
        // g1's table and mapping entry and keep g2's.
        deploy("lkload", "g2");
        assertEquals(4, tableRows("lkload_customers_g2").size());
        Reply deleted = admin("DELETE", "/admin/api/services/lkload/generations/g1");
        assertEquals(200, deleted.status, deleted.body);
        assertEquals(null, tableRows("lkload_customers_g1"));
        assertFalse(mappingFile().contains("lkload_customers_g1"), mappingFile());
        assertTrue(mappingFile().contains("lkload_customers_g2"), mappingFile());
    }

    /**
     * No API key is sent because CONFIG sets authMethod PUBLIC. The input object is wrapped as the
     * data member of the request.
     */
    private static Reply lookup(String endpointId, String data) throws Exception {
        return call("POST", "/public/api/v1/lksvc/" + endpointId + "/lookup", "{\"data\": " + data + "}", null);
    }

    /**
     * Checks for status 200 and exactly one result, then returns that result's JSON text so the
     * tests can compare the whole object, including member order.
     */
    private static String result(Reply reply) {
        assertEquals(200, reply.status, reply.body);
        JsonArray results = reply.json().getAsJsonArray("results");
        assertEquals(1, results.size(), reply.body);
        return results.get(0).toString();
    }

    @Test
    void lookupOfAKnownKey() throws Exception {
        // The numeric input 1 comes back in data as the string "1", while the looked-up score
        // stays the number 1.5.
        assertEquals("{\"ignored\":false,\"data\":{\"customer\":\"1\",\"customer_name\":\"Ann\",\"customer_score\":1.5}}", result(lookup("lenient", "{\"customer\": 1}")));
        Reply reply = lookup("drop", "{\"customer\": 3}");
        assertEquals("{\"ignored\":false,\"data\":{\"customer\":\"3\",\"customer_name\":\"Carl \\\"C\\\"\",\"customer_score\":3.25}}", result(reply));
        assertEquals("drop", reply.json().getAsJsonObject("apiContext").get("endpointId").getAsString());
    }

    @Test
    void lookupOfUnknownDuplicatedAndMissingKeysFollowsTheBehaviours() throws Exception {
        // Key 9 matches no row, key 2 matches two rows, and the third input has no customer field
        // at all. The lenient endpoint passes the first and third inputs through unchanged and
        // returns Bob's values for key 2.
        String[][] cases = {
            // input, data of the lenient endpoint, ignore reason of the drop endpoint, error of the error endpoint
            {"{\"customer\": 9}", "{\"customer\":\"9\"}", "NO_LOOKUP_MATCH", "Lookup value not found"},
            {"{\"customer\": 2}", "{\"customer\":\"2\",\"customer_name\":\"Bob\",\"customer_score\":2.0}", "MULTIPLE_LOOKUP_MATCHES", "Multiple matches"},
            {"{\"other\": \"x\"}", "{\"other\":\"x\"}", "MISSING_LOOKUP_KEY", "MissingLookupKeyException"},
        };
        for (String[] c : cases) {
            assertEquals("{\"ignored\":false,\"data\":" + c[1] + "}", result(lookup("lenient", c[0])));
            assertEquals("{\"ignored\":true,\"ignoreReason\":\"" + c[2] + "\"}", result(lookup("drop", c[0])));
            Reply error = lookup("error", c[0]);
            // The error endpoint answers 500 and carries the reason in the body, instead of a
            // result marked ignored.
            assertEquals(500, error.status);
            assertTrue(error.body.contains(c[3]), error.body);
        }
        // A body without a data member is refused with 400 before any lookup runs.
        assertEquals(400, call("POST", "/public/api/v1/lksvc/lenient/lookup", "{}", null).status);
    }

    @Test
    void lookupMultiWithSeveralItems() throws Exception {
        // The four items cover a found key, an unknown key, key "1" given as a string together
        // with a context, and empty data. The results are checked by position, so they come back
        // in item order.
        Reply reply = call("POST", "/public/api/v1/lksvc/drop/lookup-multi", "{\"items\": [{\"data\": {\"customer\": 3}}, {\"data\": {\"customer\": 9}},"
                + " {\"data\": {\"customer\": \"1\"}, \"context\": {\"user\": \"u1\"}}, {\"data\": {}}]}", null);
        assertEquals(200, reply.status, reply.body);
        JsonArray results = reply.json().getAsJsonArray("results");
        assertEquals(4, results.size(), reply.body);
        assertEquals("Carl \"C\"", results.get(0).getAsJsonObject().getAsJsonObject("data").get("customer_name").getAsString());
        assertEquals("NO_LOOKUP_MATCH", results.get(1).getAsJsonObject().get("ignoreReason").getAsString());
        assertEquals("Ann", results.get(2).getAsJsonObject().getAsJsonObject("data").get("customer_name").getAsString());
        assertEquals("MISSING_LOOKUP_KEY", results.get(3).getAsJsonObject().get("ignoreReason").getAsString());
        // An empty items list gives an empty results array, while a body without items is refused
        // with 400.
        Reply none = call("POST", "/public/api/v1/lksvc/lenient/lookup-multi", "{\"items\": []}", null);
        assertEquals("[]", none.json().getAsJsonArray("results").toString(), none.body);
        assertEquals(400, call("POST", "/public/api/v1/lksvc/drop/lookup-multi", "{}", null).status);
    }

    @Test
    void lookupSimpleFromQueryParameters() throws Exception {
        // lookup-simple takes the input from query parameters, so customer=3 finds the same row as
        // the POSTed {"customer": 3}.
        JsonObject customer = data(call("GET", "/public/api/v1/lksvc/lenient/lookup-simple?customer=3", null, null));
        assertEquals("Carl \"C\"", customer.get("customer_name").getAsString());
        for (String db : new String[] {"pg", "maria"}) {
            String path = "/public/api/v1/lksvc/" + db + "region/lookup-simple?code=";
            assertEquals("IDF", data(call("GET", path + "Paris", null, null)).get("region").getAsString());
            // The percent-encoded key is the O'Hara-and-backslash key seeded in start(). The label
            // found is the database's own name, which proves each endpoint read its own
            // connection's table.
            assertEquals(db, data(call("GET", path + "O%27Hara%5C", null, null)).get("region").getAsString());
        }
    }

    /**
     * Assumes at least one result and returns the data object of the first one.
     */
    private static JsonObject data(Reply reply) {
        assertEquals(200, reply.status, reply.body);
        return reply.json().getAsJsonArray("results").get(0).getAsJsonObject().getAsJsonObject("data");
    }
}
