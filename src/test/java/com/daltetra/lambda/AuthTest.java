/*
 * Exercises the node's authentication end to end over HTTP: admin keys on /admin/api/keys,
 * per-service query keys and public services, OAuth2 bearer tokens checked against a JWKS served
 * by a local HttpServer or given inline, and the shared-secret route that hands out an in-memory
 * admin key. Each test starts its own fresh node through the base class, deploys what it needs
 * with deploy, and asserts status codes and error texts. The helper get sends raw headers, while
 * call and admin come from the base class. Hashing of API keys is static state in ApiKeyUtils, so
 * hashingOff resets it after every test.
 */
package com.daltetra.lambda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.server.SharedSecretUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.ApiKeyUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.auth.LambdaIntercomApiSecretAuthService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Admin keys, service query keys, public and OAuth2 services, the shared-secret route. */
public class AuthTest extends ApiNodeTestBase {
    /**
     * One client shared by every test; get sends all its raw-header requests through it.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final String KEYS = "/admin/api/keys";

    /**
     * adminKeysAreStoredHashedWhenConfigured switches hashing on process-wide, so without this
     * reset later tests in the same JVM would run with hashed keys.
     */
    @AfterEach
    void hashingOff() {
        ApiKeyUtils.setUseHashedApiKeys(false);
    }

