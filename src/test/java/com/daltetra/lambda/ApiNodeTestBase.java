/*
 * Test support that starts the API node in process on a loopback HTTP port over a rebuilt home
 * folder, writes generation folders and zips for it, and sends HTTP calls with an optional API key
 * as basic auth. The node lives in static fields, so one node is shared by all tests of a class:
 * startFreshNode or startNode set context and baseUrl, call and admin use them, and stopNode, run
 * after all tests of a class, clears them.
 */
package com.daltetra.lambda;

import com.daltetra.dip.BuiltinsLoader;
import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.server.JettyUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.auth.ApiNodeAuthVerificationService;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Runs the node as main does (the same preload steps, createAppContext, a DispatcherServlet in
 * Jetty) on a free port, with the home folder that surefire gives in DKU_LAMBDA_HOME.
 */
public abstract class ApiNodeTestBase {
    /**
     * new File throws NullPointerException when DKU_LAMBDA_HOME is not set, so the class then
     * fails to initialise.
     */
    protected static final File HOME = new File(System.getenv("DKU_LAMBDA_HOME"));
    protected static AnnotationConfigWebApplicationContext context;
    protected static String baseUrl;
    private static Server server;
    private static final HttpClient http = HttpClient.newHttpClient();

    /** Starts a node on an emptied home folder (with only the files given: relative path to content). */
    protected static void startFreshNode(Map<String, String> files) throws Exception {
        // Stopping comes first so that no running node still uses the folder deleted next; the
        // services folder is then recreated empty.
        stopNode();
        FileUtils.deleteDirectory(HOME);
        new File(HOME, "services").mkdirs();
        for (Map.Entry<String, String> e : files.entrySet()) {
            writeFile(new File(HOME, e.getKey()), e.getValue());
        }
        startNode();
    }

    protected static void startFreshNode() throws Exception {
        startFreshNode(Map.of());
    }

    /** Starts a node on the current home folder. */
    protected static void startNode() throws Exception {
        // The preload steps run before createAppContext and in the same order as in main, so the
        // context is built on the same initialised classes.
        MainLoggingConfigurator.configure(MainLoggingConfigurator.ProcessType.APIMAIN);
        MainLoggingConfigurator.configureLimits();
        BuiltinsLoader.load();
        DKUtils.forceInit(FormatParams.class);
        ScriptStep.loadClass();
        DKUtils.forceInit(LambdaEndpointConfig.class);
        context = LambdaServerMain.createAppContext();

        server = new Server();
        // No port is set on the connector, so Jetty picks a free one; it is only known after
        // server.start, which is why baseUrl is built last.
        ServerConnector connector = new ServerConnector(server, new HttpConnectionFactory(JettyUtils.createHttpConfiguration()));
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler sch = new ServletContextHandler();
        sch.setContextPath("/");
        sch.addServlet(new ServletHolder(new DispatcherServlet(context)), "/*");
        server.setHandler(sch);
        server.start();
        baseUrl = "http://127.0.0.1:" + connector.getLocalPort();
    }

    @AfterAll
    protected static void stopNode() throws Exception {
        // Each part is stopped only if running and then nulled, so calling stopNode again, or
        // before any start, does nothing; Jetty stops before the context closes so no request
        // reaches a closed context.
        if (server != null) {
            server.stop();
            server = null;
        }
        if (context != null) {
            context.close();
            context = null;
        }
    }

    protected static void writeFile(File f, String content) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** A generation folder: tag.json (with the given DSS conf version, null for none) and config.json. */
    protected static File makeGeneration(File dir, String generationId, long createdOn, String confVersion, String configJson) throws IOException {
        JsonObject tag = new JsonObject();
        tag.addProperty("generationId", generationId);
        tag.addProperty("createdOn", createdOn);
        tag.addProperty("createdWithDSSConfVersion", confVersion);
        writeFile(new File(dir, "tag.json"), tag.toString());
        writeFile(new File(dir, "config.json"), configJson);
        return dir;
    }

    protected static File makeGeneration(File dir, String generationId, long createdOn) throws IOException {
        // Defaults to conf version 15 and a config with no endpoints.
        return makeGeneration(dir, generationId, createdOn, "15", "{\"endpoints\": []}");
    }

    /** Zips the content of a folder (entries relative to it). */
    protected static File zip(File dir, File zipFile) throws IOException {
        try (java.util.zip.ZipOutputStream zos = new java.util.zip.ZipOutputStream(Files.newOutputStream(zipFile.toPath()))) {
            // listFiles with no extension filter and with recursion lists every file below dir but
            // no folders, so the zip holds file entries only, each named by its path relative to
            // dir.
            for (File f : FileUtils.listFiles(dir, null, true)) {
                zos.putNextEntry(new java.util.zip.ZipEntry(dir.toPath().relativize(f.toPath()).toString()));
                Files.copy(f.toPath(), zos);
                zos.closeEntry();
            }
        }
        return zipFile;
    }

    public static class Reply {
        public final int status;
        public final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public JsonObject json() {
            return JSON.parse(body, JsonObject.class);
        }

        /**
         * For bodies that are not a JSON object, such as arrays.
         */
        public JsonElement jsonElement() {
            return JSON.parse(body, JsonElement.class);
        }

        @Override
        public String toString() {
            return status + " " + body;
        }
    }

    protected static String adminKey() {
        // Takes the key from the node's ApiNodeAuthVerificationService bean, looked up again on
        // each call.
        return SpringUtils.getBean(ApiNodeAuthVerificationService.class).getInMemoryAPIKey().key;
    }

    /** A call with the given API key as basic auth user (none when key is null). */
    protected static Reply call(String method, String path, String body, String key) throws Exception {
        // Content-Type is always application/json, even with no body; a non-2xx status does not
        // throw but comes back in the Reply.
        HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json");
        if (key != null) {
            // The key is the basic auth user with an empty password: key k gives Basic followed by
            // the Base64 of k:.
            rb.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((key + ":").getBytes(StandardCharsets.UTF_8)));
        }
        HttpResponse<String> resp = http.send(rb.build(), HttpResponse.BodyHandlers.ofString());
        return new Reply(resp.statusCode(), resp.body());
    }

    protected static Reply admin(String method, String path, String body) throws Exception {
        return call(method, path, body, adminKey());
    }

    protected static Reply admin(String method, String path) throws Exception {
        return admin(method, path, null);
    }
}
