/*
 * Drives the admin API for services and generations over HTTP and checks the node's answers and
 * the files it leaves under HOME. Each test gets a freshly started node, builds generations in a
 * scratch folder with makeGeneration, optionally zips them, then imports, maps, switches, enables
 * and deletes them through admin calls. The services, generations and mapping helpers wrap admin
 * GETs and pull out the part each test compares. Uploads are sent by hand as a multipart body,
 * because the admin helper posts JSON.
 */
package com.daltetra.lambda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.daltetra.lambda.services.ServiceManager;
import com.daltetra.lambda.services.ServicesService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The services and generations admin API, as an admin client calls it. */
public class ServicesAdminTest extends ApiNodeTestBase {
    /**
     * Scratch folder where generations are built before import, kept apart from the services tree
     * that imports write into.
     */
    private File work;

    @BeforeEach
    void fresh() throws Exception {
        // A fresh node per test means no service or generation carries over, so counts like size()
        // == 1 hold.
        startFreshNode();
        work = new File(HOME, "test-work");
    }

    private static JsonArray services() throws Exception {
        // The list endpoint answers a bare JSON array, hence jsonElement() rather than json().
        return admin("GET", "/admin/api/services").jsonElement().getAsJsonArray();
    }

    private static JsonArray generations(String serviceId) throws Exception {
        return admin("GET", "/admin/api/services/" + serviceId + "/generations").json().getAsJsonArray("generations");
    }

    @Test
    void createListAndDeleteServices() throws Exception {
        assertEquals(200, admin("POST", "/admin/api/services", "{\"serviceId\": \"svc\"}").status);
        Reply again = admin("POST", "/admin/api/services", "{\"serviceId\": \"svc\"}");
        // A second create of the same id is refused unless ignoreIfExists is set, and an id made
        // only of a space is refused too.
        assertEquals(400, again.status);
        assertTrue(again.body.contains("Service already exists"), again.body);
        assertEquals(200, admin("POST", "/admin/api/services?ignoreIfExists=true", "{\"serviceId\": \"svc\"}").status);
        assertEquals(400, admin("POST", "/admin/api/services", "{\"serviceId\": \" \"}").status);

        JsonArray list = services();
        // Three create calls still leave one service, and it stays disabled while it has no
        // generations mapping.
        assertEquals(1, list.size());
        assertEquals("svc", list.get(0).getAsJsonObject().get("serviceId").getAsString());
        assertFalse(list.get(0).getAsJsonObject().get("enabled").getAsBoolean());

        assertEquals(200, admin("DELETE", "/admin/api/services/svc").status);
        assertEquals(0, services().size());
        // Deleting the service also removes its folder under services.
        assertFalse(new File(HOME, "services/svc").exists());
    }