    /** A GET with the given headers (name, value, name, value...). */
    private static Reply get(String path, String... headers) throws Exception {
        HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create(baseUrl + path)).GET();
        // Headers come as name/value pairs, so an odd count throws ArrayIndexOutOfBoundsException
        // on headers[i + 1].
        for (int i = 0; i < headers.length; i += 2) {
            rb.header(headers[i], headers[i + 1]);
        }
        HttpResponse<String> resp = HTTP.send(rb.build(), HttpResponse.BodyHandlers.ofString());
        return new Reply(resp.statusCode(), resp.body());
    }

    /** Creates the service and imports and maps a generation (config.json, swagger.json and the given files). */
    private static void deploy(String svc, String configJson, Map<String, String> files) throws Exception {
        // Builds generation g1 under test-work/<svc> from the given config; deploy imports it from
        // that directory rather than writing into the node's services folder.
        File dir = makeGeneration(new File(HOME, "test-work/" + svc), "g1", 1000, "15", configJson);
        // The swagger title carries the service id, which lets serviceQueryKeysAndPublicServices
        // check that the body names the right service.
        writeFile(new File(dir, "swagger.json"), "{\"openapi\": \"3.0.0\", \"info\": {\"title\": \"" + svc + "\"}}");
        for (Map.Entry<String, String> e : files.entrySet()) {
            writeFile(new File(dir, e.getKey()), e.getValue());
        }
        // Creation is not asserted; the import and the switch that follow are, so a failed
        // creation still shows up there.
        admin("POST", "/admin/api/services", "{\"serviceId\": \"" + svc + "\"}");
        // The import must come before switchToNewest, which selects the newest imported
        // generation, here g1.
        assertEquals(200, admin("POST", "/admin/api/services/" + svc + "/generations/actions/importFromDirectory?dirPath=" + dir).status);
        assertEquals(200, admin("POST", "/admin/api/services/" + svc + "/actions/switchToNewest").status);
    }

    private static String swagger(String svc) {
        return "/public/api/v1/" + svc + "/swagger";
    }

    @Test
    void adminKeysAreListedCreatedAndDeleted() throws Exception {
        // m1 is a managed key declared in config; the test expects it to be missing from listings
        // and impossible to delete, yet still usable.
        startFreshNode(Map.of("config/adminkeys.json", "{\"keys\": [{\"id\": \"m1\", \"key\": \"managed-secret\", \"managedKey\": true}]}"));

        // A missing key gives 401 and a wrong key gives 403, on both the key routes and other
        // admin routes.
        assertEquals(401, call("GET", KEYS, null, null).status);
        assertEquals(401, call("GET", "/admin/api/services", null, null).status);
        assertEquals(403, call("GET", KEYS, null, "wrong-key").status);
        // Even a key carrying the in-memory prefix seen in sharedSecretHandsOutTheInMemoryAdminKey
        // is refused unless the node issued it.
        assertEquals(403, call("GET", KEYS, null, "dkuaps-im-wrong").status);
        assertEquals(200, call("GET", KEYS, null, "managed-secret").status);
        // Managed keys are not listed, so a node holding only m1 lists zero keys.
        assertEquals(0, admin("GET", KEYS).jsonElement().getAsJsonArray().size());

        // A caller-chosen secret is kept verbatim, and the node assigns a 16-character id.
        Reply chosen = admin("POST", KEYS, "{\"key\": \"chosen-secret\", \"label\": \"mine\"}");
        assertEquals(200, chosen.status, chosen.body);
        assertEquals("chosen-secret", chosen.json().get("key").getAsString());
        assertEquals(16, chosen.json().get("id").getAsString().length());
        // With no key in the body the node generates a secret of at least 16 characters, and the
        // returned record has no managedKey field.
        JsonObject generated = admin("POST", KEYS, "{\"label\": \"generated\"}").json();
        String genSecret = generated.get("key").getAsString();
        assertTrue(genSecret.length() >= 16, genSecret);
        assertFalse(generated.has("managedKey"), generated.toString());

        // Two keys were created, and the first created (chosen-secret) is listed first.
        JsonArray listed = admin("GET", KEYS).jsonElement().getAsJsonArray();
        assertEquals(2, listed.size());
        assertEquals("chosen-secret", listed.get(0).getAsJsonObject().get("key").getAsString());
        assertEquals(200, call("GET", "/admin/api/services", null, genSecret).status);

        // Deletion by the secret itself, authenticated with another key; the deleted secret then
        // gets 403, not 401.
        assertEquals(200, call("DELETE", KEYS + "/chosen-secret", null, genSecret).status);
        assertEquals(403, call("GET", KEYS, null, "chosen-secret").status);
        // Keys can also be deleted by id through /<id>/key.
        assertEquals(200, admin("DELETE", KEYS + "/" + generated.get("id").getAsString() + "/key").status);
        assertEquals(403, call("GET", KEYS, null, genSecret).status);
        assertEquals(0, admin("GET", KEYS).jsonElement().getAsJsonArray().size());

        assertEquals(400, admin("DELETE", KEYS + "/chosen-secret").status);
        assertEquals(400, admin("DELETE", KEYS + "/managed-secret").status);
        assertEquals(400, admin("DELETE", KEYS + "/m1/key").status);
        assertEquals(200, call("GET", KEYS, null, "managed-secret").status);
    }

    @Test
    void adminKeysAreStoredHashedWhenConfigured() throws Exception {
        startFreshNode(Map.of("config/server.json", "{\"hashApiKeys\": true}"));
        // The node's hashApiKeys setting is copied into the static ApiKeyUtils flag by hand before
        // any key is created.
        ApiKeyUtils.setUseHashedApiKeys(SpringUtils.getBean(StdLambdaContext.class).getConfig().hashApiKeys);

        // The plain secret is returned once, at creation, even when hashing is on.
        assertEquals("given-secret", admin("POST", KEYS, "{\"key\": \"given-secret\"}").json().get("key").getAsString());
        String generated = admin("POST", KEYS, "{}").json().get("key").getAsString();
        String stored = Files.readString(new File(HOME, "config/adminkeys.json").toPath());
        // Neither plain secret may appear in the persisted key file.
        assertFalse(stored.contains("given-secret") || stored.contains(generated), stored);

        // Once keys are hashed, listings carry no key field.
        for (JsonElement k : admin("GET", KEYS).jsonElement().getAsJsonArray()) {
            assertNull(k.getAsJsonObject().get("key"), k.toString());
        }
        // A third key is added so that deleting given-secret leaves 3 - 1 = 2 entries, as checked
        // below.
        admin("POST", KEYS, "{}");
        assertEquals(200, call("GET", KEYS, null, "given-secret").status);
        assertEquals(200, call("GET", KEYS, null, generated).status);

        // Deleting by plain secret still works, because the node matches it against the stored
        // hash.
        assertEquals(200, admin("DELETE", KEYS + "/given-secret").status);
        assertEquals(403, call("GET", KEYS, null, "given-secret").status);
        assertEquals(2, admin("GET", KEYS).jsonElement().getAsJsonArray().size());
    }

    @Test
    void serviceQueryKeysAndPublicServices() throws Exception {
        startFreshNode();
        // keyed is protected by one query key; open uses PUBLIC and needs no key.
        deploy("keyed", "{\"endpoints\": [], \"authRealm\": {\"queryKeys\": [{\"id\": \"q1\", \"key\": \"query-secret\"}]}}", Map.of());
        deploy("open", "{\"endpoints\": [], \"authMethod\": \"PUBLIC\"}", Map.of());
        String stored = Files.readString(new File(HOME, "services/keyed/gens/g1/config.json").toPath());
        // The query key must not be stored in plain text in the imported generation's config.json.
        assertFalse(stored.contains("query-secret"), stored);

        Reply ok = call("GET", swagger("keyed"), null, "query-secret");
        assertEquals(200, ok.status, ok.body);
        assertTrue(ok.body.contains("\"keyed\""), ok.body);
        // The X-DKU-APIKey header is accepted as well as the way call sends the key.
        assertEquals(200, get(swagger("keyed"), "X-DKU-APIKey", "query-secret").status);
        assertEquals(403, call("GET", swagger("keyed"), null, "other-secret").status);
        // The node's admin key is refused here, so admin and service keys are separate realms.
        assertEquals(403, call("GET", swagger("keyed"), null, adminKey()).status);
        // A malformed Basic header gives 403, while no credentials at all give 401 on the next
        // line.
        assertEquals(403, get(swagger("keyed"), "Authorization", "Basic %%%").status);
        assertEquals(401, call("GET", swagger("keyed"), null, null).status);

        assertEquals(200, call("GET", swagger("open"), null, null).status);
    }

    @Test
    void oauth2TokensAndTheTemporaryKeysTheyHandToKernels() throws Exception {
        // Both keys share the kid k1, so a stranger's token finds a matching key id and can be
        // refused only by the signature check.
        RSAKey rsa = new RSAKeyGenerator(2048).keyID("k1").generate();
        RSAKey stranger = new RSAKeyGenerator(2048).keyID("k1").generate();
        // The JWKS holds only the public half of rsa.
        String jwks = new JWKSet(rsa.toPublicJWK()).toString();
        // Port 0 lets the OS pick a free loopback port, read back when the jwksUri is built.
        HttpServer idp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        idp.createContext("/jwks", ex -> {
            byte[] b = jwks.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        idp.start();
        try {
            startFreshNode();
            String oauth = "\"issuer\": \"https://idp.test\", \"audience\": \"apinode\", \"scope\": \"predict\"";
            // oauth fetches keys from jwksUri; its fn endpoint returns the used_api_key that the
            // kernel sees, which the test later uses as a key.
            deploy("oauth", "{\"authMethod\": \"OAUTH2\", \"oauth2Config\": {\"jwksUri\": \"http://127.0.0.1:" + idp.getAddress().getPort() + "/jwks\", " + oauth + "},"
                    + " \"endpoints\": [{\"id\": \"fn\", \"type\": \"PY_FUNCTION\", \"userFunctionName\": \"key\"}]}",
                    Map.of("endpoint-fn/code.py", "def key():\n    return used_api_key\n"));
            // static embeds the same JWKS inline, quoted as a JSON string by JSON.json.
            deploy("static", "{\"authMethod\": \"OAUTH2\", \"oauth2Config\": {\"keysFormat\": \"STATIC_JWKS\", \"jwksSet\": "
                    + JSON.json(jwks) + ", " + oauth + "}, \"endpoints\": []}", Map.of());

            String valid = token(rsa, claims(60_000));
            // The same valid token must pass on both the fetched-key and the inline-key service.
            for (String svc : new String[] {"oauth", "static"}) {
                Reply ok = get(swagger(svc), "Authorization", "Bearer " + valid);
                assertEquals(200, ok.status, ok.body);
            }
            Reply noToken = call("GET", swagger("oauth"), null, null);
            assertEquals(401, noToken.status);
            assertTrue(noToken.body.contains("Access token not provided"), noToken.body);
            // Each row changes one thing from a valid token, and the reply body must contain the
            // paired message.
            String[][] refused = {
                {token(rsa, claims(-60_000)), "Expired access token"},
                {token(rsa, claims(60_000).notBeforeTime(new Date(System.currentTimeMillis() + 60_000))), "Invalid NBT"},
                {token(rsa, claims(60_000).issueTime(new Date(System.currentTimeMillis() + 60_000))), "Invalid IAT"},
                {token(rsa, claims(60_000).issuer("https://other.test")), "Invalid issuer"},
                {token(rsa, claims(60_000).audience("other")), "Invalid audiences"},
                {token(rsa, claims(60_000).claim("scope", null)), "No scope found"},
                {token(rsa, claims(60_000).claim("scope", "read")), "doesn't contain 'predict'"},
                {token(stranger, claims(60_000)), "Signed JWT rejected"},
            };
            for (String[] r : refused) {
                Reply reply = get(swagger("oauth"), "Authorization", "Bearer " + r[0]);
                assertEquals(403, reply.status, reply.body);
                assertTrue(reply.body.contains(r[1]), reply.body);
            }

            // Running fn with a valid bearer token returns the temporary key the node handed to
            // the kernel.
            Reply run = get("/public/api/v1/oauth/fn/run", "Authorization", "Bearer " + valid);
            assertEquals(200, run.status, run.body);
            String tempKey = run.json().get("response").getAsString();
            // That temporary key alone authenticates on the service's own routes, while an
            // arbitrary string is refused.
            assertEquals(200, call("GET", swagger("oauth"), null, tempKey).status);
            assertEquals(403, call("GET", swagger("oauth"), null, "not-a-temp-key").status);
        } finally {
            // Runs even when an assertion fails, so the local JWKS server never outlives the test;
            // stop(0) does not wait.
            idp.stop(0);
        }
    }

    /**
     * Builds claims that pass every check: issuer and audience match the deployed config, and
     * scope "read predict" contains predict. expiresIn is in milliseconds from now, so
     * claims(-60_000) expired a minute ago.
     */
    private static JWTClaimsSet.Builder claims(long expiresIn) {
        long now = System.currentTimeMillis();
        return new JWTClaimsSet.Builder().issuer("https://idp.test").audience("apinode").subject("client")
                .claim("scope", "read predict").issueTime(new Date(now)).expirationTime(new Date(now + expiresIn));
    }

    /**
     * Signs with RS256, and the header carries the key's kid (k1 for both generated keys).
     */
    private static String token(RSAKey key, JWTClaimsSet.Builder claims) throws Exception {
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.getKeyID()).build(), claims.build());
        jwt.sign(new RSASSASigner(key));
        return jwt.serialize();
    }

    @Test
    void sharedSecretHandsOutTheInMemoryAdminKey() throws Exception {
        startFreshNode();
        // Only used to build the wrong value secret + "x" and to show that the shared secret is
        // not the intercom secret.
        String secret = SharedSecretUtils.getSharedSecret(true);
        String route = "/admin/api/pintercom/internal-api-key/get-temporary-admin-key";
        // Without the header, with a wrong secret, or with the admin key, the route gives 403.
        assertEquals(403, get(route).status);
        assertEquals(403, get(route, "X-DKU-SharedSecret", secret + "x").status);
        assertEquals(403, call("GET", route, null, adminKey()).status);

        // The working value is read from run/shared-secret.txt and trimmed of whitespace.
        String fromFile = Files.readString(new File(HOME, "run/shared-secret.txt").toPath()).trim();
        Reply got = get(route, "X-DKU-SharedSecret", fromFile);
        assertEquals(200, got.status, got.body);
        String inMemory = got.json().get("key").getAsString();
        assertTrue(inMemory.startsWith("dkuaps-im-"), inMemory);
        // The in-memory key carries admin rights: it creates a persistent key, which then
        // authenticates on its own.
        String persistent = call("POST", KEYS, "{\"label\": \"first\"}", inMemory).json().get("key").getAsString();
        assertEquals(200, call("GET", KEYS, null, persistent).status);

        String intercom = "/lambda-intercom/ml/hf/model/base-model-key?modelKey=x";
        assertEquals(403, get(intercom).status);
        // The intercom route refuses the shared secret and accepts only the internal API secret
        // held by LambdaIntercomApiSecretAuthService.
        assertEquals(403, get(intercom, "X-DKU-PythonIntercomApiSecret", secret).status);
        String internal = SpringUtils.getBean(LambdaIntercomApiSecretAuthService.class).getInternalApiSecret();
        Reply allowed = get(intercom, "X-DKU-PythonIntercomApiSecret", internal);
        // Any 2xx counts: for example 204 / 100 is 2.
        assertEquals(2, allowed.status / 100, allowed.toString());
    }
}
