/*
 * Starts a fresh node and service svc for every test, writes a generation whose endpoints run
 * Python or R functions with the API key k1, switches to it, and calls the run route. The same
 * code, helper libraries and managed folder res holding unit.txt are written for every endpoint
 * folder. The tests check the returned values and context, error replies, kernel replacement after
 * a failure (by comparing process ids), mount failures, and pool sizing, queueing and cleanup.
 * kernels() counts kernel processes among the JVM's descendants, minus the snapshot taken in
 * fresh(), so processes left by earlier tests never count.
 */
package com.daltetra.lambda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Python and R function endpoints run by pooled kernels, without code env. */
public class FunctionEndpointsTest extends ApiNodeTestBase {
    /**
     * compute returns scale(a + b), and the helper's scale multiplies by 10, so a=2, b=3 gives 50.
     * The mode argument instead raises an exception, returns a value JSON cannot encode, or ends
     * the process. The sleep argument holds a kernel busy for the pool test. The names folders and
     * used_api_key are used but not defined in this code.
     */
    static final String PY_CODE = String.join("\n",
            "import os, time",
            "from helper import scale",
            "def compute(a, b=1, mode=None, sleep=0):",
            "    if mode == 'raise':",
            "        raise ValueError('bad input %s' % a)",
            "    if mode == 'opaque':",
            "        return {'x': object()}",
            "    if mode == 'crash':",
            "        os._exit(3)",
            "    time.sleep(sleep)",
            "    with open(os.path.join(folders[0], 'unit.txt')) as f:",
            "        unit = f.read()",
            "    return {'value': scale(a + b), 'unit': unit, 'key': used_api_key, 'pid': os.getpid(), 'cwd': os.getcwd()}",
            "");
    /**
     * compute returns scale10(a * b), so a=2.5, b=3 gives 75. A negative a stops with an error,
     * and b=0 returns NULL. R indexes from 1, so folders[1] is the first managed folder. describe
     * joins name=value pairs, so {x: 1, y: "z"} gives "x=1,y=z".
     */
    static final String R_CODE = String.join("\n",
            "compute <- function(a, b = 1) {",
            "    if (a < 0) stop('negative a: ', a)",
            "    if (b == 0) return(NULL)",
            "    list(value = scale10(a * b), unit = readLines(file.path(folders[1], 'unit.txt')), key = used_api_key)",
            "}",
            "describe <- function(p) paste(names(p), unlist(p), sep = '=', collapse = ',')",
            "");

    /** Kernels of earlier tests, whose nodes were stopped without unmounting. */
    static Set<ProcessHandle> earlier;

    @BeforeEach
    void fresh() throws Exception {
        // The snapshot must be taken before startFreshNode, so that only kernels started by this
        // test's node are counted later.
        earlier = ProcessHandle.current().descendants().collect(Collectors.toSet());
        startFreshNode();
        admin("POST", "/admin/api/services", "{\"serviceId\": \"svc\"}");
    }

    /** A generation of service svc with API key k1, the function endpoints given and their code. */
    static File functionsGeneration(String gen, String endpoints) throws Exception {
        // The config lets callers in with the query key k1, and unit.txt holds "cm". Code is
        // written for all three endpoint folder names whichever endpoints are listed, so any mix
        // of py, r and rlist finds its files.
        File dir = new File(HOME, "services/svc/gens/" + gen);
        makeGeneration(dir, gen, 1000, "15", "{\"authRealm\": {\"queryKeys\": [{\"key\": \"k1\"}]}, \"endpoints\": [" + endpoints + "]}");
        writeFile(new File(dir, "managed_folders/res/unit.txt"), "cm");
        for (String ep : new String[] {"py", "r", "rlist"}) {
            writeFile(new File(dir, "endpoint-" + ep + "/code.py"), PY_CODE);
            writeFile(new File(dir, "endpoint-" + ep + "/lib/python/helper.py"), "def scale(x):\n    return x * 10\n");
            writeFile(new File(dir, "endpoint-" + ep + "/code.R"), R_CODE);
            writeFile(new File(dir, "endpoint-" + ep + "/lib/R/helper.R"), "scale10 <- function(x) x * 10\n");
        }
        return dir;
    }

    /**
     * A non-empty extra must begin with a comma, since it is appended after managedFolderRefs.
     */
    static String endpoint(String id, String type, String function, String extra) {
        return "{\"id\": \"" + id + "\", \"type\": \"" + type + "\", \"userFunctionName\": \"" + function
                + "\", \"managedFolderRefs\": [\"res\"]" + extra + "}";
    }

    /**
     * GET carries the arguments as a query string and POST as a JSON body. Both send the key k1.
     */
    static Reply run(String method, String endpoint, String queryOrBody) throws Exception {
        if (method.equals("GET")) {
            return call("GET", "/public/api/v1/svc/" + endpoint + "/run?" + queryOrBody, null, "k1");
        }
        return call("POST", "/public/api/v1/svc/" + endpoint + "/run", queryOrBody, "k1");
    }

