package com.daltetra.lambda.model.serverconfig;

import java.util.ArrayList;
import java.util.List;

/** An endpoint that looks rows up in dataset resources of the generation. */
public class DatasetsLookupEndpointConfig extends LambdaEndpointConfig {
    /**
     * The joins applied to each row; not null on a new config.
     */
    public List<PredictionFeaturesLeftJoinMapping> lookups = new ArrayList<>();
}
