/*
 * Base for pooled pipelines that own SQL left-join enrichment steps. initEnrichMappings builds and
 * initialises one step per mapping, resolving its lookup dataset through the context, and destroy
 * releases every step. Steps are only appended, so calling initEnrichMappings twice keeps both
 * sets.
 */
package com.daltetra.lambda.endpoints.predictcommon;

import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.pool.PoolablePipeline;
import com.daltetra.lambda.endpoints.predict.SQLLeftJoinEnrichStep;
import com.daltetra.lambda.model.serverconfig.PredictionFeaturesLeftJoinMapping;

import java.util.ArrayList;
import java.util.List;

public abstract class PoolablePipelineWithEnrich implements PoolablePipeline {
    public List<SQLLeftJoinEnrichStep> sqlEnrich = new ArrayList<>();

    public void initEnrichMappings(List<PredictionFeaturesLeftJoinMapping> enrichMapping, ServiceGenContext context) throws Exception{
        for (PredictionFeaturesLeftJoinMapping mapping : enrichMapping) {
            SQLLeftJoinEnrichStep step = new SQLLeftJoinEnrichStep(mapping, context.getDatasetResource(mapping.lookupResource));
            step.init(context);
            sqlEnrich.add(step);
        }
    }

    @Override
    public void destroy() {
        for (SQLLeftJoinEnrichStep step : sqlEnrich)
            step.destroy();
    }
}
