package com.daltetra.dip.resourceusage;

import java.util.UUID;

/**
 * The compute resources used by one piece of work, reported when it starts, while it runs and when
 * it completes (the same id in each report).
 */
public class ComputeResourceUsage {
    public enum LLMUsageType {
        COMPLETION
    }

    /**
     * Each instance gets a new random id. Reports on the same piece of work must reuse the
     * instance so they share the id.
     */
    public String id = UUID.randomUUID().toString();
    public LLMUsage llmUsage;

    public static class LLMUsage {
        public LLMUsageType usageType;
        public String connection;
        public String llmType;
        public String llmId;
        /**
         * The totals add up the counts of many calls, hence long.
         */
        public long totalPromptTokens;
        public long totalCompletionTokens;
        public double estimatedCostUSD;

        /** A null count (unknown) adds nothing. */
        public void incrementTotalPromptTokens(Number n) {
            if (n != null) {
                totalPromptTokens += n.longValue();
            }
        }

        /** A null count (unknown) adds nothing. */
        public void incrementTotalCompletionTokens(Number n) {
            if (n != null) {
                totalCompletionTokens += n.longValue();
            }
        }

        /** A null cost (unknown) adds nothing. */
        public void incrementEstimatedCostUSD(Number cost) {
            if (cost != null) {
                estimatedCostUSD += cost.doubleValue();
            }
        }
    }

    /** Makes this the usage of an LLM, with zero counts. */
    public void setupLLMUsage(LLMUsageType usageType, String connection, String llmType, String llmId) {
        // Replaces any previous usage, so every total restarts at zero.
        llmUsage = new LLMUsage();
        llmUsage.usageType = usageType;
        llmUsage.connection = connection;
        llmUsage.llmType = llmType;
        llmUsage.llmId = llmId;
    }
}
