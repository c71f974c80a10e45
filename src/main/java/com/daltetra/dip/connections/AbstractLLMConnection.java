package com.daltetra.dip.connections;

import com.daltetra.dip.utils.ErrorContext;

/** A connection to LLMs. */
public abstract class AbstractLLMConnection extends DSSConnection {

    /** The kinds of queries sent to an LLM; this program sends completions only. */
    public enum QueryType {
        COMPLETION
    }

    /** A model that a connection declares, named by the model part of an LLM id. */
    public static class LLMModel {
        /**
         * Compared with the id of an LLMStructuredRef to find the model.
         */
        public String id;
    }

    /**
     * Only text generation maps to a query type; any other handling mode fails, naming the model.
     */
    public static QueryType inferQueryType(HuggingFaceLocalConnection.HFLocalModel model) {
        if (model.handlingMode == HuggingFaceLocalConnection.HandlingMode.TEXT_GENERATION) {
            return QueryType.COMPLETION;
        }
        throw ErrorContext.iaef("Unsupported handling mode %s for model %s", model.handlingMode, model.id);
    }
}
