/*
 * Starts the server's main class as a separate JVM and checks it only from outside: over HTTP, by
 * its exit status, and through its log and the files it writes. Each start gets an environment
 * built by env and a home beside the test's own DKU_LAMBDA_HOME. Both tests delete that home
 * first, so they must not run at the same time.
 */
package com.daltetra.lambda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/** The program's start, LambdaServerMain.main, run in its own process as the README start command runs it. */
public class MainStartTest {
    /**
     * Sits beside the test's own home rather than inside it, so deleting it leaves that home
     * alone.
     */
    private static final File HOME = new File(new File(System.getenv("DKU_LAMBDA_HOME")).getAbsoluteFile().getParentFile(), "main-start-home");
    private final HttpClient http = HttpClient.newHttpClient();

    /**
     * Binding to port 0 lets the system pick a free port; the socket is closed so the child can
     * bind the same number.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private Process start(Map<String, String> env) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), LambdaServerMain.class.getName());
        // Inherited DKU variables and DIP_HOME are dropped first so only the given map reaches the
        // child; otherwise a variable a test removes, such as DKUINSTALLDIR, would still come
        // through from this process.
        pb.environment().keySet().removeIf(k -> k.startsWith("DKU") || k.equals("DIP_HOME"));
        pb.environment().putAll(env);
        // Error output is merged into standard output, and the log file is rewritten on each
        // start, so a test reads only the process it just started.
        pb.redirectErrorStream(true).redirectOutput(new File(HOME.getParentFile(), "main-start.log"));
        return pb.start();
    }

    private Map<String, String> env(int port) {
        Map<String, String> env = new HashMap<>();
        env.put("DKU_LAMBDA_HOME", HOME.getPath());
        env.put("DIP_HOME", HOME.getPath());
        env.put("DKU_APIMAIN_PORT", Integer.toString(port));
        env.put("DKUINSTALLDIR", System.getenv("DKUINSTALLDIR"));
        env.put("DKUPYTHONBIN", System.getenv("DKUPYTHONBIN"));
        env.put("DKURBIN", System.getenv("DKURBIN"));
        return env;
    }

    private HttpResponse<String> get(String url) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void mainServesOnItsPortAndMetricsOnLoopback() throws Exception {
        FileUtils.deleteDirectory(HOME);
        new File(HOME, "services").mkdirs();
        int port = freePort();
        int metricsPort = freePort();
        Map<String, String> env = env(port);
        env.put("DKU_APINODE_LOCAL_METRICS_PORT", Integer.toString(metricsPort));
        Process p = start(env);
        try {
            HttpResponse<String> ping = null;
            // Up to 120 tries 500 ms apart, about a minute; a refused connection means main is not
            // listening yet, and the alive check fails at once if main has already exited.
            for (int i = 0; i < 120 && ping == null; i++) {
                try {
                    ping = get("http://127.0.0.1:" + port + "/public/api/v1/ping");
                } catch (java.io.IOException e) {
                    assertTrue(p.isAlive(), "main exited");
                    Thread.sleep(500);
                }
            }
            assertEquals("{}", ping.body());
            assertEquals("{}", get("http://127.0.0.1:" + metricsPort + "/ping").body());
            assertTrue(get("http://127.0.0.1:" + metricsPort + "/metrics-json").body().contains("\"gauges\""));
            assertTrue(get("http://127.0.0.1:" + metricsPort + "/metrics-prometheus").body().contains("# TYPE"));
            assertEquals(500, get("http://127.0.0.1:" + metricsPort + "/nope").statusCode());
            assertTrue(new File(HOME, "run/shared-secret.txt").isFile());
        } finally {
            // Killed and waited for so the next test's delete does not run against a live server.
            p.destroyForcibly().waitFor();
        }
    }

    @Test
    void failedStartsExitWithTheirReason() throws Exception {
        FileUtils.deleteDirectory(HOME);
        // With the home deleted and not recreated, main must exit with status 1 within 60 seconds
        // and write its reason to the log.
        Process missingHome = start(env(freePort()));
        assertTrue(missingHome.waitFor(60, TimeUnit.SECONDS));
        assertEquals(1, missingHome.exitValue());
        String log = new String(Files.readAllBytes(new File(HOME.getParentFile(), "main-start.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("Home dir does not exist"), log);

        // Once the home exists, the missing install dir is reported in error.json inside it
        // instead.
        HOME.mkdirs();
        Map<String, String> env = env(freePort());
        env.remove("DKUINSTALLDIR");
        Process noInstallDir = start(env);
        assertTrue(noInstallDir.waitFor(60, TimeUnit.SECONDS));
        assertEquals(1, noInstallDir.exitValue());
        String error = new String(Files.readAllBytes(new File(HOME, "error.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(error.contains("Missing DKUINSTALLDIR environment variable"), error);
    }
}
