package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.utils.ErrorContext;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/** How the queries of a service are shared between its generations. */
public class GenerationsMapping {
    public enum Strategy {
        /** Each query goes to a generation drawn at random by the probas. */
        RANDOM,
        /** The generation is chosen from a hash of the query's dispatch key, so a key keeps its generation. */
        HASH_BASED
    }

    public static class MappingEntry {
        public String generation;
        /**
         * In [0, 1]; the probas of all entries sum to 1, as validate requires.
         */
        public double proba;
    }

    /** How far from 1 the sum of the probas may be. */
    private static final double PROBA_SUM_TOLERANCE = 1e-6;

    public List<MappingEntry> entries = new ArrayList<>();
    public Strategy strategy = Strategy.RANDOM;
    /** Routing key of the audit events of the queries. */
    public String auditRoutingKey;
    /** Added to the audit events of the queries; may hold apiDeployerDeployment.deploymentId. */
    public JsonObject auditMetadata;
    /** Generation whose swagger.json is served; the first entry's when blank. */
    public String openAPIGeneration;

    public List<MappingEntry> getEntries() {
        return entries;
    }

    /** Requires at least one entry, a generation in each, probas in [0, 1] that sum to 1, and a strategy. */
    public void validate() {
        if (entries == null || entries.isEmpty()) {
            throw ErrorContext.iae("The mapping has no generation");
        }
        double sum = 0;
        for (MappingEntry e : entries) {
            if (e == null || StringUtils.isBlank(e.generation)) {
                throw ErrorContext.iae("A mapping entry has no generation");
            }
            // NaN would pass both range comparisons, so it is tested on its own.
            if (Double.isNaN(e.proba) || e.proba < 0 || e.proba > 1) {
                throw ErrorContext.iaef("The proba of generation %s must be between 0 and 1, got %s", e.generation, e.proba);
            }
            sum += e.proba;
        }
        if (Math.abs(sum - 1) > PROBA_SUM_TOLERANCE) {
            throw ErrorContext.iaef("The probas of the mapping must sum to 1, got %s", sum);
        }
        if (strategy == null) {
            throw ErrorContext.iae("The mapping has no strategy");
        }
    }

    /**
     * A null or empty list is not single.
     */
    public boolean isSingleGeneration() {
        return entries != null && entries.size() == 1;
    }

    /** Sends every query to the generation. */
    public void setSingleGeneration(String generation) {
        // Replaces the list rather than clearing it, so a list shared with another mapping is left
        // as it was. Strategy and audit fields are kept.
        MappingEntry e = new MappingEntry();
        e.generation = generation;
        e.proba = 1.0;
        entries = new ArrayList<>();
        entries.add(e);
    }

    /**
     * Exact, case-sensitive match. An entry with proba 0 still counts as used, and isUsed(null) is
     * false.
     */
    public boolean isUsed(String generation) {
        if (entries == null) {
            return false;
        }
        for (MappingEntry e : entries) {
            if (e != null && e.generation != null && e.generation.equals(generation)) {
                return true;
            }
        }
        return false;
    }
}
