/*
 * Checks the audit settings routes and the audit events of admin calls and queries against four
 * targets at once. start brings up a one-node Kafka with a consumer, a loopback receiver for the
 * event server and a log4j appender, then the node; each collector is read through its own method,
 * and await polls one of them until an event with a given field value appears. Every test posts
 * its own settings first, since node, targets and collected events are shared by all tests of the
 * class.
 */
package com.daltetra.lambda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.utils.Time;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;
import kafka.tools.StorageTool;

/**
 * The audit settings and the audit events of admin calls and queries, as each
 * target kind gets them: a log4j category, JSON lines in a folder, an event server (played here on
 * loopback) and a Kafka topic of a real broker (KRaft, one node on loopback).
 */
public class AuditTest extends AuditMonitoringTestBase {
    private static KafkaRaftServer kafka;
    private static KafkaConsumer<String, String> consumer;
    /**
     * Only touched from the test thread through kafkaValues, which keeps each polled batch because
     * the consumer never returns a record twice.
     */
    private static final List<ConsumerRecord<String, String>> kafkaRecords = new ArrayList<>();
    private static HttpServer eventServer;
    /**
     * Copy-on-write lists because the receiver's handler and the logging calls may add to them
     * from other threads while tests read them.
     */
    private static final List<Received> eventServerGot = new CopyOnWriteArrayList<>();
    private static final List<String> log4jLines = new CopyOnWriteArrayList<>();
    private static File folder;
    private static String targets;

