package com.daltetra.dip.llm.promptstudio;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PromptResponse {

    public enum ValidationStatus {
        VALID,
        INVALID
    }

    /** The answer of the LLM to one prompt. Token counts and cost are null when the LLM does not give them. */
    public static class SingleInputPromptResponse {
        public String rawLLMOutput;
        public Integer promptTokens;
        public Integer completionTokens;
        public Integer totalTokens;
        public boolean tokenCountsAreEstimated;
        public Double estimatedCost;
        public JsonArray sources;
        public JsonObject additionalInformation;
        public boolean error;
        public String llmError;

        /** Null when no validation ran. */
        public ValidationStatus validationStatus;
        public List<String> validationFailures = new ArrayList<>();

        /** Checks rawLLMOutput against the validation; a null validation checks nothing. */
        public void validate(PromptStudio.ResultValidation validation) {
            if (validation == null) {
                return;
            }
            // A null output is checked as empty text, so no term can match it.
            String lowerOutput = rawLLMOutput != null ? rawLLMOutput.toLowerCase(Locale.ROOT) : "";
            for (String term : validation.forbiddenTerms) {
                // Null and empty terms are skipped, because "" is contained in every output.
                // Locale.ROOT keeps the case folding the same whatever the default locale is.
                if (term != null && !term.isEmpty() && lowerOutput.contains(term.toLowerCase(Locale.ROOT))) {
                    validationFailures.add("Output contains the forbidden term '" + term + "'");
                }
            }
            // validationFailures is never cleared, so a second call repeats the earlier failures.
            validationStatus = validationFailures.isEmpty() ? ValidationStatus.VALID : ValidationStatus.INVALID;
        }
    }
}
