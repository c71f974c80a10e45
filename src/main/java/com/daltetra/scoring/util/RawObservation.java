package com.daltetra.scoring.util;

/**
 * The input values of one row, each coerced to the type of its model feature (Double for a
 * numeric feature, String for a categorical one) and held in the model's feature order; null is a
 * missing value.
 */
public class RawObservation {
    private final Object[] values;

    public RawObservation(Object[] values) {
        // The array is kept without copying. The builder hands over a fresh clone.
        this.values = values;
    }

    /**
     * Throws for an index outside the feature count.
     */
    public Object get(int featureIdx) {
        return values[featureIdx];
    }
}