    static JsonObject ok(Reply r) {
        assertEquals(200, r.status, r.body);
        return r.json();
    }

    /** The Python and R function kernels that this test started and that still run. */
    static List<ProcessHandle> kernels() {
        // A process counts when it is alive, was not in the snapshot, and its command line
        // mentions functionserver or kernel.R. A process whose command line is unavailable never
        // matches.
        return ProcessHandle.current().descendants().filter(p -> p.isAlive() && !earlier.contains(p)
                && p.info().commandLine().orElse("").matches(".*(functionserver|kernel\\.R).*")).collect(Collectors.toList());
    }

    /**
     * Polls up to 100 times at 100 ms, about 10 s, then asserts once more so that a failure
     * reports what.
     */
    static void waitUntil(java.util.function.BooleanSupplier condition, String what) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), what);
    }

    @Test
    void pythonFunctionRunsOnPostAndGet() throws Exception {
        functionsGeneration("g1", endpoint("py", "PY_FUNCTION", "compute", ""));
        assertEquals(200, admin("POST", "/admin/api/services/svc/actions/switchTo/g1").status);

        // (2 + 3) * 10 = 50. unit comes from the managed folder file and key from the API key used
        // for the call.
        JsonObject post = ok(run("POST", "py", "{\"a\": 2, \"b\": 3}"));
        JsonObject resp = post.getAsJsonObject("response");
        assertEquals(50, resp.get("value").getAsInt(), post.toString());
        assertEquals("cm", resp.get("unit").getAsString());
        assertEquals("k1", resp.get("key").getAsString());
        // The kernel's working directory lies under HOME/tmp, which the later tests expect to be
        // emptied when kernels end.
        assertTrue(resp.get("cwd").getAsString().startsWith(new File(HOME, "tmp").getAbsolutePath()), resp.toString());
        JsonObject apiContext = post.getAsJsonObject("apiContext");
        assertEquals("svc/py/g1", apiContext.get("serviceId").getAsString() + "/" + apiContext.get("endpointId").getAsString()
                + "/" + apiContext.get("serviceGeneration").getAsString());
        assertTrue(post.getAsJsonObject("timing").get("execution").getAsLong() > 0, post.toString());

        // On GET, a=4 and b=3 give (4 + 3) * 10 = 70.
        assertEquals(70, ok(run("GET", "py", "a=4&b=3")).getAsJsonObject("response").get("value").getAsInt());
    }

    @Test
    void rFunctionRunsOnPostAndGet() throws Exception {
        functionsGeneration("g1", endpoint("r", "R_FUNCTION", "compute", "") + ","
                + endpoint("rlist", "R_FUNCTION", "describe", ", \"passArgumentsAsList\": true"));
        assertEquals(200, admin("POST", "/admin/api/services/svc/actions/switchTo/g1").status);

        // 2.5 * 3 * 10 = 75.0, and on GET 4 * 3 * 10 = 120.0.
        JsonObject resp = ok(run("POST", "r", "{\"a\": 2.5, \"b\": 3}")).getAsJsonObject("response");
        assertEquals(75.0, resp.get("value").getAsDouble(), resp.toString());
        assertEquals("cm", resp.get("unit").getAsString());
        assertEquals("k1", resp.get("key").getAsString());
        assertEquals(120.0, ok(run("GET", "r", "a=4&b=3")).getAsJsonObject("response").get("value").getAsDouble());
        // With passArgumentsAsList, describe receives all arguments as one list p, and its string
        // result is the whole response.
        assertEquals("x=1,y=z", ok(run("POST", "rlist", "{\"x\": 1, \"y\": \"z\"}")).get("response").getAsString());
        // b=0 makes compute return NULL, which gives responseIsEmpty true and no response member.
        JsonObject empty = ok(run("POST", "r", "{\"a\": 1, \"b\": 0}"));
        assertTrue(empty.get("responseIsEmpty").getAsBoolean(), empty.toString());
        assertFalse(empty.has("response"), empty.toString());
    }

    @Test
    void failingFunctionsAnswerAnErrorAndTheNextCallGetsAFreshKernel() throws Exception {
        functionsGeneration("g1", endpoint("py", "PY_FUNCTION", "compute", "") + "," + endpoint("r", "R_FUNCTION", "compute", ""));
        assertEquals(200, admin("POST", "/admin/api/services/svc/actions/switchTo/g1").status);

        // The pid identifies the kernel that served the call. After the exception a different pid
        // answers, which shows the failed kernel was replaced.
        int pid = ok(run("POST", "py", "{\"a\": 1}")).getAsJsonObject("response").get("pid").getAsInt();
        Reply raised = run("POST", "py", "{\"a\": 7, \"mode\": \"raise\"}");
        assertEquals(500, raised.status);
        assertTrue(raised.body.contains("ValueError: bad input 7"), raised.body);
        int afterRaise = ok(run("POST", "py", "{\"a\": 1}")).getAsJsonObject("response").get("pid").getAsInt();
        assertNotEquals(pid, afterRaise);

        // The value cannot be encoded as JSON, so the call gets a 500 carrying the Python
        // TypeError text.
        Reply opaque = run("POST", "py", "{\"a\": 1, \"mode\": \"opaque\"}");
        assertEquals(500, opaque.status);
        assertTrue(opaque.body.contains("TypeError: Object of type object is not JSON serializable"), opaque.body);

        // os._exit(3) ends the kernel during the call, and the next call is served by yet another
        // process.
        Reply crashed = run("POST", "py", "{\"a\": 1, \"mode\": \"crash\"}");
        assertEquals(500, crashed.status, crashed.body);
        int afterCrash = ok(run("POST", "py", "{\"a\": 1}")).getAsJsonObject("response").get("pid").getAsInt();
        assertNotEquals(afterRaise, afterCrash);

        // The R error message reaches the body, and the next R call still works: 2 * 1 * 10 =
        // 20.0.
        Reply rError = run("POST", "r", "{\"a\": -1}");
        assertEquals(500, rError.status);
        assertTrue(rError.body.contains("negative a: -1"), rError.body);
        assertEquals(20.0, ok(run("POST", "r", "{\"a\": 2}")).getAsJsonObject("response").get("value").getAsDouble());
    }

    @Test
    void kernelsFailingToStartFailTheMountWithTheirReason() throws Exception {
        // No function named nope exists in the code, so the switch itself fails with 500 for
        // Python and R alike.
        functionsGeneration("bad", endpoint("py", "PY_FUNCTION", "nope", ""));
        Reply py = admin("POST", "/admin/api/services/svc/actions/switchTo/bad");
        assertEquals(500, py.status);
        assertTrue(py.body.contains("Function nope not found in"), py.body);

        functionsGeneration("badr", endpoint("r", "R_FUNCTION", "nope", ""));
        Reply r = admin("POST", "/admin/api/services/svc/actions/switchTo/badr");
        assertEquals(500, r.status);
        assertTrue(r.body.contains("Function nope not found in"), r.body);

        File exiting = functionsGeneration("exiting", endpoint("py", "PY_FUNCTION", "compute", ""));
        // This replaces the generation's Python code with a script that prints and then exits with
        // code 4. The mount error must carry both the exit code and the printed line.
        writeFile(new File(exiting, "endpoint-py/code.py"), "print('leaving now')\nimport sys\nsys.exit(4)\n");
        Reply died = admin("POST", "/admin/api/services/svc/actions/switchTo/exiting");
        assertEquals(500, died.status);
        assertTrue(died.body.contains("exit code 4") && died.body.contains("leaving now"), died.body);

        // Failed mounts must leave no kernel running and no work folder under tmp.
        assertTrue(kernels().isEmpty());
        assertEquals(0, new File(HOME, "tmp").list().length);
    }

    @Test
    void poolsStartFloorKernelsGrowToCeilAndEndAtUnmount() throws Exception {
        // The pool settings are written before the switch so that the mount reads them: 2 kernels
        // at start, at most 3, a queue of 1 and a 1000 ms timeout.
        writeFile(new File(HOME, "config/services/svc/py.json"),
                "{\"pool\": {\"floor\": 2, \"cruise\": 2, \"ceil\": 3, \"queue\": 1, \"timeout\": 1000}}");
        functionsGeneration("g1", endpoint("py", "PY_FUNCTION", "compute", ""));
        // g0 exists only as a generation to switch to, which unmounts g1 at the end.
        makeGeneration(new File(HOME, "services/svc/gens/g0"), "g0", 0);
        assertEquals(200, admin("POST", "/admin/api/services/svc/actions/switchTo/g1").status);
        // floor 2 means two kernels start at mount, each with its own folder under tmp.
        assertEquals(2, kernels().size());
        File tmp = new File(HOME, "tmp");
        assertEquals(2, tmp.list().length);

        ExecutorService clients = Executors.newFixedThreadPool(5);
        List<Future<Reply>> calls = new ArrayList<>();
        // Five calls sleeping 3 s each meet a ceiling of 3 kernels. Three run, one waits in the
        // queue and times out after 1000 ms because no kernel frees up sooner, and the fifth finds
        // the queue of 1 full.
        for (int i = 0; i < 5; i++) {
            calls.add(clients.submit(() -> run("POST", "py", "{\"a\": 1, \"sleep\": 3}")));
        }
        List<String> answers = new ArrayList<>();
        for (Future<Reply> c : calls) {
            Reply r = c.get();
            answers.add(r.status == 200 ? "ok" : r.json().get("message").getAsString());
        }
        clients.shutdown();
        // Sorting puts uppercase before lowercase, so both messages come before the three "ok"
        // answers.
        answers.sort(null);
        assertEquals(List.of("Request queue is full", "Request timed out", "ok", "ok", "ok"), answers);

        assertEquals(200, admin("POST", "/admin/api/services/svc/actions/switchTo/g0").status);
        // Kernels and their folders go away after the switch returns, so this polls instead of
        // checking once.
        waitUntil(() -> kernels().isEmpty() && tmp.list().length == 0, "kernels or work folders left after unmount");
    }
}
