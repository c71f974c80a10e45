/*
 * Pooled unit for a custom R endpoint. Construction sets up enrichment mappings, resolves every
 * referenced managed folder to an absolute path, and builds and initializes an R prediction step
 * over the endpoint's code.R, so creating a pipeline may throw.
 */
package com.daltetra.lambda.endpoints.custompredict;

import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.predictcommon.PoolablePipelineWithEnrich;
import com.daltetra.lambda.model.serverconfig.CustomRPredictionEndpointConfig;

import java.util.ArrayList;
import java.util.List;

public class CustomRPredictionPipeline extends PoolablePipelineWithEnrich {
    public CustomRPredictionStep predict;

    public CustomRPredictionPipeline(CustomRPredictionEndpointConfig config, ServiceGenContext context) throws Exception {
        initEnrichMappings(config.enrichMapping, context);

        List<String> resourceFoldersPaths = new ArrayList<>();
        // Unlike the Python pipeline, all refs are kept, in order; an empty list gives no resource
        // folders.
        for (String mfRef : config.managedFolderRefs) {
            resourceFoldersPaths.add(context.getManagedFolderFolder(mfRef).getAbsolutePath());
        }
        List<String> codePaths = context.getLibPathsInEndpointFolder(config.id);
        predict = new CustomRPredictionStep(config, context, context.getFileInEndpointFolder(config.id, "code.R"), resourceFoldersPaths, codePaths);
        predict.init();
    }

    @Override
    public void destroy() {
        predict.destroy();
        super.destroy();
    }
}