    @BeforeAll
    static void start() throws Exception {
        String bootstrap = startKafka();
        Properties cp = new Properties();
        cp.put("bootstrap.servers", bootstrap);
        cp.put("key.deserializer", StringDeserializer.class.getName());
        cp.put("value.deserializer", StringDeserializer.class.getName());
        // earliest makes the first poll start at the beginning of the partition, so events
        // produced before it are still seen; assign needs no consumer group.
        cp.put("auto.offset.reset", "earliest");
        consumer = new KafkaConsumer<>(cp);
        consumer.assign(List.of(new TopicPartition("audit", 0)));

        eventServer = receiver(eventServerGot);
        // Collects the rendered message of each event logged to test.audit, the category the LOG4J
        // target in targets writes to.
        Logger.getLogger("test.audit").addAppender(new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                log4jLines.add(event.getRenderedMessage());
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        });
        startFreshNode(nodeFiles("{}"));
        folder = new File(HOME, "audit-out");
        // Encrypting needs the node's beans, so it runs after startFreshNode; the receiver is
        // later expected to get the key back in clear as Bearer event-key.
        String authKey = SpringUtils.getBean(PasswordEncryptionService.class).encryptIfNotEncrypted("event-key");
        targets = "{\"targets\": [{\"type\": \"LOG4J\", \"category\": \"test.audit\"}, {\"type\": \"FS_LIKE\", \"folder\": \"" + folder + "\"},"
                + " {\"type\": \"EVENT_SERVER\", \"url\": \"" + receiverUrl(eventServer) + "events\", \"authKey\": \"" + authKey + "\"},"
                + " {\"type\": \"KAFKA\", \"bootstrapServers\": \"" + bootstrap + "\", \"topic\": \"audit\", \"producerProperties\": {}}]}";
    }

    @AfterAll
    static void stopOutside() {
        // Stops only the outside servers; the node is stopped by the base class's stopNode, which
        // JUnit runs after this method.
        consumer.close();
        eventServer.stop(0);
        kafka.shutdown();
        kafka.awaitShutdown();
    }

    /** A one-node Kafka (broker and controller) on loopback, in a fresh folder; returns its bootstrap address. */
    private static String startKafka() throws Exception {
        File dir = Files.createTempDirectory(new File("target").toPath(), "kafka").toFile();
        int port = freePort();
        int controllerPort = freePort();
        Properties p = new Properties();
        // One process is both broker and controller, so it is the only quorum voter (node 1 on the
        // controller port), and replication factors and min ISR are 1.
        p.put("process.roles", "broker,controller");
        p.put("node.id", "1");
        p.put("listeners", "PLAINTEXT://127.0.0.1:" + port + ",CONTROLLER://127.0.0.1:" + controllerPort);
        p.put("controller.listener.names", "CONTROLLER");
        p.put("controller.quorum.voters", "1@127.0.0.1:" + controllerPort);
        p.put("log.dirs", dir.getAbsolutePath());
        p.put("num.partitions", "1");
        p.put("offsets.topic.replication.factor", "1");
        p.put("transaction.state.log.replication.factor", "1");
        p.put("transaction.state.log.min.isr", "1");
        p.put("num.network.threads", "1");
        p.put("num.io.threads", "1");
        p.put("background.threads", "1");
        p.put("log.cleaner.enable", "false");
        // The properties go to a file because the storage tool reads its config from one, while
        // the server is given them directly.
        File props = new File(dir, "server.properties");
        try (var w = Files.newBufferedWriter(props.toPath())) {
            p.store(w, null);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // format must prepare the log folder before a KRaft server can start; a non-zero exit code
        // fails the test with the tool's output as the message.
        assertEquals(0, StorageTool.execute(new String[] {"format", "-t", "q1bNzGMaTD6Zp6_9lOQwXg", "-c", props.getPath()}, new PrintStream(out)), out.toString());
        kafka = new KafkaRaftServer(KafkaConfig.fromProps(p), Time.SYSTEM);
        kafka.startup();
        return "127.0.0.1:" + port;
    }

    private static int freePort() throws Exception {
        // Port 0 lets the OS pick a free port, released when the socket closes so the broker can
        // bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static List<String> fsLines() {
        List<String> ret = new ArrayList<>();
        // The FS_LIKE target may not have created the folder yet, which gives an empty list; every
        // call rereads all lines of all files below it.
        if (folder.isDirectory()) {
            for (File f : FileUtils.listFiles(folder, null, true)) {
                try {
                    ret.addAll(Files.readAllLines(f.toPath()));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return ret;
    }

    private static List<String> eventServerBodies() {
        return eventServerGot.stream().map(r -> r.body).collect(Collectors.toList());
    }

    private static List<String> kafkaValues() {
        // Waits up to 100 ms for new records and returns the values of all records seen so far.
        consumer.poll(Duration.ofMillis(100)).forEach(kafkaRecords::add);
        return kafkaRecords.stream().map(ConsumerRecord::value).collect(Collectors.toList());
    }

    /** The event whose field key is value, once the target got it (waits up to 30 s). */
    private static JsonObject await(Supplier<List<String>> target, String key, String value) throws Exception {
        // 300 rounds of 100 ms give the 30 s limit; each round rescans every event the target got,
        // so callers match on a value unique to their own test.
        for (int i = 0; i < 300; i++) {
            for (String line : target.get()) {
                JsonObject event = JSON.parse(line, JsonObject.class);
                if (event.has(key) && value.equals(event.get(key).getAsString())) {
                    return event;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No event with " + key + "=" + value);
    }

    private static String auditLog(boolean logQueries, boolean logInputs, boolean logOutputs, String settings) {
        // logQueryCalls is always false here; settings is inserted as raw JSON text.
        return "{\"logQueryCalls\": false, \"logQueries\": " + logQueries + ", \"logInputs\": " + logInputs + ", \"logOutputs\": " + logOutputs
                + ", \"settings\": " + settings + "}";
    }

    @Test
    void auditSettingsSavedAndKeptAfterRestart() throws Exception {
        String settings = auditLog(true, false, true, targets);
        assertEquals(200, admin("POST", "/admin/api/audit-settings", settings).status);
        JsonObject expected = JSON.parse(settings, JsonObject.class);
        assertEquals(expected, admin("GET", "/admin/api/audit-settings").json());

        // Restarting on the same home, without deleting it, checks that the settings are kept
        // across a restart.
        stopNode();
        startNode();
        assertEquals(expected, admin("GET", "/admin/api/audit-settings").json());

        // An unknown target type is rejected with 400 and leaves the previous settings in place.
        Reply bad = admin("POST", "/admin/api/audit-settings", auditLog(true, true, true, "{\"targets\": [{\"type\": \"SMOKE\"}]}"));
        assertEquals(400, bad.status, bad.body);
        assertEquals(expected, admin("GET", "/admin/api/audit-settings").json());
    }

    @Test
    void adminCallEventReachesEachTarget() throws Exception {
        // All query flags are off, so only admin call events are expected; importing generation g2
        // from a folder in HOME is the admin call.
        assertEquals(200, admin("POST", "/admin/api/audit-settings", auditLog(false, false, false, targets)).status);
        File gen = makeGeneration(new File(HOME, "work/g2"), "g2", 2);
        assertEquals(200, admin("POST", "/admin/api/services/s1/generations/actions/importFromDirectory?dirPath=" + gen).status);

        JsonObject event = await(AuditTest::fsLines, "dirPath", gen.getPath());
        assertEquals("generic", event.get("topic").getAsString());
        assertEquals("api-service-import", event.get("msgType").getAsString());
        assertEquals("s1", event.get("serviceId").getAsString());
        assertEquals("dir", event.get("source").getAsString());
        assertNotNull(event.get("timestamp"));
        JsonObject callContext = event.getAsJsonObject("callContext");
        // callPath is the route template with {serviceId}, not the path that was called.
        assertEquals("/admin/api/services/{serviceId}/generations/actions/importFromDirectory", callContext.get("callPath").getAsString());
        assertEquals("127.0.0.1", callContext.get("clientIP").getAsString());
        assertTrue(callContext.get("apiKeyId").getAsString().length() > 0);

        // The other three targets must carry exactly the same event object as the folder.
        assertEquals(event, await(() -> log4jLines, "dirPath", gen.getPath()));
        assertEquals(event, await(AuditTest::kafkaValues, "dirPath", gen.getPath()));
        assertEquals(event, await(AuditTest::eventServerBodies, "dirPath", gen.getPath()));
        Received posted = eventServerGot.stream().filter(r -> r.body.contains("api-service-import")).findFirst().get();
        // The receiver gets the decrypted key as a bearer token and the event topic in a header.
        assertEquals("Bearer event-key", posted.headers.getFirst("Authorization"));
        assertEquals("generic", posted.headers.getFirst("X-DKU-Audit-Topic"));
    }

    @Test
    void queryEventsFollowTheFlags() throws Exception {
        assertEquals(200, admin("POST", "/admin/api/audit-settings", auditLog(true, true, true, targets)).status);
        // The Python endpoint doubles x, so input 3 gives result 6, which the events hold as the
        // string "6".
        assertEquals(200, runFn("{\"x\": 3}").status);
        JsonObject event = await(AuditTest::fsLines, "result", "6");
        assertEquals("apinode-query", event.get("topic").getAsString());
        assertEquals("function-query", event.get("msgType").getAsString());
        assertEquals("function", event.get("apinodeQueryType").getAsString());
        assertEquals("s1", event.get("serviceId").getAsString());
        assertEquals("fn", event.get("endpointId").getAsString());
        assertEquals("g1", event.get("serviceGenerationId").getAsString());
        assertEquals("dep1", event.getAsJsonObject("apiDeployerDeployment").get("deploymentId").getAsString());
        assertEquals(3, event.getAsJsonObject("input").get("x").getAsInt());
        assertTrue(event.getAsJsonObject("timing").has("execution"));
        assertEquals("g1", event.getAsJsonObject("apiContext").get("serviceGeneration").getAsString());
        await(AuditTest::kafkaValues, "result", "6");
        await(AuditTest::eventServerBodies, "result", "6");
        // The service's audit routing key rk becomes the Kafka record key and the
        // X-DKU-Audit-Routing-Key header.
        assertEquals("rk", kafkaRecords.stream().filter(r -> r.value().contains("\"result\":\"6\"")).findFirst().get().key());
        assertEquals("rk", eventServerGot.stream().filter(r -> r.body.contains("\"result\":\"6\"")).findFirst().get().headers.getFirst("X-DKU-Audit-Routing-Key"));

        // With logQueries false the x=5 query must leave no event; the next settings log queries
        // but neither inputs nor outputs.
        assertEquals(200, admin("POST", "/admin/api/audit-settings", auditLog(false, true, true, targets)).status);
        assertEquals(200, runFn("{\"x\": 5}").status);
        assertEquals(200, admin("POST", "/admin/api/audit-settings", auditLog(true, false, false, targets)).status);
        // y is not a parameter of f, so the call fails with 500 and the event carries the Python
        // error text.
        assertEquals(500, runFn("{\"y\": 1}").status);
        JsonObject failed = await(AuditTest::fsLines, "error", "TypeError: f() got an unexpected keyword argument 'y'");
        assertFalse(failed.has("input") || failed.has("result"), failed.toString());
        // Checked after the failed event has reached the folder, so an event for x=5, which would
        // carry result 10, had time to be written.
        assertFalse(fsLines().stream().anyMatch(l -> l.contains("\"result\":\"10\"")));
    }
}
