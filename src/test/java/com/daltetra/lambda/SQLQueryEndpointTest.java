/*
 * Runs SQL_QUERY endpoints against real PostgreSQL and MariaDB servers through the public HTTP
 * API. The setup seeds the table sqlep_items on both servers, starts the node once to get the
 * PostgreSQL password encrypted with the node's key, then restarts it with a server.json that maps
 * the connections "pg" and "maria" and caps each SQL endpoint at one pooled connection. It then
 * deploys generation g1 with five endpoints, and every test shares that node and table. The
 * restock test adds 10 to row c for good, so the other assertions are picked to hold whether it
 * runs before or after them.
 */
package com.daltetra.lambda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.google.gson.JsonObject;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SQL_QUERY endpoints on PostgreSQL and MariaDB, called as a client calls them. */
public class SQLQueryEndpointTest extends ApiNodeTestBase {
    /**
     * One positional parameter, bound from minQty; ORDER BY id fixes the row order, so results can
     * be compared as exact JSON text.
     */
    private static final String ITEMS = "SELECT id, name FROM sqlep_items WHERE qty >= ? ORDER BY id";

    /**
     * Values go into the JSON unescaped, so ids, connection names and the SQL must not hold double
     * quotes or backslashes; queries is the comma-joined output of query().
     */
    private static String endpoint(String id, String connection, String queries) {
        return String.format("{\"id\": \"%s\", \"type\": \"SQL_QUERY\", \"connection\": \"%s\", \"queries\": [%s]}", id, connection, queries);
    }

    /**
     * Parameter names become inputParameters in the order given, and that order matches the ?
     * placeholders: restock binds add to the first ? and name to the second.
     */
    private static String query(String sql, boolean postCommit, String... params) {
        StringBuilder ps = new StringBuilder();
        for (String p : params) {
            // A comma goes before every entry but the first; with no names the list stays empty
            // and the JSON reads "inputParameters": [].
            ps.append(ps.length() > 0 ? ", " : "").append("{\"name\": \"").append(p).append("\"}");
        }
        return String.format("{\"query\": \"%s\", \"postCommit\": %s, \"inputParameters\": [%s]}", sql, postCommit, ps);
    }

    @BeforeAll
    static void start() throws Exception {
        for (String host : new String[] {SqlHosts.PG, SqlHosts.MARIA}) {
            // Dropping and recreating the table makes each run start from qty 1, 5 and 9 for a, b
            // and c, whatever earlier runs left.
            SqlHosts.execute(host, "DROP TABLE IF EXISTS sqlep_items", "CREATE TABLE sqlep_items (id INT, name VARCHAR(10), qty INT)",
                    "INSERT INTO sqlep_items VALUES (1, 'a', 1), (2, 'b', 5), (3, 'c', 9)");
        }
        // The PostgreSQL password is stored encrypted with the node's own key, so the node is
        // started once to make that key.
        startFreshNode();
        // The running node's Spring context supplies the encryption service, so the result depends
        // on the key of this node's home.
        String encrypted = SpringUtils.getBean(PasswordEncryptionService.class).encryptIfNotEncrypted(SqlHosts.password(SqlHosts.PG));
        assertTrue(!encrypted.contains(SqlHosts.password(SqlHosts.PG)));
        // The node is stopped so the rewritten server.json is read on the next start.
        stopNode();
        // The MariaDB password stays plain. With maxPooledConnections 1, each endpoint keeps a
        // single connection that later requests reuse, so uncommitted work or a failed transaction
        // would show up on the next call.
        writeFile(new File(HOME, "config/server.json"), "{\"remappedConnections\": {"
                + "\"pg\": " + SqlHosts.connectionJson(SqlHosts.PG, encrypted) + ", "
                + "\"maria\": " + SqlHosts.connectionJson(SqlHosts.MARIA, SqlHosts.password(SqlHosts.MARIA)) + "},"
                + " \"endpointDefaults\": {\"sql\": {\"maxPooledConnections\": 1}}}");
        startNode();

        admin("POST", "/admin/api/services", "{\"serviceId\": \"sqlsvc\"}");
        // PUBLIC auth lets the tests call with no key. restock and hold each run an update and
        // then a select in the same request; only restock's update has postCommit set.
        makeGeneration(new File(HOME, "services/sqlsvc/gens/g1"), "g1", 1000, "15", "{\"authMethod\": \"PUBLIC\", \"endpoints\": ["
                + endpoint("pg-items", "pg", query(ITEMS, false, "minQty")) + ", "
                + endpoint("maria-items", "maria", query(ITEMS, false, "minQty")) + ", "
                + endpoint("restock", "pg", query("UPDATE sqlep_items SET qty = qty + ? WHERE name = ?", true, "add", "name") + ", "
                        + query("SELECT qty FROM sqlep_items WHERE name = ?", false, "name")) + ", "
                + endpoint("div", "pg", query("SELECT 100 / ? AS q, CAST(? AS CHAR(3)) AS tag", false, "d", "tag")) + ", "
                + endpoint("hold", "pg", query("UPDATE sqlep_items SET qty = qty + 1 WHERE name = 'a'", false) + ", "
                        + query("SELECT qty FROM sqlep_items WHERE name = 'a'", false)) + "]}");
        // Nothing is served until the switch to g1 succeeds.
        Reply switched = admin("POST", "/admin/api/services/sqlsvc/actions/switchTo/g1");
        assertEquals(200, switched.status, switched.body);
    }

