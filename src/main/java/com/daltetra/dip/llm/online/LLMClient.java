package com.daltetra.dip.llm.online;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** A client of one LLM. Closing it releases what it holds (a kernel, connections). */
public interface LLMClient extends AutoCloseable {

    /**
     * The field names become the JSON keys "role" and "content" of each message sent to the chat
     * API, so renaming them changes the request.
     */
    class ChatMessage {
        public String role;
        public String content;

        public ChatMessage(String role, String content) {
            this.role = role;
            this.content = content;
        }
    }

    class SingleCompletionQuery {
        /**
         * Messages are sent in list order. PromptExpander puts the system message first.
         */
        public List<ChatMessage> messages = new ArrayList<>();
    }

    /** Unset (null) values leave the LLM's own defaults. */
    class CompletionSettings {
        public Double temperature;
        public Integer maxOutputTokens;

        /** The settings for one query: a copy, so that a client never changes the endpoint's own settings. */
        public CompletionSettings toFullSettings() {
            // Every field is an immutable boxed value, so a field-by-field copy fully detaches the
            // result from this object.
            CompletionSettings ret = new CompletionSettings();
            ret.temperature = temperature;
            ret.maxOutputTokens = maxOutputTokens;
            return ret;
        }
    }

    /** Token counts and cost are null when the LLM does not give them. */
    class SimpleCompletionResponse {
        public String text;
        public Integer promptTokens;
        public Integer completionTokens;
        public Integer totalTokens;
        public boolean tokenCountsAreEstimated;
        public Double estimatedCost;
        public JsonArray sources;
        public JsonObject additionalInformation;
    }

    class SimpleCompletionResponseOrError extends SimpleCompletionResponse {
        public boolean ok;
        public String errorMessage;

        /** A null response (the LLM answered nothing) is a success without text. */
        public static SimpleCompletionResponseOrError fromSuccess(SimpleCompletionResponse resp) {
            SimpleCompletionResponseOrError ret = new SimpleCompletionResponseOrError();
            ret.ok = true;
            // With a null resp every response field stays null and only ok is set.
            if (resp != null) {
                ret.text = resp.text;
                ret.promptTokens = resp.promptTokens;
                ret.completionTokens = resp.completionTokens;
                ret.totalTokens = resp.totalTokens;
                ret.tokenCountsAreEstimated = resp.tokenCountsAreEstimated;
                ret.estimatedCost = resp.estimatedCost;
                ret.sources = resp.sources;
                ret.additionalInformation = resp.additionalInformation;
            }
            return ret;
        }

        public static SimpleCompletionResponseOrError fromError(Exception e) {
            SimpleCompletionResponseOrError ret = new SimpleCompletionResponseOrError();
            ret.ok = false;
            // An exception without a message still gives a non-null text, its toString, which at
            // least names its class.
            ret.errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
            return ret;
        }
    }

    // Embedding types, named by the embedBatch of SharedPipelinePoolCacheTest's mock client; this program only completes.
    class EmbeddingQuery {
    }

    class EmbeddingSettings {
    }

    class SimpleEmbeddingResponse {
    }

    /** One response per query, in query order. */
    List<SimpleCompletionResponse> completeBatch(List<SingleCompletionQuery> queries, CompletionSettings settings) throws IOException;
}
