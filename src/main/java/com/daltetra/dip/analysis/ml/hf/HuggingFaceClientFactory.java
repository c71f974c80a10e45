/*
 * Builds HubClient instances from a connection, after checking that its hubUrl is set. Each client
 * holds the hub address without trailing slashes, an optional bearer token and its own HttpClient.
 * getModelInfo and downloadFile both go through send(), which adds the token, rejects any status
 * other than 200 after closing the body, and returns the streamed body for the caller to close.
 * Paths are encoded segment by segment, so repository ids keep their slashes.
 */
package com.daltetra.dip.analysis.ml.hf;

import com.daltetra.dip.connections.HuggingFaceLocalConnection;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/** Makes clients of the model hub that a HuggingFaceLocal connection names (its hubUrl and token). */
@Service
public class HuggingFaceClientFactory {

    /** What the hub says of a model: {@code GET {hub}/api/models/{repo}/revision/{revision}}. */
    public static class ModelInfo {
        public static class Sibling {
            /**
             * The file's path within the repository; it is what downloadFile takes as file.
             */
            public String rfilename;
        }

        /** The commit of the revision. */
        public String sha;
        public List<Sibling> siblings = new ArrayList<>();
    }

    public static class HubClient {
        private final String hubUrl;
        private final String token;
        /**
         * NORMAL follows redirects, except those from HTTPS to HTTP.
         */
        private final HttpClient httpClient = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(30))
                .build();

        HubClient(String hubUrl, String token) {
            this.hubUrl = hubUrl.replaceAll("/+$", "");
            this.token = token;
        }

        public ModelInfo getModelInfo(String repo, String revision) throws IOException {
            String url = hubUrl + "/api/models/" + encodePath(repo) + "/revision/" + encodePath(revision);
            HttpResponse<InputStream> resp = send(url);
            try (InputStream is = resp.body()) {
                // A null parse result, from an empty body, is rejected so that callers never get a
                // null.
                ModelInfo info = JSON.parse(is, ModelInfo.class);
                if (info == null) {
                    throw new IOException("Empty model info from " + url);
                }
                return info;
            }
        }

        /** Downloads {@code {hub}/{repo}/resolve/{revision}/{file}} to target. */
        public void downloadFile(String repo, String revision, String file, File target) throws IOException {
            HttpResponse<InputStream> resp = send(hubUrl + "/" + encodePath(repo) + "/resolve/" + encodePath(revision) + "/" + encodePath(file));
            // Parent folders are created before the copy, which would fail without them.
            DKUFileUtils.mkdirsParent(target);
            try (InputStream is = resp.body()) {
                Files.copy(is, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }

        private HttpResponse<InputStream> send(String url) throws IOException {
            HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(url)).GET();
            // A null or empty token sends no Authorization header, which suits public models.
            if (token != null && !token.isEmpty()) {
                req.header("Authorization", "Bearer " + token);
            }
            HttpResponse<InputStream> resp;
            try {
                resp = httpClient.send(req.build(), HttpResponse.BodyHandlers.ofInputStream());
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the interruption is reported as an
                // IOException.
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while calling " + url, e);
            }
            if (resp.statusCode() != 200) {
                // The unread body is closed so that its connection is released before the
                // exception is thrown.
                resp.body().close();
                throw new IOException("Model hub answered HTTP " + resp.statusCode() + " for " + url);
            }
            return resp;
        }

        /** Encodes each segment of a slash-separated path. */
        private static String encodePath(String path) {
            StringBuilder sb = new StringBuilder();
            // A limit of -1 keeps empty segments, so "a/" stays "a/"; each segment is encoded and
            // '+' becomes %20, so "a b/c+d" gives "a%20b/c%2Bd".
            for (String segment : path.split("/", -1)) {
                if (sb.length() > 0) {
                    sb.append('/');
                }
                sb.append(URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20"));
            }
            return sb.toString();
        }
    }

    public HubClient newClient(HuggingFaceLocalConnection connection) {
        if (connection.hubUrl == null || connection.hubUrl.trim().isEmpty()) {
            // A missing or blank hubUrl fails here, before any client is built.
            throw ErrorContext.iaef("Connection %s has no hubUrl: set it to the address of the model hub to download from", connection.name);
        }
        // hfToken may be null; send() then omits the Authorization header.
        return new HubClient(connection.hubUrl, connection.hfToken);
    }
}
