/*
 * Checks how the node builds, caches and links code envs for function endpoints of service svc.
 * generation writes generation folders straight under services/svc/gens, each Python endpoint with
 * its own exported env, and switchTo or preload makes the node build or reuse the env. run then
 * calls an endpoint and checks the computed value. liveLink reads the symlink each endpoint gets
 * to its env version, and venvCreations counts the virtualenv builds in that version's import log.
 * Each test starts a fresh node whose settings pass --no-index to pip and point the R mirror at a
 * local directory.
 */
package com.daltetra.lambda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Code envs of function endpoints, built from the exported env of the generation. No package index
 * is reachable: the node's settings make pip use none, and the packages asked for are the system's.
 */
public class CodeEnvsTest extends ApiNodeTestBase {
    /**
     * With a=[1,2] and b=[3,4], numpy.dot gives 1*3 + 2*4 = 11, the value run checks. marker stays
     * None when DKU_CODE_ENV_RESOURCES_PATH is unset, which the unmanaged-env test relies on.
     */
    static final String PY_CODE = String.join("\n",
            "import os, sys, numpy",
            "def compute(a, b):",
            "    resources = os.environ.get('DKU_CODE_ENV_RESOURCES_PATH')",
            "    marker = open(os.path.join(resources, 'marker.txt')).read() if resources else None",
            "    return {'value': numpy.dot(a, b), 'python': sys.executable, 'marker': marker}",
            "");
    /**
     * Asks for core packages and for resource updates on the API node, so resources_init.py runs
     * and writes the marker.
     */
    static final String DESC = "{\"installCorePackages\": true, \"updateResourcesApiNode\": true}";
    /**
     * Writes marker.txt relative to the working directory; the endpoint later expects to find it
     * under DKU_CODE_ENV_RESOURCES_PATH.
     */
    static final String INIT_SCRIPT = "open('marker.txt', 'w').write('initialized')\n";

    /** The R repository of the node's settings. */
    static final File CRAN = new File(HOME, "test-work/cran");

    @BeforeEach
    void fresh() throws Exception {
        // CRAN.toURI() gives a file: URI to the local repository that
        // rEndpointRunsWithPackagesInstalledInItsEnvLibrary fills.
        startFreshNode(Map.of("config/server.json", "{\"codeEnvsSettings\": {\"pipInstallExtraOptions\": [\"--no-index\"], "
                + "\"cranMirrorURL\": \"" + CRAN.toURI() + "\"}}"));
        // The service starts empty; each test writes its generations directly into the service
        // folder.
        admin("POST", "/admin/api/services", "{\"serviceId\": \"svc\"}");
    }

    /** An exported Python env asking for the requirements. */
    static File exportedEnv(File dir, String requirements) throws Exception {
        writeFile(new File(dir, "desc.json"), DESC);
        writeFile(new File(dir, "spec/requirements.txt"), requirements);
        writeFile(new File(dir, "resources_init.py"), INIT_SCRIPT);
        return dir;
    }

    /** A generation of svc with a Python function endpoint per entry (id to its env's requirements). */
    static File generation(String gen, Map<String, String> requirementsByEndpoint) throws Exception {
        File dir = new File(HOME, "services/svc/gens/" + gen);
        StringBuilder endpoints = new StringBuilder();
        for (Map.Entry<String, String> e : requirementsByEndpoint.entrySet()) {
            // A comma goes before every entry but the first, giving a valid JSON array.
            endpoints.append(endpoints.length() == 0 ? "" : ",").append("{\"id\": \"").append(e.getKey())
                    .append("\", \"type\": \"PY_FUNCTION\", \"userFunctionName\": \"compute\"}");
            writeFile(new File(dir, "endpoint-" + e.getKey() + "/code.py"), PY_CODE);
            // Each endpoint gets its own python-env-desc, so endpoints with different requirements
            // get different envs.
            exportedEnv(new File(dir, "endpoint-" + e.getKey() + "/python-env-desc"), e.getValue());
        }
        // PUBLIC auth lets run call with a null key.
        makeGeneration(dir, gen, 1000, "15", "{\"authMethod\": \"PUBLIC\", \"endpoints\": [" + endpoints + "]}");
        return dir;
    }

    static JsonObject run(String endpoint) throws Exception {
        Reply r = call("POST", "/public/api/v1/svc/" + endpoint + "/run", "{\"a\": [1, 2], \"b\": [3, 4]}", null);
        assertEquals(200, r.status, r.body);
        JsonObject resp = r.json().getAsJsonObject("response");
        assertEquals(11.0, resp.get("value").getAsDouble(), resp.toString());
        return resp;
    }

    /**
     * lang is "python" or "R", giving endpoint-<id>/<lang>-env-live. The link target is returned
     * as stored, without resolving it.
     */
    static Path liveLink(File generation, String endpoint, String lang) throws Exception {
        return Files.readSymbolicLink(new File(generation, "endpoint-" + endpoint + "/" + lang + "-env-live").toPath());
    }

