package com.daltetra.scoring.builders;

import com.daltetra.dip.classpathfix.DKUDoubles;
import com.daltetra.scoring.util.RawObservation;

import java.util.Map;

/** Builders of the observations that a Java model scores. */
public class ObservationBuilder {
    /**
     * This class only holds builder classes and is never instantiated.
     */
    private ObservationBuilder() {
    }

    /**
     * Builds one observation from the string values of a row. Values of numeric features are
     * parsed as numbers; a value that is null, blank, not a number or not finite is missing.
     * Values of categorical features are kept as they are, an empty one being missing. Columns
     * that are not features of the model are ignored.
     */
    public static class NormalizingCoercingBuilder {
        private final Map<String, Integer> featureIndexes;
        private final boolean[] numeric;
        private final Object[] values;

        public NormalizingCoercingBuilder(Map<String, Integer> featureIndexes, boolean[] numeric) {
            this.featureIndexes = featureIndexes;
            this.numeric = numeric;
            // One slot per feature, so every index in featureIndexes must lie in
            // 0..numeric.length-1.
            this.values = new Object[numeric.length];
        }

        /**
         * Values persist across build calls. A feature that is not given again keeps the previous
         * row's value.
         */
        public NormalizingCoercingBuilder with(String name, String value) {
            Integer idx = featureIndexes.get(name);
            if (idx == null) {
                return this;
            }
            if (value == null || value.isEmpty()) {
                values[idx] = null;
            } else if (numeric[idx]) {
                Double d = DKUDoubles.tryParse(value);
                // Infinite and NaN results are dropped along with text that does not parse, so the
                // model sees only finite numbers or null.
                values[idx] = d != null && Double.isFinite(d) ? d : null;
            } else {
                values[idx] = value;
            }
            return this;
        }

        public RawObservation build() {
            // Cloned so that later calls to with do not change an observation that is already
            // built.
            return new RawObservation(values.clone());
        }
    }
}
