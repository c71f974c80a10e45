/*
 * Sends chat-completion requests over HTTP. completeBatch handles its queries one after another,
 * each as a separate POST to the base URL's /chat/completions, and returns the answers in query
 * order. The connection's timeout applies both to connecting, through the one HttpClient built at
 * construction, and to each request. A non-2xx status becomes an IOException carrying the message
 * extracted by errorMessage, and an unreadable success body also becomes an IOException. close has
 * nothing to release.
 */
package com.daltetra.dip.llm.online;

import com.daltetra.dip.connections.ChatCompletionConnection;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of a chat-completion API: one POST per query of
 * {@code {"model", "messages": [{"role", "content"}], "temperature", "max_tokens"}}, answered by
 * {@code {"choices": [{"message": {"content"}}], "usage": {"prompt_tokens", "completion_tokens", "total_tokens"}}}.
 */
class ChatCompletionClient implements LLMClient {
    private final ChatCompletionConnection connection;
    private final String model;
    private final HttpClient httpClient;

    ChatCompletionClient(ChatCompletionConnection connection, String model) {
        // Checked here so a missing URL fails at construction rather than on the first request; a
        // URL of only whitespace also counts as missing.
        if (connection.baseUrl == null || connection.baseUrl.trim().isEmpty()) {
            throw ErrorContext.iae("The chat-completion connection has no base URL");
        }
        this.connection = connection;
        this.model = model;
        // The connect timeout is read once, so a later change to connection.timeoutSeconds affects
        // only the per-request timeout.
        this.httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(connection.timeoutSeconds)).build();
    }

    @Override
    public List<SimpleCompletionResponse> completeBatch(List<SingleCompletionQuery> queries, CompletionSettings settings) throws IOException {
        List<SimpleCompletionResponse> ret = new ArrayList<>();
        // Sequential: the first failing query throws, and the answers already received are
        // dropped.
        for (SingleCompletionQuery query : queries) {
            ret.add(complete(query, settings));
        }
        return ret;
    }

    private SimpleCompletionResponse complete(SingleCompletionQuery query, CompletionSettings settings) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("model", model);
        body.add("messages", JSON.gson().toJsonTree(query.messages));
        // Temperature and max_tokens are left out when null, so the API's own defaults apply.
        if (settings.temperature != null) {
            body.addProperty("temperature", settings.temperature);
        }
        if (settings.maxOutputTokens != null) {
            body.addProperty("max_tokens", settings.maxOutputTokens);
        }
        // Trailing slashes are stripped so "base/v1//" and "base/v1" both give
        // "base/v1/chat/completions".
        String url = connection.baseUrl.replaceAll("/+$", "") + "/chat/completions";
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(connection.timeoutSeconds))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
        // The Authorization header is sent only when a non-empty key is set.
        if (connection.apiKey != null && !connection.apiKey.isEmpty()) {
            request.header("Authorization", "Bearer " + connection.apiKey);
        }
        HttpResponse<String> response;
        try {
            response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers can still see the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for the LLM at " + url, e);
        }
        // Integer division keeps any 2xx: 201 / 100 is 2 and is accepted, while 302 and 404 are
        // rejected.
        if (response.statusCode() / 100 != 2) {
            throw new IOException("LLM API error (HTTP " + response.statusCode() + "): " + errorMessage(response.body()));
        }
        // Any Gson failure becomes an IOException, so callers only handle IOException: a body that
        // is not an object, a choice without a message, or content that is not a string.
        try {
            JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
            SimpleCompletionResponse ret = new SimpleCompletionResponse();
            JsonArray choices = json.getAsJsonArray("choices");
            // Only the first choice is read; with no choices the text stays null.
            if (choices != null && choices.size() > 0) {
                JsonElement content = choices.get(0).getAsJsonObject().getAsJsonObject("message").get("content");
                ret.text = content == null || content.isJsonNull() ? null : content.getAsString();
            }
            JsonObject usage = json.getAsJsonObject("usage");
            if (usage != null) {
                ret.promptTokens = intOrNull(usage, "prompt_tokens");
                ret.completionTokens = intOrNull(usage, "completion_tokens");
                ret.totalTokens = intOrNull(usage, "total_tokens");
            }
            return ret;
        } catch (RuntimeException e) {
            throw new IOException("Invalid answer from the LLM API: " + e.getMessage(), e);
        }
    }

    private static Integer intOrNull(JsonObject o, String name) {
        JsonElement e = o.get(name);
        // A field that is missing or JSON null gives null; a value that is not a number throws,
        // and complete wraps that as an invalid answer.
        return e == null || e.isJsonNull() ? null : e.getAsInt();
    }

    /** The message of an error body {"error": {"message"}} or {"error": "..."}, else the body itself. */
    private static String errorMessage(String body) {
        try {
            // {"error":{"message":"bad key"}} gives "bad key" and {"error":"quota"} gives "quota";
            // a body that does not parse or is not an object falls through to the raw body.
            JsonElement error = JsonParser.parseString(body).getAsJsonObject().get("error");
            if (error != null && error.isJsonObject() && error.getAsJsonObject().has("message")) {
                return error.getAsJsonObject().get("message").getAsString();
            }
            if (error != null && error.isJsonPrimitive()) {
                return error.getAsString();
            }
        } catch (RuntimeException e) {
            // not a JSON error body
        }
        return body;
    }

    /**
     * Nothing is released: the HttpClient is not shut down here.
     */
    @Override
    public void close() {
    }
}
