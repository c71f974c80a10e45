package com.daltetra.lambda.model.serverconfig;

import com.daltetra.lambda.model.api.SinglePredictionQuery;

import java.util.ArrayList;
import java.util.List;

/** Settings shared by the endpoint types that answer prediction queries. */
public abstract class PredictionEndpointConfigBase extends LambdaEndpointConfig {
    /** Kind of model that the user code of a custom prediction endpoint implements. */
    public enum CustomModelType {
        CLASSIFICATION,
        REGRESSION
    }

    /**
     * Empty by default. Each entry is a left join as described in
     * PredictionFeaturesLeftJoinMapping.
     */
    public List<PredictionFeaturesLeftJoinMapping> enrichMapping = new ArrayList<>();
    public boolean auditPostEnrichData;
    public boolean returnPostEnrichData;
    /**
     * Empty by default, so no health-check query is configured.
     */
    public List<SinglePredictionQuery> healthCheckQueries = new ArrayList<>();
}
