package com.daltetra.lambda.endpoints.predictcommon;

import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.lambda.model.api.ExplanationsQuery;
import com.daltetra.lambda.model.api.MultiplePredictionQuery;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * State passed through the prediction pipeline for one request.
 */
public class PipelineMessage {
    public MemTable table;
    public List<MultiplePredictionQuery.Item> itemsToPredict = new ArrayList<>();
    public List<JsonObject> itemsToForecast = new ArrayList<>();
    public MultiplePredictionQuery.PyPredictionAdvancedOptions pyPredictionAdvancedOptions;
    public QueryAPIKey apiKey;
    public Map<String, Integer> columnsSQLTypes = new HashMap<>();
    // this list is parallel to rows in table. If an entry is not null, the corresponding item must be ignored in the prediction
    public List<PredictionResponse.IgnoreReason> prePredictIgnoreReasons = new ArrayList<>();
    public ExplanationsQuery explanations;
}
