package com.daltetra.lambda.model.api;

/** Body of the predict routes: one row; also a health-check query of an endpoint. */
public class SinglePredictionQuery extends MultiplePredictionQuery.Item {
    /**
     * Same options as the multi-row body, so one row reads like one item plus its options.
     */
    public PredictionQueryDispatch dispatch;
    public ExplanationsQuery explanations;
    public MultiplePredictionQuery.PyPredictionAdvancedOptions pyPredictionAdvancedOptions;
}
