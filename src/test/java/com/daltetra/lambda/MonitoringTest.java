/*
 * Checks the node's monitoring: the admin metrics routes, the activity metrics read on demand and
 * pushed on a schedule, and the report sent to a Graphite carbon server. Setup starts a fake
 * carbon server whose lines collect in a shared queue, starts the node pointed at it and makes one
 * good and one failing call. The tests share that node and its counters, so they run in a fixed
 * order; each one's expected numbers depend on the calls made before it.
 */
package com.daltetra.lambda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.quartz.CronTrigger;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

import com.sun.net.httpserver.HttpServer;

/**
 * The metrics routes, the activity metrics pulled and pushed, and the Graphite reporting that main
 * starts when graphiteCarbonServerURL is set (checked last: its first report comes a minute after
 * the start).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class MonitoringTest extends AuditMonitoringTestBase {
    /**
     * Every line any carbon connection sends, in arrival order; the listener thread fills it and
     * the last test drains it.
     */
    private static final BlockingQueue<String> carbonLines = new LinkedBlockingQueue<>();
    /**
     * Key of the scheduled job that pushes activity metrics; the push test checks its trigger and
     * whether it exists.
     */
    private static final JobKey SEND_ACTIVITY = JobKey.jobKey("dku.SendActivity-job");

    @BeforeAll
    static void start() throws Exception {
        ServerSocket carbon = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            // Serves one connection at a time, reading until the sender closes it; it stops only
            // on an I/O error, and as a daemon it never keeps the JVM running.
            while (true) {
                try (Socket s = carbon.accept(); BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
                    r.lines().forEach(carbonLines::add);
                } catch (IOException e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
        // The pfx prefix starts every reported name, which is how the last test finds its line.
        startFreshNode(nodeFiles("{\"graphiteCarbonServerURL\": \"127.0.0.1:" + carbon.getLocalPort() + "\", \"graphiteCarbonPrefix\": \"pfx\"}"));
        mainStep("startGraphiteReporterIfNeeded");
        // One success and one failure, so the counts checked next are 2 requests, 1 success and 2
        // timed calls.
        assertEquals(200, runFn("{\"x\": 3}").status);
        assertEquals(500, runFn("{\"y\": 3}").status);
    }

    @Test
    @Order(1)
    void metricsRoutes() throws Exception {
        JsonObject metrics = admin("GET", "/admin/api/metrics").json();
        assertEquals(2, metrics.getAsJsonObject("meters").getAsJsonObject("dku.lambda.service.s1.fn.requests").get("count").getAsInt());
        // The public route's timer is keyed by its template with placeholders, not by the ids that
        // were called.
        assertTrue(metrics.getAsJsonObject("timers").has("dku.api.internal.calltime.public.api.v1.{serviceId}.{endpointId}.run"));

        String prometheus = admin("GET", "/admin/api/metrics-prometheus").body;
        // In the Prometheus text, dots become underscores and the meter gets a _total suffix; the
        // single success shows as 1.0.
        assertTrue(prometheus.contains("\ndku_lambda_service_s1_fn_successRequests_total 1.0\n"), prometheus);

        JsonObject stats = admin("GET", "/admin/api/services/s1/stats").json().getAsJsonArray("endpoints").get(0).getAsJsonObject();
        assertEquals("fn", stats.get("enpdointId").getAsString());
        assertEquals(2, stats.getAsJsonObject("requests").get("count").getAsInt());
        assertEquals(1, stats.getAsJsonObject("successRequests").get("count").getAsInt());
        assertEquals(2, stats.getAsJsonObject("processingTime").get("count").getAsInt());

        // An unknown service gives 404; the admin routes refuse a call without credentials with
        // 401.
        assertEquals(404, admin("GET", "/admin/api/services/nope/stats").status);
        assertEquals(401, call("GET", "/admin/api/metrics", null, null).status);
    }

    @Test
    @Order(2)
    void activityMetricsPulled() throws Exception {
        // A fresh call, so that every line of this first reading, errors included, has a value
        // above zero.
        runFn("{\"x\": 4}");
        List<String[]> lines = Arrays.stream(admin("GET", "/admin/api/activity-metrics").body.split("\n")).map(l -> l.split(" ")).collect(Collectors.toList());
        assertEquals(List.of("dep1.fn.requests_per_s", "dep1.fn.errors_per_s", "dep1.fn.avg_time_ms", "dep1.fn.p95_time_ms"),
                lines.stream().map(l -> l[0]).collect(Collectors.toList()));
        long now = System.currentTimeMillis() / 1000;
        // Each line is a name, a value and a time in epoch seconds, which must be within a minute
        // of the test's clock.
        for (String[] l : lines) {
            assertEquals(3, l.length);
            assertTrue(Double.parseDouble(l[1]) > 0, String.join(" ", l));
            assertTrue(Math.abs(Long.parseLong(l[2]) - now) < 60);
        }
        // The rates are counted from the previous reading: with no request since, they are 0 and
        // the timing lines are left out.
        String[] again = admin("GET", "/admin/api/activity-metrics").body.split("\n");
        assertEquals(2, again.length);
        assertTrue(again[0].startsWith("dep1.fn.requests_per_s 0.0 ") && again[1].startsWith("dep1.fn.errors_per_s 0.0 "), again[0]);
    }

    @Test
    @Order(3)
    void activityPushedEveryMinute() throws Exception {
        List<Received> received = new CopyOnWriteArrayList<>();
        HttpServer deployer = receiver(received);
        // The key is stored encrypted in the settings; the push must still send the plain key.
        String key = SpringUtils.getBean(PasswordEncryptionService.class).encryptIfNotEncrypted("deployer-key");
        String push = "{\"type\": \"PUSH_EXPLICIT\", \"activityServerAPIURL\": \"" + receiverUrl(deployer) + "activity\", \"apiKey\": \"" + key + "\"}";
        assertEquals(200, admin("POST", "/admin/api/activity-monitoring-settings", push).status);

        Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
        // Quartz cron with seconds first: second 0 of every minute. Firing the job by hand avoids
        // that wait, and the loop waits up to 300 × 100 ms, 30 seconds, for the first request.
        assertEquals("0 */1 * * * ?", ((CronTrigger) scheduler.getTriggersOfJob(SEND_ACTIVITY).get(0)).getCronExpression());
        scheduler.triggerJob(SEND_ACTIVITY);
        for (int i = 0; i < 300 && received.isEmpty(); i++) {
            Thread.sleep(100);
        }
        Received r = received.get(0);
        // The plain key is sent as the Basic user name with an empty password, the base64 of
        // "deployer-key:".
        assertEquals("Basic " + Base64.getEncoder().encodeToString("deployer-key:".getBytes(StandardCharsets.UTF_8)), r.headers.getFirst("Authorization"));
        assertTrue(r.body.startsWith("graphitePayload="), r.body);
        // The form body has a single graphitePayload field holding the same name, value and time
        // lines as the pull route.
        String[] payload = URLDecoder.decode(r.body.substring("graphitePayload=".length()), StandardCharsets.UTF_8).split("\n");
        // The value pattern admits a Double's exponent form, such as 1.0E-2.
        assertTrue(payload[0].matches("dep1\\.fn\\.requests_per_s [0-9.E-]+ \\d+"), payload[0]);
        assertTrue(payload[1].startsWith("dep1.fn.errors_per_s "), payload[1]);
        deployer.stop(0);

        // Saved: after a restart, main's start schedules the job again.
        stopNode();
        // Clearing removes the job, so finding it after the restart proves the start step rebuilt
        // it from the saved config/server.json.
        scheduler.clear();
        startNode();
        mainStep("startActivityReporterIfNeeded");
        assertTrue(scheduler.checkExists(SEND_ACTIVITY));
        assertTrue(Files.readString(new File(HOME, "config/server.json").toPath()).contains("\"PUSH_EXPLICIT\""));

        // Switching to PULL unschedules the push; an unknown type is refused with 400.
        assertEquals(200, admin("POST", "/admin/api/activity-monitoring-settings", "{\"type\": \"PULL\"}").status);
        assertFalse(scheduler.checkExists(SEND_ACTIVITY));
        assertEquals(400, admin("POST", "/admin/api/activity-monitoring-settings", "{\"type\": \"SMOKE\"}").status);
    }

    @Test
    @Order(4)
    void graphiteReportsTheRegistry() throws Exception {
        String line;
        do {
            // Each line is waited for up to 90 seconds, skipping other metrics' lines, since the
            // first report comes about a minute after the reporter starts; a timeout returns null
            // and fails.
            line = carbonLines.poll(90, TimeUnit.SECONDS);
            assertNotNull(line, "no Graphite report");
        } while (!line.startsWith("pfx.apinodeserver.dku.lambda.service.s1.fn.requests.count "));
        // Graphite plaintext form: name, integer count, epoch seconds.
        assertTrue(line.matches("\\S+ [0-9]+ \\d+"), line);
    }
}
