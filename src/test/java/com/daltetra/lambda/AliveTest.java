/*
 * Checks the liveness routes of one shared node: ping, the node-wide isAlive with its forced
 * not-alive switch, and the per-service isAliveSimple and isFullyAlive checks with their error
 * messages.
 */
package com.daltetra.lambda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** ping, isAlive and the forced not-alive states of the node and of a service. */
public class AliveTest extends ApiNodeTestBase {
    @BeforeAll
    static void start() throws Exception {
        startFreshNode();
        // Both services get a generation g1 but only a is switched to it, so b stays disabled and
        // isFullyAlive fails on it.
        admin("POST", "/admin/api/services", "{\"serviceId\": \"a\"}");
        admin("POST", "/admin/api/services", "{\"serviceId\": \"b\"}");
        for (String svc : new String[] {"a", "b"}) {
            makeGeneration(new File(HOME, "services/" + svc + "/gens/g1"), "g1", 1000);
        }
        admin("POST", "/admin/api/services/a/actions/switchTo/g1");
    }

    @Test
    void pingAnswersAnEmptyObject() throws Exception {
        Reply ping = call("GET", "/public/api/v1/ping", null, null);
        assertEquals(200, ping.status);
        assertEquals("{}", ping.body);
    }

    @Test
    void nodeCanBeForcedNotAlive() throws Exception {
        JsonObject alive = call("GET", "/isAlive", null, null).json();
        assertTrue(alive.get("alive").getAsBoolean(), alive.toString());

        // Forcing the node not alive turns isAlive into 503 with forcedNotAlive set; it is set
        // alive again before the test ends because the other tests share this node.
        assertEquals(200, admin("POST", "/admin/api/set-not-alive").status);
        Reply notAlive = call("GET", "/isAlive", null, null);
        assertEquals(503, notAlive.status);
        assertTrue(notAlive.json().get("forcedNotAlive").getAsBoolean());

        assertEquals(200, admin("POST", "/admin/api/set-alive").status);
        assertEquals(200, call("GET", "/isAlive", null, null).status);
    }

    @Test
    void serviceAliveStatesAreReported() throws Exception {
        assertEquals(200, call("GET", "/monitoring/api/a/isAliveSimple", null, null).status);
        Reply disabled = call("GET", "/monitoring/api/b/isAliveSimple", null, null);
        assertEquals(400, disabled.status);
        assertTrue(disabled.body.contains("This service is disabled"), disabled.body);
        // isFullyAlive fails as soon as one service is not alive, and its message names service b
        // and the reason.
        Reply fully = call("GET", "/monitoring/api/isFullyAlive", null, null);
        assertEquals(400, fully.status);
        assertTrue(fully.body.contains("The service with id b is not alive. This service is disabled"), fully.body);

        // The forced state of service a is undone before the test ends, so a answers 200 again for
        // the other tests.
        assertEquals(200, admin("POST", "/admin/api/services/a/actions/setNotAlive").status);
        Reply forced = call("GET", "/monitoring/api/a/isAliveSimple", null, null);
        assertTrue(forced.body.contains("This service is forced as not-alive"), forced.body);
        assertEquals(200, admin("POST", "/admin/api/services/a/actions/setAlive").status);
        assertEquals(200, call("GET", "/monitoring/api/a/isAliveSimple", null, null).status);
        // An unknown service id is reported in the body; the status is not checked here.
        assertTrue(call("GET", "/monitoring/api/nope/isAliveSimple", null, null).body.contains("Service nope does not exist"));
    }
}
