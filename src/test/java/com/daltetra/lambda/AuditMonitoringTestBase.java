package com.daltetra.lambda;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/** The service of the audit and monitoring tests, and an HTTP receiver playing the outside servers on loopback. */
abstract class AuditMonitoringTestBase extends ApiNodeTestBase {
    /** config/server.json, and service s1 (deployment dep1, audit routing key rk) whose public Python function endpoint fn doubles x. */
    static Map<String, String> nodeFiles(String serverJson) {
        // Map.of rejects duplicate keys. The mapping gives g1 probability 1.0, so every query runs
        // on g1. The endpoint is PUBLIC, so runFn sends no key.
        return Map.of("config/server.json", serverJson,
                "services/s1/state.json", "{\"enabled\": true, \"activeMapping\": {\"entries\": [{\"generation\": \"g1\", \"proba\": 1.0}],"
                        + " \"auditRoutingKey\": \"rk\", \"auditMetadata\": {\"apiDeployerDeployment\": {\"deploymentId\": \"dep1\"}}}}",
                "services/s1/gens/g1/tag.json", "{\"generationId\": \"g1\", \"createdOn\": 1, \"createdWithDSSConfVersion\": \"15\"}",
                "services/s1/gens/g1/config.json", "{\"authMethod\": \"PUBLIC\", \"endpoints\": [{\"id\": \"fn\", \"type\": \"PY_FUNCTION\", \"userFunctionName\": \"f\"}]}",
                "services/s1/gens/g1/endpoint-fn/code.py", "def f(x):\n    return x * 2\n");
    }

    static Reply runFn(String input) throws Exception {
        return call("POST", "/public/api/v1/s1/fn/run", input, null);
    }

    static class Received {
        final Headers headers;
        final String body;

        Received(Headers headers, String body) {
            this.headers = headers;
            this.body = body;
        }
    }

    /** An HTTP server on 127.0.0.1 that records every request into received and answers 200 with an empty body. */
    static HttpServer receiver(List<Received> received) throws IOException {
        // Port 0 picks a free port, and a backlog of 0 keeps the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Runs on server threads, so received must be a list that tolerates concurrent adds.
            received.add(new Received(ex.getRequestHeaders(), new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            // A length of -1 means the response has no body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        return server;
    }

    static String receiverUrl(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Runs a start step of LambdaServerMain.main that the base class's start leaves out. */
    static void mainStep(String name) throws Exception {
        // getDeclaredMethod also finds private methods, but only ones with no parameters here.
        Method m = LambdaServerMain.class.getDeclaredMethod(name);
        m.setAccessible(true);
        // The target is null because the method is static. Its exceptions arrive wrapped in
        // InvocationTargetException.
        m.invoke(null);
    }
}
