package com.daltetra.lambda.model.api;

/** Explanations asked for by a prediction query; a null field takes the endpoint's setting. */
public class ExplanationsQuery {
    /**
     * Boxed types, so that an absent field stays null and is told apart from false or 0.
     */
    public Boolean enabled;
    /** Explanation method name, e.g. "ICE" or "SHAPLEY". */
    public String method;
    public Integer nExplanations;
    public Integer nMonteCarloSteps;
}