    static int venvCreations(Path versionDir) throws Exception {
        String log = new String(Files.readAllBytes(versionDir.resolve("importPythonEnv.log")), StandardCharsets.UTF_8);
        // The -1 limit keeps trailing empty pieces, so a log ending with the marker still counts:
        // two markers give 3 pieces, so 2.
        return log.split("\\[Creating the virtualenv]", -1).length - 1;
    }

    @Test
    void endpointRunsInItsEnvBuiltOncePerSpec() throws Exception {
        File g1 = generation("g1", Map.of("py", "numpy\n"));
        assertEquals(200, admin("POST", "/admin/api/services/svc/actions/switchTo/g1").status);
        JsonObject resp = run("py");
        Path v1 = liveLink(g1, "py", "python");
        // The first build lands in version v1 under code-envs-cache/svc/py/python.
        assertTrue(v1.startsWith(new File(HOME, "code-envs-cache/svc/py/python").getAbsolutePath()) && v1.endsWith("v1"), v1.toString());
        // sys.executable goes through the endpoint's live link, not the cache path it points to.
        assertTrue(resp.get("python").getAsString().endsWith("endpoint-py/python-env-live/env/bin/python"), resp.toString());
        assertEquals("initialized", resp.get("marker").getAsString());

        File g2 = generation("g2", Map.of("py", "numpy\n"));
        assertEquals(200, admin("POST", "/admin/api/services/svc/actions/switchTo/g2").status);
        run("py");
        // g2 asks for the same requirements, so it links to the same v1, and the log shows one
        // virtualenv build only.
        assertEquals(v1, liveLink(g2, "py", "python"));
        assertEquals(1, venvCreations(v1));

        File g3 = generation("g3", Map.of("py", "numpy\n"));
        // forceRebuildCodeEnvs builds a new version beside v1 instead of reusing it.
        assertEquals(200, admin("POST", "/admin/api/services/svc/generations/g3/preload?forceRebuildCodeEnvs=true").status);
        assertEquals(v1.resolveSibling("v2"), liveLink(g3, "py", "python"));
    }

    @Test
    void packageNobodyProvidesFailsTheMountWithPipsMessage() throws Exception {
        generation("g1", Map.of("py", "numpy\ndaltetra-no-such-package\n"));
        Reply r = admin("POST", "/admin/api/services/svc/actions/switchTo/g1");
        // The failed install makes the switch answer 500 with pip's own message.
        assertEquals(500, r.status);
        assertTrue(r.body.contains("No matching distribution found for daltetra-no-such-package"), r.body);
    }

    @Test
    void unmanagedEnvIsLinkedAsIs() throws Exception {
        File unmanaged = new File(HOME, "unmanaged-code-envs/python/svc/py");
        Files.createDirectories(new File(unmanaged, "env/bin").toPath());
        // Hand-made unmanaged env for svc/py whose interpreter is the one in DKUPYTHONBIN.
        Files.createSymbolicLink(new File(unmanaged, "env/bin/python").toPath(), new File(System.getenv("DKUPYTHONBIN")).toPath());
        // Its requirement cannot be installed, yet the switch succeeds, so nothing is installed
        // into an unmanaged env.
        File g1 = generation("g1", Map.of("py", "daltetra-no-such-package\n"));
        assertEquals(200, admin("POST", "/admin/api/services/svc/actions/switchTo/g1").status);
        JsonObject resp = run("py");
        assertEquals(unmanaged.toPath(), liveLink(g1, "py", "python"));
        assertTrue(resp.get("python").getAsString().endsWith("endpoint-py/python-env-live/env/bin/python"), resp.toString());
        // The live link points straight at the unmanaged folder, and no marker is returned because
        // no resources init ran.
        assertFalse(resp.has("marker"), resp.toString());
    }

