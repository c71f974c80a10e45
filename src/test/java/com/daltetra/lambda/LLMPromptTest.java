/*
 * Starts two local HTTP servers from scripts under stubs/: a chat-completion API that accepts
 * key1, and a model hub that accepts the token hubtok. It then starts a node whose remapped
 * connections point at them and mounts a generation of service llm with eight LLM_PROMPT
 * endpoints. The tests prompt those endpoints and check outputs, token counts, validation, audit
 * usage events and error reporting. They also import model folders into the model cache, call the
 * lambda-intercom model routes with the internal secret, and drive the pipeline pool classes
 * directly. The stubs list, the work folder, the mounted generation and the model cache contents
 * are shared by all tests.
 */
package com.daltetra.lambda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.auth.LambdaIntercomApiSecretAuthService;
import com.daltetra.lambda.endpoints.EndpointUnavailableException;
import com.daltetra.lambda.endpoints.pool.PipelinePool;
import com.daltetra.lambda.endpoints.pool.PoolablePipeline;
import com.daltetra.lambda.endpoints.pool.SharedLLMPipelinePoolsCache;
import com.daltetra.lambda.endpoints.pool.SharedPipelinePoolCacheTest;
import com.daltetra.lambda.endpoints.prompt.LLMPipeline;
import com.daltetra.lambda.model.serverconfig.EndpointPoolConfig;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * LLM prompt endpoints on remote LLMs (the stand-in chat-completion API) and on local models (the
 * kernel with the stand-in transformers, models from the model cache), and the model cache routes.
 */
@Timeout(120)
public class LLMPromptTest extends ApiNodeTestBase {
    /**
     * Every server process started here, destroyed by stopStubs after all tests.
     */
    private static final List<Process> stubs = new ArrayList<>();
    /**
     * Folder under HOME holding the generation source and the model folders that the tests import.
     */
    private static File work;

