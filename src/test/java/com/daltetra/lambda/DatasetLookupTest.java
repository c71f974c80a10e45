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
    private static final String CUSTOMERS = "{\"resourceId\": \"customers\", \"packagingType\": \"BUNDLED_TOCONNECTION\", \"bundledFormatType\": \"csv\","
            + " \"dssDataset\": {\"name\": \"customers\", \"type\": \"Filesystem\", \"managed\": true, \"schema\": {\"columns\": ["
            + "{\"name\": \"id\", \"type\": \"int\"}, {\"name\": \"name\", \"type\": \"string\"}, {\"name\": \"city\", \"type\": \"string\"},"
            + " {\"name\": \"score\", \"type\": \"double\"}]}}}";
    private static final String REGIONS = "{\"resourceId\": \"regions\", \"packagingType\": \"REFERENCED\", \"dssDataset\": {\"name\": \"regions\","
            + " \"type\": \"PostgreSQL\", \"params\": {\"connection\": \"pg\", \"schema\": \"public\", \"table\": \"lookup_regions\"},"
            + " \"schema\": {\"columns\": [{\"name\": \"code\", \"type\": \"string\"}, {\"name\": \"label\", \"type\": \"string\"}]}}}";
    /** Header line, a name with quotes, two rows of key 2, an empty score. */
    private static final String CUSTOMERS_TSV = "id\tname\tcity\tscore\n1\tAnn\tParis\t1.5\n2\tBob\tLyon\t2\n2\tBobby\tNice\t\n3\t\"Carl \"\"C\"\"\"\tRome\t3.25\n";

    private static String lookupEndpoint(String id, String behaviours) {
        return "{\"id\": \"" + id + "\", \"type\": \"DATASETS_LOOKUP\", \"lookups\": [{\"lookupResource\": \"customers\","
                + " \"on\": [{\"resourceLookupCol\": \"id\", \"inputLookupKey\": \"customer\"}],"
                + " \"columnsMapping\": {\"name\": \"customer_name\", \"score\": \"customer_score\"}" + behaviours + "}]}";
    }

    private static String behaviours(String notFound, String multimatch, String missingKey) {
        return String.format(", \"notFoundBehavior\": \"%s\", \"multimatchBehavior\": \"%s\", \"missingLookupKeyBehavior\": \"%s\"", notFound, multimatch, missingKey);
    }

    private static final String CONFIG = "{\"authMethod\": \"PUBLIC\", \"datasetResources\": [" + CUSTOMERS + ", " + REGIONS + "], \"endpoints\": ["
            + lookupEndpoint("lenient", "") + ", "
            + lookupEndpoint("drop", behaviours("DROP_ROW", "DROP_ROW", "DROP_ROW")) + ", "
            + lookupEndpoint("error", behaviours("ERROR", "ERROR", "ERROR")) + ", "
            + "{\"id\": \"region\", \"type\": \"DATASETS_LOOKUP\", \"lookups\": [{\"lookupResource\": \"regions\","
            + " \"on\": [{\"resourceLookupCol\": \"code\"}], \"columnsMapping\": {\"label\": \"region\"}}]}]}";

    @BeforeAll
    static void start() throws Exception {
        SqlHosts.execute(SqlHosts.PG, "DROP TABLE IF EXISTS lookup_regions", "CREATE TABLE lookup_regions (code TEXT, label TEXT)",
                "INSERT INTO lookup_regions VALUES ('Paris', 'IDF'), ('Lyon', 'ARA')");
        String pg = SqlHosts.connectionJson(SqlHosts.PG, SqlHosts.password(SqlHosts.PG));
        startFreshNode(Map.of("config/server.json", "{\"bundledConnection\": " + pg + ", \"remappedConnections\": {\"pg\": " + pg + "}}"));
        deploy("lksvc", "g1");
    }

    private static void deploy(String serviceId, String generationId) throws Exception {
        admin("POST", "/admin/api/services?ignoreIfExists=true", "{\"serviceId\": \"" + serviceId + "\"}");
        File gen = makeGeneration(new File(HOME, "services/" + serviceId + "/gens/" + generationId), generationId, 1000, "15", CONFIG);
        writeFile(new File(gen, "datasets/customers/part-0.tsv"), CUSTOMERS_TSV);
        Reply switched = admin("POST", "/admin/api/services/" + serviceId + "/actions/switchTo/" + generationId);
        assertEquals(200, switched.status, switched.body);
    }

    private static List<String> tableRows(String table) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = SqlHosts.open(SqlHosts.PG); Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("SELECT to_regclass('public." + table + "') IS NOT NULL")) {
            rs.next();
            if (!rs.getBoolean(1)) {
                return null;
            }
            try (ResultSet data = st.executeQuery("SELECT id, name, city, score FROM " + table + " ORDER BY id, name")) {
                while (data.next()) {
                    rows.add(data.getInt(1) + "|" + data.getString(2) + "|" + data.getString(3) + "|" + data.getObject(4));
                }
            }
        }
        return rows;
    }

    private static String mappingFile() throws Exception {
        return new String(Files.readAllBytes(new File(HOME, "loaded-data-mapping.json").toPath()));
    }

    @Test
    void datasetIsLoadedAtSwitchAndDroppedWithItsGeneration() throws Exception {
        deploy("lkload", "g1");
        assertEquals(List.of("1|Ann|Paris|1.5", "2|Bob|Lyon|2.0", "2|Bobby|Nice|null", "3|Carl \"C\"|Rome|3.25"), tableRows("lkload_customers_g1"));
        assertTrue(mappingFile().replaceAll("\\s", "").contains("\"serviceId\":\"lkload\",\"resourceId\":\"customers\",\"genId\":\"g1\",\"tableLike\":\"lkload_customers_g1\""), mappingFile());

        deploy("lkload", "g2");
        assertEquals(4, tableRows("lkload_customers_g2").size());
        Reply deleted = admin("DELETE", "/admin/api/services/lkload/generations/g1");
        assertEquals(200, deleted.status, deleted.body);
        assertEquals(null, tableRows("lkload_customers_g1"));
        assertFalse(mappingFile().contains("lkload_customers_g1"), mappingFile());
        assertTrue(mappingFile().contains("lkload_customers_g2"), mappingFile());
    }

    private static Reply lookup(String endpointId, String data) throws Exception {
        return call("POST", "/public/api/v1/lksvc/" + endpointId + "/lookup", "{\"data\": " + data + "}", null);
    }

    private static String result(Reply reply) {
        assertEquals(200, reply.status, reply.body);
        JsonArray results = reply.json().getAsJsonArray("results");
        assertEquals(1, results.size(), reply.body);
        return results.get(0).toString();
    }

    @Test
    void lookupOfAKnownKey() throws Exception {
        assertEquals("{\"ignored\":false,\"data\":{\"customer\":\"1\",\"customer_name\":\"Ann\",\"customer_score\":1.5}}", result(lookup("lenient", "{\"customer\": 1}")));
        Reply reply = lookup("drop", "{\"customer\": 3}");
        assertEquals("{\"ignored\":false,\"data\":{\"customer\":\"3\",\"customer_name\":\"Carl \\\"C\\\"\",\"customer_score\":3.25}}", result(reply));
        assertEquals("drop", reply.json().getAsJsonObject("apiContext").get("endpointId").getAsString());
    }

    @Test
    void lookupOfAnUnknownKey() throws Exception {
        assertEquals("{\"ignored\":false,\"data\":{\"customer\":\"9\"}}", result(lookup("lenient", "{\"customer\": 9}")));
        assertEquals("{\"ignored\":true,\"ignoreReason\":\"NO_LOOKUP_MATCH\"}", result(lookup("drop", "{\"customer\": 9}")));
        Reply error = lookup("error", "{\"customer\": 9}");
        assertEquals(500, error.status);
        assertTrue(error.body.contains("Lookup value not found"), error.body);
    }

    @Test
    void lookupOfAKeyMatchingTwoRows() throws Exception {
        assertEquals("{\"ignored\":false,\"data\":{\"customer\":\"2\",\"customer_name\":\"Bob\",\"customer_score\":2.0}}", result(lookup("lenient", "{\"customer\": 2}")));
        assertEquals("{\"ignored\":true,\"ignoreReason\":\"MULTIPLE_LOOKUP_MATCHES\"}", result(lookup("drop", "{\"customer\": 2}")));
        Reply error = lookup("error", "{\"customer\": 2}");
        assertEquals(500, error.status);
        assertTrue(error.body.contains("Multiple matches"), error.body);
    }

    @Test
    void lookupOfAMissingKey() throws Exception {
        assertEquals("{\"ignored\":false,\"data\":{\"other\":\"x\"}}", result(lookup("lenient", "{\"other\": \"x\"}")));
        assertEquals("{\"ignored\":true,\"ignoreReason\":\"MISSING_LOOKUP_KEY\"}", result(lookup("drop", "{\"customer\": null}")));
        assertEquals(500, lookup("error", "{\"other\": \"x\"}").status);
        Reply noData = call("POST", "/public/api/v1/lksvc/lenient/lookup", "{}", null);
        assertEquals(400, noData.status, noData.body);
    }

    @Test
    void lookupMultiWithSeveralItems() throws Exception {
        Reply reply = call("POST", "/public/api/v1/lksvc/drop/lookup-multi", "{\"items\": [{\"data\": {\"customer\": 3}}, {\"data\": {\"customer\": 9}},"
                + " {\"data\": {\"customer\": \"1\"}, \"context\": {\"user\": \"u1\"}}, {\"data\": {}}]}", null);
        assertEquals(200, reply.status, reply.body);
        JsonArray results = reply.json().getAsJsonArray("results");
        assertEquals(4, results.size(), reply.body);
        assertEquals("Carl \"C\"", results.get(0).getAsJsonObject().getAsJsonObject("data").get("customer_name").getAsString());
        assertEquals("NO_LOOKUP_MATCH", results.get(1).getAsJsonObject().get("ignoreReason").getAsString());
        assertEquals("Ann", results.get(2).getAsJsonObject().getAsJsonObject("data").get("customer_name").getAsString());
        assertEquals("MISSING_LOOKUP_KEY", results.get(3).getAsJsonObject().get("ignoreReason").getAsString());
        assertEquals(400, call("POST", "/public/api/v1/lksvc/drop/lookup-multi", "{}", null).status);
    }

    @Test
    void lookupSimpleFromQueryParameters() throws Exception {
        JsonObject customer = data(call("GET", "/public/api/v1/lksvc/lenient/lookup-simple?customer=3", null, null));
        assertEquals("Carl \"C\"", customer.get("customer_name").getAsString());
        // A resource read in place, from the dataset's own table on a remapped connection
        assertEquals("IDF", data(call("GET", "/public/api/v1/lksvc/region/lookup-simple?code=Paris", null, null)).get("region").getAsString());
    }

    private static JsonObject data(Reply reply) {
        assertEquals(200, reply.status, reply.body);
        return reply.json().getAsJsonArray("results").get(0).getAsJsonObject().getAsJsonObject("data");
    }
}
