package com.daltetra.dip.llm.promptstudio;

import java.util.ArrayList;
import java.util.List;

/** A prompt as designed in the prompt studio and deployed in a prompt endpoint. */
public class PromptStudio {

    /**
     * The prompt: instructions sent as the system message and a template sent as the user message.
     * Both may name inputs as {@code {{name}}}.
     */
    public static class Prompt {
        public String instructions;
        public String template;
        /**
         * Null means the output is not validated, and validationStatus stays null.
         */
        public ResultValidation resultValidation;
    }

    /** Checks run on a successful LLM output. */
    public static class ResultValidation {
        /** Terms the output must not contain (case-insensitive). */
        public List<String> forbiddenTerms = new ArrayList<>();
    }
}