    private static Reply query(String endpointId, String body) throws Exception {
        // The body is sent as given, with no quote conversion, so callers pass real JSON.
        return call("POST", "/public/api/v1/sqlsvc/" + endpointId + "/query", body, null);
    }

    private static String rows(Reply reply, int queryIndex) {
        assertEquals(200, reply.status, reply.body);
        // Values come back as JSON strings, so id 2 reads "2"; the index picks one query's result
        // in a multi-query endpoint.
        return reply.json().getAsJsonArray("results").get(queryIndex).getAsJsonObject().get("rows").toString();
    }

    @Test
    void selectWithParametersOnPostgreSQLAndMariaDB() throws Exception {
        for (String ep : new String[] {"pg-items", "maria-items"}) {
            // With minQty 5, qty 5 and 9 qualify, giving rows b and c on both databases.
            Reply r = query(ep, "{\"minQty\": 5}");
            assertEquals("[[\"2\",\"b\"],[\"3\",\"c\"]]", rows(r, 0), ep);
            JsonObject first = r.json().getAsJsonArray("results").get(0).getAsJsonObject();
            assertEquals("id", first.getAsJsonArray("columns").get(0).getAsJsonObject().get("name").getAsString());
            assertEquals(ep, r.json().getAsJsonObject("apiContext").get("endpointId").getAsString());
        }
        // Query-string parameters bind too: minQty=6 drops b (qty 5) and keeps c.
        assertEquals("[[\"3\",\"c\"]]", rows(call("GET", "/public/api/v1/sqlsvc/pg-items/query?minQty=6", null, null), 0));
    }

    @Test
    void updateWithPostCommitIsSeenByALaterQuery() throws Exception {
        // c's qty goes from 9 to 9 + 10 = 19, and the second query of the same request reads 19;
        // updatedRows counts the one row changed.
        Reply r = query("restock", "{\"add\": 10, \"name\": \"c\"}");
        assertEquals(1, r.json().getAsJsonArray("results").get(0).getAsJsonObject().get("updatedRows").getAsInt(), r.body);
        assertEquals("[[\"19\"]]", rows(r, 1));
        // Another endpoint: another pooled connection
        assertEquals("[[\"3\",\"c\"]]", rows(query("pg-items", "{\"minQty\": 10}"), 0));
    }

    @Test
    void workLeftUncommittedIsRolledBackAtTheEndOfTheRequest() throws Exception {
        // Each request on the endpoint's only pooled connection sees its own update alone
        assertEquals("[[\"2\"]]", rows(query("hold", "{}"), 1));
        // The same answer twice shows the first request's update was undone: row a goes 1 to 2
        // within each request, and it would read 3 here had the first update stayed.
        assertEquals("[[\"2\"]]", rows(query("hold", "{}"), 1));
    }

    @Test
    void failingQueryAnswersAnErrorAndTheEndpointStillWorks() throws Exception {
        // PostgreSQL refuses 100 / 0, and the node answers 500 with the database's message.
        Reply failed = query("div", "{\"d\": 0, \"tag\": \"x\"}");
        assertEquals(500, failed.status);
        assertTrue(failed.body.contains("division by zero"), failed.body);
        // The endpoint's only pooled connection must have been rolled back
        assertEquals("[[\"25\",\"x  \"]]", rows(query("div", "{\"d\": 4, \"tag\": \"x\"}"), 0));
    }

    @Test
    void missingParameterIsBoundAsNullAndJsonNullIsRefused() throws Exception {
        // tag is absent, so it binds NULL and comes back as null, while 100 / 2 gives 50; the GET
        // below gives 100 / 5 = 20.
        assertEquals("[[\"50\",null]]", rows(query("div", "{\"d\": 2}"), 0));
        assertEquals("[[\"20\",null]]", rows(call("GET", "/public/api/v1/sqlsvc/div/query?d=5", null, null), 0));
        // An explicit JSON null is not treated as absent: it is refused with 400, and the message
        // names the parameter.
        Reply refused = query("div", "{\"d\": 2, \"tag\": null}");
        assertEquals(400, refused.status, refused.body);
        assertTrue(refused.body.contains("parameter tag"), refused.body);
    }
}