    @Test
    void importGenerationsAndSwitch() throws Exception {
        admin("POST", "/admin/api/services", "{\"serviceId\": \"svc\"}");
        // g1 stays a folder while g2 and g3 are zipped, so each of the three import routes below
        // is exercised once.
        File g1 = makeGeneration(new File(work, "g1"), "g1", 1000);
        File g2 = zip(makeGeneration(new File(work, "g2"), "g2", 3000), new File(work, "g2.zip"));
        File g3 = zip(makeGeneration(new File(work, "g3"), "g3", 2000), new File(work, "g3.zip"));

        assertEquals(200, admin("POST", "/admin/api/services/svc/generations/actions/importFromDirectory?dirPath=" + g1).status);
        assertEquals(200, admin("POST", "/admin/api/services/svc/generations/actions/importFromArchive?filePath=" + g2).status);
        assertEquals(200, upload("/admin/api/services/svc/generations/actions/importFromStream", g3).status);
        assertEquals(3, generations("svc").size());

        // g2 is expected as the newest of the three; the switch also enables the service, as the
        // check below shows.
        Reply newest = admin("POST", "/admin/api/services/svc/actions/switchToNewest");
        assertEquals("g2", newest.json().get("switchedToGeneration").getAsString(), newest.body);
        assertEquals("g2", mapping("svc").getAsJsonArray("entries").get(0).getAsJsonObject().get("generation").getAsString());
        assertTrue(services().get(0).getAsJsonObject().get("enabled").getAsBoolean());

        assertEquals(200, admin("POST", "/admin/api/services/svc/actions/switchTo/g1").status);
        assertEquals("g1", mapping("svc").getAsJsonArray("entries").get(0).getAsJsonObject().get("generation").getAsString());

        // Both strategies accept the same 0.5 and 0.5 split between g1 and g3, and the stored
        // mapping keeps the strategy and both entries.
        for (String strategy : new String[] {"RANDOM", "HASH_BASED"}) {
            String m = "{\"strategy\": \"" + strategy + "\", \"entries\": [{\"generation\": \"g1\", \"proba\": 0.5}, {\"generation\": \"g3\", \"proba\": 0.5}]}";
            assertEquals(200, admin("POST", "/admin/api/services/svc/actions/setMapping", m).status);
            JsonObject current = mapping("svc");
            assertEquals(strategy, current.get("strategy").getAsString());
            assertEquals(2, current.getAsJsonArray("entries").size());
        }
        // A single entry with proba 0.4 is refused with 400.
        Reply badMapping = admin("POST", "/admin/api/services/svc/actions/setMapping", "{\"entries\": [{\"generation\": \"g1\", \"proba\": 0.4}]}");
        assertEquals(400, badMapping.status, badMapping.body);
        ServiceManager sm = context.getBean(ServicesService.class).getServiceManager("svc");
        // Calling the service manager directly with an empty mapping throws, and after both
        // refusals the stored two-entry mapping is unchanged.
        assertThrows(IllegalArgumentException.class, () -> sm.setGenerationsMapping(new GenerationsMapping()));
        assertEquals(2, mapping("svc").getAsJsonArray("entries").size());

        // Preloading mounts g2 even though it is unmapped, so all three generations end up mounted
        // while only g1 and g3 carry 0.5 each.
        assertEquals(200, admin("POST", "/admin/api/services/svc/generations/g2/preload").status);
        for (com.google.gson.JsonElement g : generations("svc")) {
            JsonObject gen = g.getAsJsonObject();
            assertEquals(!gen.get("generationId").getAsString().equals("g2") ? 0.5 : 0, gen.get("mapped").getAsDouble(), gen.toString());
            assertTrue(gen.get("mounted").getAsBoolean(), gen.toString());
        }

        // A disabled service has no readable mapping, and a second disable is refused; enabling
        // again brings back the earlier two-entry mapping.
        assertEquals(200, admin("POST", "/admin/api/services/svc/actions/disable").status);
        assertEquals(400, admin("GET", "/admin/api/services/svc/mapping").status);
        assertEquals(400, admin("POST", "/admin/api/services/svc/actions/disable").status);
        assertEquals(200, admin("POST", "/admin/api/services/svc/actions/enable").status);
        assertEquals(2, mapping("svc").getAsJsonArray("entries").size());

        // g2 is unmapped at this point, so it can be deleted, and its folder goes with it.
        assertEquals(200, admin("DELETE", "/admin/api/services/svc/generations/g2").status);
        assertEquals(2, generations("svc").size());
        assertFalse(new File(HOME, "services/svc/gens/g2").exists());
    }

    @Test
    void cleanUnusedDeletesDisabledServicesAndUnmappedGenerations() throws Exception {
        admin("POST", "/admin/api/services", "{\"serviceId\": \"idle\"}");
        admin("POST", "/admin/api/services", "{\"serviceId\": \"svc\"}");
        // Two generations are imported and g2 is switched to, which leaves g1 unmapped and the
        // service idle with no mapping at all.
        admin("POST", "/admin/api/services/svc/generations/actions/importFromDirectory?dirPath=" + makeGeneration(new File(work, "g1"), "g1", 1000));
        admin("POST", "/admin/api/services/svc/generations/actions/importFromDirectory?dirPath=" + makeGeneration(new File(work, "g2"), "g2", 2000));
        admin("POST", "/admin/api/services/svc/actions/switchTo/g2");

        JsonObject cleaned = admin("DELETE", "/admin/api/services-clean-unused").json();
        // Both fields are strings holding collection text, so the exact format of [idle] and
        // {svc=[g1]} is checked.
        assertEquals("[idle]", cleaned.get("deletedServices").getAsString());
        assertEquals("{svc=[g1]}", cleaned.get("deletedGenerations").getAsString());
        assertEquals(1, services().size());
        assertEquals(1, generations("svc").size());
    }

