package com.daltetra.dip.warnings;

import com.daltetra.dip.utils.DKULogger;

import java.util.LinkedHashMap;
import java.util.Map;

/** Counts the warnings of an operation by kind; the first one of each kind is logged. */
public class WarningsContext {
    private final Map<String, Integer> counts = new LinkedHashMap<>();

    public synchronized void addWarning(String kind, String message) {
        // merge returns the new count, which is 1 only for the first warning of a kind.
        int n = counts.merge(kind, 1, Integer::sum);
        if (n == 1) {
            logger.warn(kind + ": " + message + " (further warnings of this kind are only counted)");
        }
    }

    public synchronized Map<String, Integer> getCounts() {
        // A copy, so a caller can read it while warnings keep being added.
        return new LinkedHashMap<>(counts);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.warnings");
}
