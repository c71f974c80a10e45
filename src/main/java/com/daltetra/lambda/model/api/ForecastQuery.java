package com.daltetra.lambda.model.api;

import com.google.gson.JsonObject;

import java.util.List;

/** Body of the forecast route: the past rows of the time series to forecast. */
public class ForecastQuery {
    public List<JsonObject> items;
    public PredictionQueryDispatch dispatch;
    /**
     * Handed to the Python kernel unchanged, as in the multi-row predict body.
     */
    public MultiplePredictionQuery.PyPredictionAdvancedOptions pyPredictionAdvancedOptions;
}
