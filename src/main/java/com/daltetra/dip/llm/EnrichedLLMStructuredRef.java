package com.daltetra.dip.llm;

import com.daltetra.dip.connections.AbstractLLMConnection;

/** A reference to an LLM together with the model that its connection declares for it. */
public class EnrichedLLMStructuredRef extends LLMStructuredRef {
    private final AbstractLLMConnection.LLMModel model;

    public EnrichedLLMStructuredRef(LLMStructuredRef ref, AbstractLLMConnection.LLMModel model) {
        // Copies the three fields from ref, which must not be null; later changes to ref are not
        // seen.
        this.type = ref.type;
        this.connection = ref.connection;
        this.id = ref.id;
        this.model = model;
    }

    public AbstractLLMConnection.LLMModel getModel() {
        return model;
    }
}