    /** Starts a stand-in of stubs/ on a free port; returns the port. */
    private static int startStub(String script, String... args) throws Exception {
        // Port 0 lets the script pick a free port. The first stdout line, "listening on N", is
        // read and N is parsed from it, so this blocks until the server prints that line. Errors
        // go to llm-stubs.log next to HOME.
        List<String> cmd = new ArrayList<>(List.of(System.getenv("DKUPYTHONBIN"), new File("stubs", script).getAbsolutePath(), "--port", "0"));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.appendTo(new File(HOME.getParentFile(), "llm-stubs.log"))).start();
        stubs.add(p);
        String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        return Integer.parseInt(line.replace("listening on ", ""));
    }

    /** A model folder as the model cache imports it, answering with the given stand-in transform. */
    private static void modelFolder(File dir, String modelKey, String transform) throws Exception {
        // With a model key, the folder gets model-metadata.json and the model files go into a
        // model subfolder, as the cache import expects. With null, the files go straight into dir,
        // which is how the hub root serves acme/hubbed.
        if (modelKey != null) {
            writeFile(new File(dir, "model-metadata.json"), "{\"modelKey\": \"" + modelKey + "\"}");
            dir = new File(dir, "model");
        }
        // The chat template renders only the last message's content, so the model transforms the
        // expanded prompt text and nothing else.
        writeFile(new File(dir, "config.json"), "{\"stand_in_transform\": \"" + transform + "\"}");
        writeFile(new File(dir, "tokenizer_config.json"), "{\"chat_template\": \"{{ messages[-1]['content'] }}\"}");
    }

    /**
     * morePrompt is spliced inside the prompt object and more after it. Each is empty or begins
     * with a comma. Every endpoint expands "Say hello to {{name}}".
     */
    private static String endpoint(String id, String llmId, String morePrompt, String more) {
        return "{\"id\": \"" + id + "\", \"type\": \"LLM_PROMPT\", \"llmId\": \"" + llmId + "\", "
                + "\"prompt\": {\"template\": \"Say hello to {{name}}\"" + morePrompt + "}" + more + "}";
    }

    @BeforeAll
    static void startNodeWithLLMs() throws Exception {
        // The API accepts only key1, which is why connection api-badkey, sending "nope", gets HTTP
        // 401.
        int api = startStub("llm-api/server.py", "--api-key", "key1");
        File hub = new File(HOME.getParentFile(), "llm-test-hub");
        // acme/hubbed is never imported. It is served only by the hub, with the lower transform.
        modelFolder(new File(hub, "acme/hubbed"), null, "lower");
        int hubPort = startStub("model-hub/server.py", "--root", hub.getAbsolutePath(), "--token", "hubtok");
        String apiUrl = "http://127.0.0.1:" + api + "/v1";
        // hf lists four models and knows the hub URL and token, while hf-nohub has one model and
        // no hubUrl.
        startFreshNode(Map.of("config/server.json", "{\"remappedConnections\": {"
                + "\"api\": {\"type\": \"ChatCompletion\", \"baseUrl\": \"" + apiUrl + "\", \"apiKey\": \"key1\"},"
                + "\"api-badkey\": {\"type\": \"ChatCompletion\", \"baseUrl\": \"" + apiUrl + "\", \"apiKey\": \"nope\"},"
                + "\"hf\": {\"type\": \"HuggingFaceLocal\", \"hubUrl\": \"http://127.0.0.1:" + hubPort + "\", \"hfToken\": \"hubtok\", \"models\": ["
                + "{\"id\": \"upper\", \"huggingFaceId\": \"acme/upper\"}, {\"id\": \"reverse\", \"huggingFaceId\": \"acme/reverse\"},"
                + "{\"id\": \"hubbed\", \"huggingFaceId\": \"acme/hubbed\"}, {\"id\": \"shared\", \"huggingFaceId\": \"acme/shared\"}]},"
                + "\"hf-nohub\": {\"type\": \"HuggingFaceLocal\", \"models\": [{\"id\": \"absent\", \"huggingFaceId\": \"acme/absent\"}]}}}",
                // one pipeline: a pipeline not given back would make the next prompt wait and fail
                "config/services/llm/ask.json", "{\"pool\": {\"floor\": 1, \"cruise\": 1, \"ceil\": 1, \"queue\": 1, \"timeout\": 2000}}"));
        work = new File(HOME, "test-work");
        // ask adds instructions and the forbidden term bob. hub caps output at 5 tokens, and
        // shared-bad sends -1 to make the model fail. shared and shared-bad name the same model
        // hf:shared.
        File gen = makeGeneration(new File(work, "g1"), "g1", 1000, "15", "{\"authMethod\": \"PUBLIC\", \"endpoints\": ["
                + endpoint("ask", "chatcompletion:api:gpt-test", ", \"instructions\": \"Be polite\", \"resultValidation\": {\"forbiddenTerms\": [\"bob\"]}", "") + ","
                + endpoint("ask-badkey", "chatcompletion:api-badkey:gpt-test", "", "") + ","
                + endpoint("up", "huggingfacelocal:hf:upper", "", "") + ","
                + endpoint("rev", "huggingfacelocal:hf:reverse", "", "") + ","
                + endpoint("hub", "huggingfacelocal:hf:hubbed", "", ", \"completionSettings\": {\"maxOutputTokens\": 5}") + ","
                + endpoint("shared", "huggingfacelocal:hf:shared", "", "") + ","
                + endpoint("shared-bad", "huggingfacelocal:hf:shared", "", ", \"completionSettings\": {\"maxOutputTokens\": -1}") + ","
                + endpoint("nohub", "huggingfacelocal:hf-nohub:absent", "", "") + "]}");
        admin("POST", "/admin/api/services", "{\"serviceId\": \"llm\"}");
        // The generation is written outside the services folder and brought in through
        // importFromDirectory before the switch.
        admin("POST", "/admin/api/services/llm/generations/actions/importFromDirectory?dirPath=" + gen);
        Reply switched = admin("POST", "/admin/api/services/llm/actions/switchTo/g1");
        assertEquals(200, switched.status, switched.body);
    }

    @AfterAll
    static void stopStubs() {
        stubs.forEach(Process::destroy);
    }

    /**
     * The inputs object is wrapped as the inputs member of the request. No key is sent because the
     * generation uses authMethod PUBLIC.
     */
    private static Reply prompt(String endpointId, String inputs) throws Exception {
        return call("POST", "/public/api/v1/llm/" + endpointId + "/prompt", "{\"inputs\": " + inputs + "}", null);
    }

    /**
     * LLM failures still answer 200, with error and llmError set inside result, so this helper
     * also serves the error tests.
     */
    private static JsonObject result(String endpointId, String name) throws Exception {
        Reply r = prompt(endpointId, "{\"name\": \"" + name + "\"}");
        assertEquals(200, r.status, r.body);
        return r.json().getAsJsonObject("result");
    }

    private static Reply importModels(File dir) throws Exception {
        // Zips dir into a sibling .zip and passes that archive's path to the import.
        Reply r = admin("POST", "/admin/api/model-cache?modelArchivePath=" + zip(dir, new File(dir.getPath() + ".zip")));
        assertEquals(200, r.status, r.body);
        return r;
    }

    /** A call of a lambda-intercom route, as the kernel makes it. */
    private static Reply intercom(String method, String route) throws Exception {
        // The secret is read from the running node's bean, so the call passes the same check as a
        // kernel's call. No request body is sent.
        HttpRequest req = HttpRequest.newBuilder(URI.create(baseUrl + "/lambda-intercom/ml/hf/" + route))
                .method(method, HttpRequest.BodyPublishers.noBody())
                .header("X-DKU-PythonIntercomApiSecret", SpringUtils.getBean(LambdaIntercomApiSecretAuthService.class).getInternalApiSecret())
                .build();
        HttpResponse<String> resp = HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString());
        return new Reply(resp.statusCode(), resp.body());
    }

    /** The first compute usage event that an FS_LIKE audit target wrote to folder (waits up to 30 s). */
    private static JsonObject computeUsageEvent(File folder) throws Exception {
        // Polls 300 times at 100 ms and rescans every file under folder on each pass. A folder
        // that does not exist yet is treated as empty. The first line containing the event name is
        // parsed, and its computeResourceUsage is returned.
        for (int i = 0; i < 300; i++) {
            for (File f : folder.isDirectory() ? FileUtils.listFiles(folder, null, true) : List.<File>of()) {
                for (String line : Files.readAllLines(f.toPath())) {
                    if (line.contains("compute-resource-usage-complete")) {
                        return JSON.parse(line, JsonObject.class).getAsJsonObject("computeResourceUsage");
                    }
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No compute usage event in " + folder);
    }

    @Test
    void remoteLLMAnswersFromTheExpandedPrompt() throws Exception {
        File audit = new File(HOME, "audit-out");
        // The audit target is set before the prompt so that the prompt's usage event is written
        // into audit-out.
        assertEquals(200, admin("POST", "/admin/api/audit-settings", "{\"settings\": {\"targets\": [{\"type\": \"FS_LIKE\", \"folder\": \"" + audit + "\"}]}}").status);
        JsonObject ann = result("ask", "Ann");
        // The API upper-cases the expanded "Say hello to Ann". The counts add up: 6 prompt + 4
        // completion = 10 total, matching the audit event.
        assertEquals("SAY HELLO TO ANN", ann.get("rawLLMOutput").getAsString());
        assertEquals(6, ann.get("promptTokens").getAsInt());
        assertEquals(4, ann.get("completionTokens").getAsInt());
        assertEquals(10, ann.get("totalTokens").getAsInt());
        assertFalse(ann.get("error").getAsBoolean());
        assertEquals("VALID", ann.get("validationStatus").getAsString());
        JsonObject usage = computeUsageEvent(audit).getAsJsonObject("llmUsage");
        assertEquals(6, usage.get("totalPromptTokens").getAsInt());
        assertEquals(4, usage.get("totalCompletionTokens").getAsInt());
        // The forbidden term bob makes Bob's answer INVALID, with a failure naming 'bob'.
        JsonObject bob = result("ask", "Bob");
        assertEquals("INVALID", bob.get("validationStatus").getAsString());
        assertTrue(bob.get("validationFailures").toString().contains("'bob'"), bob.toString());

        // A missing name input gives 400. Cy then succeeds, which shows the single pipeline of ask
        // (ceil 1) was given back after the input error.
        Reply missing = prompt("ask", "{\"who\": \"Ann\"}");
        assertEquals(400, missing.status, missing.body);
        assertTrue(missing.body.contains("Missing prompt input 'name'"), missing.body);
        assertEquals("SAY HELLO TO CY", result("ask", "Cy").get("rawLLMOutput").getAsString());
    }

    @Test
    void llmErrorIsReportedInTheResult() throws Exception {
        // The 401 from the API is reported inside a 200 result as error true, with llmError
        // holding the HTTP status and the API's message.
        JsonObject r = result("ask-badkey", "Ann");
        assertTrue(r.get("error").getAsBoolean(), r.toString());
        assertTrue(r.get("llmError").getAsString().contains("HTTP 401"), r.toString());
        assertTrue(r.get("llmError").getAsString().contains("Incorrect API key"), r.toString());
    }

    @Test
    void importedLocalModelsAnswerEachTheirOwnEndpoint() throws Exception {
        // Imports two models in one archive, m1 with the upper transform and m2 with reverse.
        File models = new File(work, "models");
        modelFolder(new File(models, "m1"), "acme/upper", "upper");
        modelFolder(new File(models, "m2"), "acme/reverse", "reverse");
        Reply imported = importModels(models);
        assertEquals(2, imported.json().getAsJsonArray("importedModels").size(), imported.body);

        JsonObject up = result("up", "Ann");
        assertEquals("SAY HELLO TO ANN", up.get("rawLLMOutput").getAsString(), up.toString());
        assertEquals(16, up.get("promptTokens").getAsInt());
        assertEquals(32, up.get("totalTokens").getAsInt());
        // Reversing "Say hello to Ann" character by character gives "nnA ot olleh yaS".
        assertEquals("nnA ot olleh yaS", result("rev", "Ann").get("rawLLMOutput").getAsString());

        // the shared pipeline of a local model is given back after an input error
        assertEquals(400, assertTimeoutPreemptively(Duration.ofSeconds(20), () -> prompt("up", "{}")).status);
        // The 20 s preemptive limits make a pipeline that was never given back fail the test
        // quickly instead of hanging.
        assertEquals("SAY HELLO TO BO", assertTimeoutPreemptively(Duration.ofSeconds(20), () -> result("up", "Bo")).get("rawLLMOutput").getAsString());
    }

    @Test
    void sharedKernelIsRecreatedAfterAnLLMError() throws Exception {
        // shared first answers in upper case. Re-importing the same key with the lower transform
        // does not change the answer, because the running kernel keeps the model it already
        // loaded.
        File models = new File(work, "shared");
        modelFolder(new File(models, "m"), "acme/shared", "upper");
        importModels(models);
        assertEquals("SAY HELLO TO ANN", result("shared", "Ann").get("rawLLMOutput").getAsString());
        modelFolder(new File(models, "m"), "acme/shared", "lower");
        importModels(models);
        assertEquals("SAY HELLO TO ANN", result("shared", "Ann").get("rawLLMOutput").getAsString());

        // maxOutputTokens -1 makes the kernel fail with a max_new_tokens error. Because shared and
        // shared-bad use the same model, the next prompt on shared gets the new lower-case model.
        JsonObject error = result("shared-bad", "Ann");
        assertTrue(error.get("error").getAsBoolean(), error.toString());
        assertTrue(error.get("llmError").getAsString().contains("max_new_tokens"), error.toString());
        // the new kernel loads the model again from the cache
        assertEquals("say hello to ann", result("shared", "Ann").get("rawLLMOutput").getAsString());
    }

    @Test
    void modelDownloadedFromTheHubOfTheConnection() throws Exception {
        // The model comes from the hub with the lower transform, and maxOutputTokens 5 cuts "say
        // hello to ann" to the five characters "say h".
        JsonObject r = result("hub", "Ann");
        assertEquals("say h", r.get("rawLLMOutput").getAsString(), r.toString());
        // The metadata lists the two files that modelFolder wrote on the hub.
        JsonObject metadata = intercom("GET", "model/metadata?modelKey=acme/hubbed").json();
        assertEquals("[\"config.json\",\"tokenizer_config.json\"]", metadata.get("files").toString());

        // without a connection naming a hub, nothing is downloaded
        Reply noConnection = intercom("POST", "download-model-if-needed?modelKey=acme/absent");
        assertEquals(400, noConnection.status, noConnection.body);
        assertTrue(noConnection.body.contains("not in the model cache"), noConnection.body);
        JsonObject noHub = result("nohub", "Ann");
        assertTrue(noHub.get("error").getAsBoolean(), noHub.toString());
        assertTrue(noHub.get("llmError").getAsString().contains("Connection hf-nohub has no hubUrl"), noHub.toString());
    }

    @Test
    void modelCacheCleared() throws Exception {
        // Downloads with connection hf if needed, so this test works whether or not the hub test
        // ran first. It then gets the model's local folder.
        assertEquals(200, intercom("POST", "download-model-if-needed?modelKey=acme/hubbed&connectionName=hf").status);
        String path = intercom("GET", "model/local-path?modelKey=acme/hubbed").json().get("modelPath").getAsString();
        assertTrue(new File(path, "config.json").isFile(), path);

        // Clearing the cache must remove both the entry, so local-path has no modelPath, and the
        // files on disk.
        assertEquals(200, admin("DELETE", "/admin/api/model-cache").status);
        assertFalse(intercom("GET", "model/local-path?modelKey=acme/hubbed").json().has("modelPath"));
        assertFalse(new File(path).exists());
    }

    @Test
    void sharedPipelinePoolScenarioRunsToItsEnd() {
        // Runs the pool scenario's main under a 60 s preemptive limit, so a deadlock fails instead
        // of hanging.
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> SharedPipelinePoolCacheTest.main(new String[0]));
    }

    @Test
    void sharedPoolInitBeforeADeferredDestroyKeepsItsPipeline() throws Exception {
        // destroy is called while a pipeline is held, then init runs again before the release.
        // acquire returning the very same instance shows the second init kept the pipeline instead
        // of building a new one.
        SharedLLMPipelinePoolsCache.SinglePipelineSharedPool pool = new SharedLLMPipelinePoolsCache().getPool(SharedPipelinePoolCacheTest.MockedLLMPipeline::new, "m");
        pool.init();
        LLMPipeline held = pool.acquire();
        pool.destroy(); // deferred: the pipeline is held
        pool.init();
        pool.release(held);
        assertSame(held, pool.acquire());
    }

    @Test
    void interruptedCallerQueuedForAPipelineWaitsWithoutSpinning() throws Exception {
        // One pipeline, a queue of 1 and a 1500 ms timeout. The factory yields pipelines whose
        // only method does nothing.
        EndpointPoolConfig config = JSON.parse("{\"floor\": 1, \"cruise\": 1, \"ceil\": 1, \"queue\": 1, \"timeout\": 1500}", EndpointPoolConfig.class);
        PipelinePool<PoolablePipeline> pool = new PipelinePool<>(() -> () -> { }, "llm", "queued", config);
        // Takes the only pipeline, so the next acquire has to queue.
        pool.acquire();
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        long cpu = threads.getCurrentThreadCpuTime();
        // With the interrupt flag set before queueing, acquire must throw
        // EndpointUnavailableException and leave the flag set. Thread.interrupted() returns the
        // flag and clears it.
        Thread.currentThread().interrupt();
        assertThrows(EndpointUnavailableException.class, pool::acquire);
        assertTrue(Thread.interrupted());
        // Thread CPU time is in nanoseconds. Under 300 ms of CPU while queued shows the caller
        // blocked rather than looping.
        long cpuMs = (threads.getCurrentThreadCpuTime() - cpu) / 1_000_000;
        assertTrue(cpuMs < 300, "CPU ms while queued: " + cpuMs);
    }
}