    @Test
    void rEndpointRunsWithPackagesInstalledInItsEnvLibrary() throws Exception {
        File pkg = new File(HOME, "test-work/dkutiny");
        // A minimal R source package; the PACKAGES index and tarball below make it installable
        // from the local CRAN.
        writeFile(new File(pkg, "DESCRIPTION"), "Package: dkutiny\nVersion: 0.1\nTitle: Tiny\nDescription: Tiny.\nLicense: MIT\n"
                + "Author: a\nMaintainer: a <a@b.c>\n");
        writeFile(new File(pkg, "NAMESPACE"), "export(tiny)\n");
        writeFile(new File(pkg, "R/tiny.R"), "tiny <- function(x) x * 7\n");
        writeFile(new File(CRAN, "src/contrib/PACKAGES"), "Package: dkutiny\nVersion: 0.1\n");
        Process tar = new ProcessBuilder("tar", "czf", new File(CRAN, "src/contrib/dkutiny_0.1.tar.gz").getPath(), "-C", pkg.getParent(), "dkutiny")
                .inheritIO().start();
        // A non-zero tar exit would leave the repository without the package.
        assertEquals(0, tar.waitFor());

        File g1 = new File(HOME, "services/svc/gens/g1");
        makeGeneration(g1, "g1", 1000, "15", "{\"authMethod\": \"PUBLIC\", \"endpoints\": [{\"id\": \"r\", \"type\": \"R_FUNCTION\", \"userFunctionName\": \"f\"}]}");
        // For a=6 the function returns 6 * 7 = 42, and jsonlite turns 6 into "[6]".
        writeFile(new File(g1, "endpoint-r/code.R"), "f <- function(a) list(lib = .libPaths()[1], value = dkutiny::tiny(a), json = as.character(jsonlite::toJSON(a)))\n");
        writeFile(new File(g1, "endpoint-r/R-env-desc/desc.json"), "{}");
        writeFile(new File(g1, "endpoint-r/R-env-desc/spec/packages.txt"), "jsonlite\ndkutiny\n");
        assertEquals(200, admin("POST", "/admin/api/services/svc/actions/switchTo/g1").status);

        Reply r = call("POST", "/public/api/v1/svc/r/run", "{\"a\": 6}", null);
        assertEquals(200, r.status, r.body);
        JsonObject resp = r.json().getAsJsonObject("response");
        Path version = liveLink(g1, "r", "R");
        assertTrue(version.startsWith(new File(HOME, "code-envs-cache/svc/r/R").getAbsolutePath()), version.toString());
        // The env's lib, with links resolved, is the first R library path the function sees.
        assertEquals(version.resolve("env/lib").toRealPath().toString(), resp.get("lib").getAsString());
        assertEquals(42, resp.get("value").getAsInt());
        assertEquals("[6]", resp.get("json").getAsString());
        assertTrue(new File(version.toFile(), "env/lib/dkutiny").isDirectory());
        // dkutiny is installed into the env's lib but jsonlite is not, though both are listed in
        // packages.txt.
        assertFalse(new File(version.toFile(), "env/lib/jsonlite").exists());
    }

    @Test
    void globalCacheAdminRoutes() throws Exception {
        File work = new File(HOME, "test-work");
        File exportedA = exportedEnv(new File(work, "a"), "numpy\n");
        // Without the feature flag the global cache route fails with 500.
        Reply off = admin("POST", "/admin/api/cached-code-envs?language=python&fileDir=" + exportedA);
        assertEquals(500, off.status);
        assertTrue(off.body.contains("Global cache not enabled"), off.body);

        // The flag is written while the node runs, and the next call already succeeds.
        writeFile(new File(HOME, "config/dip.properties"), "dku.feature.apinode_codeenvs_global_cache=true\n");
        assertEquals(200, admin("POST", "/admin/api/cached-code-envs?language=python&fileDir=" + exportedA).status);
        File built = new File(work, "built");
        Files.createDirectories(new File(built, "bin").toPath());
        Files.createSymbolicLink(new File(built, "bin/python").toPath(), new File(System.getenv("DKUPYTHONBIN")).toPath());
        for (String name : new String[] {"b", "c"}) {
            // The requirements of b and c differ only by a trailing comment, so each registers its
            // own entry, both backed by the prebuilt env.
            File exported = exportedEnv(new File(work, name), "numpy  # " + name + "\n");
            Reply registered = admin("POST", "/admin/api/register-global-code-env?language=python&exportedEnvDir=" + exported + "&builtEnvDir=" + built);
            assertEquals(200, registered.status, registered.body);
        }

        // a matches exportedA, built just above, and b matches the registered b entry.
        File g1 = generation("g1", Map.of("a", "numpy\n", "b", "numpy  # b\n"));
        assertEquals(200, admin("POST", "/admin/api/services/svc/actions/switchTo/g1").status);
        run("a");
        Path a = liveLink(g1, "a", "python");
        Path b = liveLink(g1, "b", "python");
        File cache = new File(HOME, "global-code-envs-cache/python");
        assertTrue(a.startsWith(cache.getAbsolutePath()) && b.startsWith(cache.getAbsolutePath()), a + " " + b);
        assertEquals(1, venvCreations(a));
        // A registered entry's env is a link to the prebuilt directory, not a fresh build.
        assertEquals(built.toPath(), Files.readSymbolicLink(b.resolve("env")));
        assertEquals("initialized", run("b").get("marker").getAsString());
        Path liveA = new File(g1, "endpoint-a/python-env-live").toPath();
        Files.delete(liveA);
        // The live link of a is rewritten as a relative path; the cleanup must still count a as in
        // use.
        Files.createSymbolicLink(liveA, liveA.getParent().relativize(a));

        JsonObject cleaned = admin("DELETE", "/admin/api/cached-code-envs").json();
        String deleted = cleaned.get("deletedCacheEntries").getAsString();
        // Exactly one entry, a v1 under neither a's nor b's parent, is deleted, shown as a
        // bracketed list without commas.
        assertTrue(deleted.matches("\\[[^,]*/v1]") && !deleted.contains(a.getParent().toString()) && !deleted.contains(b.getParent().toString()), deleted);
        assertTrue(cleaned.get("usedCacheEntries").getAsString().contains(a.toString()), cleaned.toString());
        // Removing the brackets gives the deleted path, which must be gone from disk.
        assertFalse(new File(deleted.substring(1, deleted.length() - 1)).exists());
        assertTrue(Files.isDirectory(a) && Files.isDirectory(b));
    }
}
