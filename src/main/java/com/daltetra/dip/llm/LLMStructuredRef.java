package com.daltetra.dip.llm;

import com.daltetra.dip.utils.ErrorContext;

/**
 * An LLM named by an id of the form {@code <kind>:<connection>:<model>}, for example
 * {@code chatcompletion:my-openai:gpt-4o-mini} or {@code huggingfacelocal:my-hf:mistral}. The model
 * part is the rest of the id after the second colon.
 */
public class LLMStructuredRef {
    public enum LLMType {
        /** A model of a HuggingFaceLocal connection, run by a local Python kernel. */
        HUGGINGFACE_TRANSFORMER_LOCAL("huggingfacelocal"),
        /** A model served by a remote chat-completion API (ChatCompletion connection). */
        CHAT_COMPLETION("chatcompletion");

        public final String idPrefix;

        LLMType(String idPrefix) {
            this.idPrefix = idPrefix;
        }
    }

    public LLMType type;
    public String connection;
    public String id;

    public static LLMStructuredRef decodeId(String llmId) {
        if (llmId == null) {
            throw ErrorContext.iae("No LLM id given");
        }
        // A limit of 3 keeps colons in the model part, so "chatcompletion:c:a:b" splits into
        // "chatcompletion", "c" and "a:b".
        String[] chunks = llmId.split(":", 3);
        // An empty kind is not rejected here; it fails below as an unknown kind.
        if (chunks.length != 3 || chunks[1].isEmpty() || chunks[2].isEmpty()) {
            throw ErrorContext.iaef("Invalid LLM id '%s', expected <kind>:<connection>:<model>", llmId);
        }
        LLMStructuredRef ref = new LLMStructuredRef();
        // The kind must match an idPrefix exactly, including case.
        for (LLMType type : LLMType.values()) {
            if (type.idPrefix.equals(chunks[0])) {
                ref.type = type;
            }
        }
        if (ref.type == null) {
            throw ErrorContext.iaef("Unknown LLM kind '%s' in LLM id '%s'", chunks[0], llmId);
        }
        ref.connection = chunks[1];
        ref.id = chunks[2];
        return ref;
    }
}
