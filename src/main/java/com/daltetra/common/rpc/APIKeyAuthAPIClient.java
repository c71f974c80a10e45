/*
 * Sends URL-encoded form POSTs to a remote API, with an Authorization header built once from the
 * API key. Each call encodes the pairs into a body, gets a connection from open(), writes the body
 * at a fixed length and reads the reply or the error body through read(). When the flag is set,
 * open() gives HTTPS connections a socket factory from trustAllContext() and a host name verifier
 * that accepts any host. The base URL, header and flag are set at construction and shared by all
 * calls, and close() has nothing to release.
 */
package com.daltetra.common.rpc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang.StringUtils;

/**
 * A client of a remote HTTP API that authenticates with an API key, sent as the user name of HTTP
 * Basic auth (empty password). With trustAllSSLCertificates, HTTPS certificates and host names are
 * not checked. Each call opens and closes its own connection.
 */
public class APIKeyAuthAPIClient implements AutoCloseable {
    private final String baseUrl;
    private final String authHeader;
    private final boolean trustAllSSLCertificates;

    public APIKeyAuthAPIClient(String baseUrl, String apiKey, boolean trustAllSSLCertificates) {
        this.baseUrl = baseUrl;
        // A null key becomes "", so the header is then the Base64 of ":" alone; for example, key
        // "abc" encodes "abc:" and gives "Basic YWJjOg==".
        this.authHeader = "Basic " + Base64.getEncoder().encodeToString(
                (StringUtils.defaultString(apiKey) + ":").getBytes(StandardCharsets.UTF_8));
        this.trustAllSSLCertificates = trustAllSSLCertificates;
    }

    /**
     * POSTs the form of the key/value pairs kv (key1, value1, key2, value2...) to the base URL
     * followed by path, and returns the reply body. A reply other than 2xx is an IOException.
     */
    public String postFormToStringV(String path, String... kv) throws IOException {
        StringBuilder form = new StringBuilder();
        // Pairs are read two at a time, so kv must have an even length: with an odd count, kv[i +
        // 1] is out of range and throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) {
            if (i > 0) {
                form.append('&');
            }
            // A null value becomes "", and URLEncoder turns a space into '+': ("a", "x y", "b",
            // null) gives "a=x+y&b=".
            form.append(URLEncoder.encode(kv[i], StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(StringUtils.defaultString(kv[i + 1]), StandardCharsets.UTF_8));
        }
        byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);

        // The path is appended as is, with no slash added, so it must start with one when baseUrl
        // does not end with one.
        HttpURLConnection conn = open(baseUrl + path);
        try {
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(30_000);
            conn.setReadTimeout(120_000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Authorization", authHeader);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The length is counted in UTF-8 bytes, not characters, so the Content-Length stays
            // right for multi-byte text.
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body);
            }
            // This sends the request and reads the status; the 2xx test below is code / 100 == 2,
            // so 204 passes and 302 or 404 fail.
            int code = conn.getResponseCode();
            // For a non-2xx status the body comes from the error stream, which may be null; read()
            // turns null into "".
            String reply = read(code / 100 == 2 ? conn.getInputStream() : conn.getErrorStream());
            if (code / 100 != 2) {
                // The error body is cut to 1000 characters so the exception message stays bounded.
                throw new IOException("HTTP " + code + " from " + baseUrl + path + ": " + StringUtils.abbreviate(reply, 1000));
            }
            return reply;
        } finally {
            // Runs on success and on failure, so each call leaves no connection of its own behind.
            conn.disconnect();
        }
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (trustAllSSLCertificates && conn instanceof HttpsURLConnection) {
            HttpsURLConnection https = (HttpsURLConnection) conn;
            // A new TLS context is built for each connection.
            https.setSSLSocketFactory(trustAllContext().getSocketFactory());
            https.setHostnameVerifier((host, session) -> true);
        }
        return conn;
    }

    private static SSLContext trustAllContext() throws IOException {
        TrustManager trustAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            // Null key managers send no client certificate, and a null random source makes the
            // context use its default one.
            ctx.init(null, new TrustManager[] {trustAll}, null);
            return ctx;
        } catch (GeneralSecurityException e) {
            // The security exception is wrapped so that callers handle IOException alone.
            throw new IOException("Failed to set up TLS", e);
        }
    }

    private static String read(InputStream is) throws IOException {
        // A null stream reads as an empty reply.
        if (is == null) {
            return "";
        }
        // The stream is closed once it has been read.
        try (InputStream in = is) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Nothing stays open between calls. */
    @Override
    public void close() {
    }
}