    @Test
    void refusesBadGenerationsAndCalls() throws Exception {
        admin("POST", "/admin/api/services", "{\"serviceId\": \"svc\"}");
        // Enabling needs a mapping, and a switch on an unknown service answers 400.
        Reply noMapping = admin("POST", "/admin/api/services/svc/actions/enable");
        assertEquals(400, noMapping.status);
        assertTrue(noMapping.body.contains("without a generations mapping"), noMapping.body);
        assertEquals(400, admin("POST", "/admin/api/services/nope/actions/switchToNewest").status);

        // The generation id "../x" inside the archive is refused as invalid, so no folder is
        // written outside the service's gens tree.
        File escaping = zip(makeGeneration(new File(work, "esc"), "../x", 1000), new File(work, "esc.zip"));
        Reply badId = admin("POST", "/admin/api/services/svc/generations/actions/importFromArchive?filePath=" + escaping);
        assertEquals(400, badId.status);
        assertTrue(badId.body.contains("Invalid generation id"), badId.body);

        // Generations are written straight into the gens folder without import. For the null
        // version the id becomes "oldnull" by string concatenation. Both are refused with 500 as
        // incompatible.
        for (String version : new String[] {"14", null}) {
            String gen = "old" + version;
            makeGeneration(new File(HOME, "services/svc/gens/" + gen), gen, 1000, version, "{\"endpoints\": []}");
            Reply refused = admin("POST", "/admin/api/services/svc/actions/switchTo/" + gen);
            assertEquals(500, refused.status);
            assertTrue(refused.body.contains("Incompatible service generation svc/" + gen), refused.body);
        }
        // The failed switches leave the service disabled.
        assertFalse(services().get(0).getAsJsonObject().get("enabled").getAsBoolean());
    }

    @Test
    void endpointSettingsAreWrittenAndReset() throws Exception {
        admin("POST", "/admin/api/services", "{\"serviceId\": \"svc\"}");
        // Settings for endpoint ep1 are written to config/services/svc/ep1.json; the reset deletes
        // the whole svc folder, not just the file.
        Reply set = admin("POST", "/admin/api/services/svc/endpoints/ep1/settings", "{\"pool\": {\"floor\": 2, \"ceil\": 4}}");
        assertEquals(200, set.status, set.body);
        File settings = new File(HOME, "config/services/svc/ep1.json");
        assertTrue(new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8).contains("\"floor\": 2"));

        assertEquals(200, admin("POST", "/admin/api/services/svc/actions/reset-endpoints-settings").status);
        assertFalse(settings.getParentFile().exists());
    }

    private static JsonObject mapping(String serviceId) throws Exception {
        // Answers 400 while the service is disabled, which importGenerationsAndSwitch relies on.
        return admin("GET", "/admin/api/services/" + serviceId + "/mapping").json();
    }

    /** A multipart upload of the file as part "file". */
    private static Reply upload(String path, File f) throws Exception {
        // The nanoTime suffix gives each call its own boundary, which must not appear in the zip
        // bytes.
        String boundary = "b" + System.nanoTime();
        byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + f.getName()
                + "\"\r\nContent-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        // The closing boundary ends with "--" and follows a CRLF that separates it from the file
        // bytes.
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] content = Files.readAllBytes(f.toPath());
        // head, file bytes and tail are copied end to end into one array sized for all three.
        byte[] body = new byte[head.length + content.length + tail.length];
        System.arraycopy(head, 0, body, 0, head.length);
        System.arraycopy(content, 0, body, head.length, content.length);
        System.arraycopy(tail, 0, body, head.length + content.length, tail.length);
        // Basic auth sends the admin key as the user name with an empty password.
        HttpRequest req = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((adminKey() + ":").getBytes(StandardCharsets.UTF_8)))
                .POST(HttpRequest.BodyPublishers.ofByteArray(body)).build();
        HttpResponse<String> resp = HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString());
        // Reply keeps the status and raw body, like the other admin helpers.
        return new Reply(resp.statusCode(), resp.body());
    }
}
